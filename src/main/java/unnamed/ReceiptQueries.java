/*
 * Builds and runs named-parameter SQL against the Receipt table. findReceipts searches pending
 * receipts joined to DocExt and Operator and maps each row with ReceiptRowMapper. buildEdiDocument
 * loads one receipt and merges in the external number of its type-1 connected document and the
 * customer's recipient details. The two update methods set the pending flag, plus active flag,
 * type and operator where applicable, choosing between SQL builders by whether an operator id is
 * given. Data access, query and configuration failures are rethrown as ReceiptException carrying
 * the original message and cause.
 */
package unnamed;

import java.util.ArrayList;

import pl.com.galnolix.pos72db.CustomerDbFactory;

class ReceiptQueries
{

    /**
     * Selects active receipts whose IsPending equals the bound value, highest ReceiptId first; the
     * caller must bind IsPending.
     */
    static String pendingReceiptsQuery
            = "SELECT * "
            + "FROM Receipt WHERE "
            + "IsPending=:IsPending "
            + "AND IsActive=1 "
            + "ORDER BY ReceiptId DESC";


    /**
     * Sets only the pending flag, stamps LastUpdate with the server clock through getdate() and
     * sets PendingOwner to EdiImport; needs IsPending and the pos and receipt ids bound.
     */
    static String updatePendingSql()
    {
        return "UPDATE Receipt Set "
                + "LastUpdate = getdate(), "
                + "IsPending = :IsPending "
                + ", PendingOwner = 'EdiImport' "
                + "WHERE PosId = :posId AND ReceiptId =:receiptId";
    }
    /**
     * Same as the pending update but also writes IsActive and Type, so docType and IsActive must
     * be bound as well.
     */
    static String updateActiveTypeSql()
    {
        return "UPDATE Receipt Set "
                + "LastUpdate = getdate(), "
                + "IsPending = :IsPending "
                + ", IsActive = :IsActive, Type=:docType"
                + ", PendingOwner = 'EdiImport' "
                + "WHERE PosId = :posId AND ReceiptId =:receiptId";

    }
    /**
     * Pending update that also records the operator; OperatorId must be bound in database id form.
     */
    static String updateOperatorSql()
    {
        return "UPDATE Receipt Set "
                + "LastUpdate = getdate(), "
                + "IsPending = :IsPending "
                + ", PendingOwner = 'EdiImport'"
                + ", OperatorId = :OperatorId"
                + " WHERE PosId = :posId AND ReceiptId =:receiptId";
    }
    /**
     * Combines the active/type update with the operator update; binds pending, active, type,
     * operator, pos id and receipt id.
     */
    static String updateActiveTypeOperatorSql()
    {
        return "UPDATE Receipt Set "
                + "LastUpdate = getdate(), "
                + "IsPending = :IsPending "
                + ", IsActive= :IsActive, Type=:docType"
                + ", PendingOwner = 'EdiImport'"
                + ", OperatorId = :OperatorId"
                + " WHERE PosId = :posId AND ReceiptId =:receiptId";
    }

    /**
     * Builds the query text step by step while collecting parameters, then runs it with a
     * ReceiptRowMapper; docType needs at least one element, since docType[0] is read before any
     * length check.
     */
    static ResultCursor findReceipts(DbConnection db, ObjectId storeId, int[] docType, IdConverter idConverter) throws QueryException {
        String qs = "";
        ArrayList queryList = new ArrayList<>();

        // Any first element other than -1 selects rows still flagged IsPending = 1, without types
        // 1017 and 1018. A first element of -1 instead selects rows with a type-25 description
        // equal to '1' and also drops types 1008 and 1004.
        if (docType[0] != -1) {
            qs += "SELECT Receipt.*, DocExt.ExternalDocNumber,"
                    + "DocExt.Status,Operator.FamilyName FROM Receipt "
                    + "LEFT JOIN DocExt "
                    + "ON (Receipt.ReceiptId = DocExt.ReceiptId AND Receipt.PosId = DocExt.PosId) "
                    + "LEFT JOIN Operator ON (Receipt.OperatorId = Operator.OperatorId) "
                    + "WHERE IsPending = 1 "
                    + "AND Receipt.IsActive=1 "
                    + "AND Type NOT IN (1017, 1018)";
           
        }   else    {
            qs += "SELECT Receipt.*, DocExt.Status, DocExt.ExternalDocNumber,Operator.FamilyName FROM Receipt "
                    + "LEFT JOIN ReceiptDescription "
                    + "on (Receipt.ReceiptId = ReceiptDescription.ReceiptId) "
                    + "LEFT JOIN Operator ON (Receipt.OperatorId = Operator.OperatorId) "
                    + "LEFT JOIN DocExt "
                    + "ON (Receipt.receiptId = DocExt.ReceiptId AND Receipt.PosId = DocExt.PosId) "
                    + "WHERE (ReceiptDescription.DescType = 25 AND ReceiptDescription.Description='1') "
                    + "AND Receipt.IsActive = 1 "
                    + "AND Type NOT IN (1017, 1018, 1008,1004)";

        }
        
       
        // Only a positive first element adds a type filter, and then every element gets its own
        // DocType<i> parameter. For example, {5, 7} appends " receipt.type in (
        // :DocType0,:DocType1 ) ". A first element of 0 or below keeps all types not already
        // excluded.
        if (docType[0] > 0)     {
            qs += " AND ";
            qs += " receipt.type in ( ";
            for (int i = 0; i < docType.length; ++i) {
                queryList.add(NamedQueryHelper.param( "DocType" + i, docType[i]));
                if (i > 0) {
                    qs += ",";
                }
                qs += ":DocType" + i;
            }
            qs += " ) ";
        }

        // A null storeId leaves the search across all stores; otherwise the id is converted to its
        // database form before binding.
        if (storeId != null)    {
            queryList.add(NamedQueryHelper.param("PosId", idConverter.toDbId(storeId)));
            qs += " AND ";
            qs += " receipt.posId = :PosId ";
        }
        
        // Newest documents by creation time come first.
        qs += " ORDER BY Receipt.Creation  DESC";
       

        // The mapper gets the same connection because it runs extra description and customer
        // lookups for every row it maps.
        ReceiptRowMapper rm = new ReceiptRowMapper(idConverter, db);
        return NamedQueryHelper.query(db, qs, queryList, rm, true);
    }

    /**
     * The finally block closes the connection on every exit path when closeCon is true, including
     * exceptions.
     */
    static DataRecord buildEdiDocument(DbConnection db, ObjectId docId, IdConverter idConverter, boolean closeCon) throws ReceiptException {
        try {

            DataRecord receipt = ReceiptRecords.getReceipt( docId, db, idConverter, false, false, null);
            RecordList connectedDocs = receipt.getList("ConnectedDocumentTable");

            // Stays empty when no connected document of type 1 has a non-empty ExternalDocNumber.
            // When several do, the last one in the list wins because each match overwrites the
            // previous one.
            String origEdiDoc = "";
            for (int i = 0; i < connectedDocs.size(); ++i) {
                DataRecord connectedDoc = (DataRecord) connectedDocs.get(i);
                if (connectedDoc.has("Type") && connectedDoc.getInteger("Type") == 1) {

                    DataRecord edidoc = ReceiptRecords.getReceiptHeader(connectedDoc.getId("DocId"), db, idConverter, false);

                    if (edidoc.getString("ExternalDocNumber") != null && edidoc.getString("ExternalDocNumber").length() > 0) {
                        origEdiDoc = edidoc.getString("ExternalDocNumber");
                    }
                }
            }

            // Holds the extra fields merged onto the receipt. The recipient name is added whenever
            // the customer is found, even if null; the other recipient fields are added only when
            // present and non-null.
            DataMap refDoc = new DataMap();
            refDoc.put("EdiOrginalClearedDocumentNumber", origEdiDoc);

            // The customer is looked up only when CustomerId exists, is non-null and is not empty.
            // Otherwise only the EDI reference number is added.
            if (receipt.has("CustomerId") && receipt.getId("CustomerId") != null
                    && receipt.getId("CustomerId").isEmpty() == false) {

                DataRecord customer = CustomerDbFactory.getCustomer(receipt.getId("CustomerId"), db, idConverter, false, false);
                if (customer != null) {
                    refDoc.put("ReceipientName", customer.getString("Name"));                    

                    if (customer.has("ZIPCode") && customer.getString("ZIPCode") != null) {
                        refDoc.put("RecipientPostalCode", customer.getString("ZIPCode"));
                    }

                    if (customer.has("City") && customer.getString("City") != null) {
                        refDoc.put("RecipientTown", customer.getString("City"));
                    }

                    if (customer.has("Street") && customer.getString("Street") != null) {
                        refDoc.put("RecipientStreet", customer.getString("Street"));
                    }

                    if (customer.has("NIP") && customer.getString("NIP") != null) {
                        refDoc.put("RecipientNip", customer.getString("NIP"));
                    }

                    if (customer.has("BankAccount") && customer.getString("BankAccount") != null) {
                        refDoc.put("RecipientBankingAccount", customer.getString("BankAccount"));
                    }
                    
                    if (customer.has("PhoneNumber") && customer.getString("PhoneNumber") != null) {
                        refDoc.put("RecipientPhoneNumber", customer.getString("PhoneNumber"));
                    }
                }
            }

            // The returned record is the loaded receipt combined with refDoc through
            // DataUtils.merge.
            return DataUtils.merge(receipt, refDoc);
        } catch (DataAccessException ex) {
            throw new ReceiptException(ex.getMessage(), ex);
        } catch (QueryException ex) {
            throw new ReceiptException(ex.getMessage(), ex);
        } catch (ConfigException ex) {
            throw new ReceiptException(ex.getMessage(), ex);
        } finally {
            if (closeCon) {
                db.close();
            }
        }
    }

    /**
     * Writes pending, active and type values for one receipt, adding the operator when opId is
     * non-null. closeCon is handed to NamedQueryHelper.execute instead of being handled here.
     */
    static void updateReceiptStatus(DbConnection db, ObjectId docId, IdConverter idConverter, int isPending, int isActive, ObjectId opId, int docType, boolean closeCon) throws ReceiptException {
        try {

            ArrayList queryList = new ArrayList<>();
            // posAndId[0] is the pos id and posAndId[1] the receipt id; together they identify the
            // row in the WHERE clause.
            int[] posAndId = idConverter.toPosAndId(docId);
            queryList.add(NamedQueryHelper.param("PosId", posAndId[0]));
            queryList.add(NamedQueryHelper.param("ReceiptId", posAndId[1]));
            queryList.add(NamedQueryHelper.param("IsPending", isPending));
            queryList.add(NamedQueryHelper.param("IsActive", isActive));
            queryList.add(NamedQueryHelper.param("DocType", docType));

            // With an operator the combined statement is used and OperatorId is bound; otherwise
            // OperatorId is not bound and the statement without it runs.
            if (opId != null) {
                queryList.add(NamedQueryHelper.param("OperatorId", idConverter.toDbId(opId)));
                NamedQueryHelper.execute(db, updateActiveTypeOperatorSql(), queryList, "", closeCon);
            } else {
                NamedQueryHelper.execute(db, updateActiveTypeSql(), queryList, "", closeCon);
            }
        } catch (DataAccessException ex) {
            throw new ReceiptException(ex.getMessage(), ex);
        } catch (QueryException ex) {
            throw new ReceiptException(ex.getMessage(), ex);
        }
    }

    

    /**
     * Same pattern as updateReceiptStatus but changes only the pending flag, plus the operator
     * when opId is non-null, leaving IsActive and Type untouched.
     */
    static void updatePendingState(
            DbConnection db, ObjectId docId, 
            IdConverter idConverter, int pendingState, 
            ObjectId opId, boolean closeCon) throws ReceiptException 
    {
        try {

            ArrayList queryList = new ArrayList<>();
            int[] posAndId = idConverter.toPosAndId(docId);
            queryList.add(NamedQueryHelper.param("PosId", posAndId[0]));
            queryList.add(NamedQueryHelper.param("ReceiptId", posAndId[1]));
            queryList.add(NamedQueryHelper.param("IsPending", pendingState));

            if (opId != null) {
                queryList.add(NamedQueryHelper.param("OperatorId", idConverter.toDbId(opId)));
                NamedQueryHelper.execute(db, updateOperatorSql(), queryList, "", closeCon);
            } else {
                NamedQueryHelper.execute(db, updatePendingSql(), queryList, "", closeCon);
            }
        } catch (DataAccessException ex) {
            throw new ReceiptException(ex.getMessage(), ex);
        } catch (QueryException ex) {
            throw new ReceiptException(ex.getMessage(), ex);
        }
    }
}
