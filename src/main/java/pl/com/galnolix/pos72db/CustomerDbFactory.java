package pl.com.galnolix.pos72db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.DataSource2;
import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.SyncSettings;
import unnamed.AmountFactory;
import unnamed.CustomerException;
import unnamed.CommitException;
import unnamed.DataAccessException;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataUtils;
import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.DbConnectException;
import unnamed.DbOperationException;
import unnamed.DbSessionFactory;
import unnamed.DbVendor;
import unnamed.DiscountValue;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.JsonHelper;
import unnamed.Logger;
import unnamed.NamedQueryHelper;
import unnamed.ObjectId;
import unnamed.PurchaseVatMode;
import unnamed.QueryArgument;
import unnamed.RecordList;
import unnamed.ResultCursor;
import unnamed.RowMapper;
import unnamed.ServiceException;
import unnamed.SqlParameter;
import unnamed.TextUtils;

public class CustomerDbFactory {

    /**
     * Converter shared by the whole process and set through setIdMapper. buildCardInsertParams,
     * buildCardCreateParams, fillCustomerFields (for a CountryId), importCustomer's card deletion
     * and addExternalId read it instead of their IdConverter argument, so it must be set before
     * any of them runs.
     */
    private static IdConverter idMapper = null;

    /**
     * Package-private read of the shared converter. It returns null until setIdMapper has been
     * called.
     */
    static IdConverter getIdMapper() {
        return idMapper;
    }

    /**
     * Replaces the converter used by every later call that reads idMapper. Passing null clears it.
     */
    public static void setIdMapper(IdConverter idMapper) {
        CustomerDbFactory.idMapper = idMapper;
    }

    /**
     * Builds the customer SELECT with card and discount-level columns, and callers append their
     * own WHERE. option true leaves out DiscountLevel.DiscountRate. filters true adds the card's
     * account columns and the account columns and reaches cards through CustomerAccount. filters
     * false joins only active cards, matched directly by CustomerId. Example:
     * buildCustomerSelect(true, false) gives the columns up to LevelNumber, then FROM Customer
     * left-joined to the active-card subquery and to DiscountLevel.
     */
    private static String buildCustomerSelect(boolean option, boolean filters) {
        String query = "SELECT Customer.*,CustomerCard.IsActive  as CardIsActive,CustomerCard.CustomerCardId,CustomerCard.CardCode, CustomerCard.CardType, CustomerCard.ValidFrom as ValidFrom,CustomerCard.ValidUntil as ValidUntil, CustomerCard.IsSuspended as IsSuspended,  DiscountLevel.LevelNumber as LevelNumber";
        // Only callers that pass option false, here buildCustomerByExternalIdQuery with false, get
        // the level's DiscountRate column. No caller in this class does so, because they all pass
        // true.
        if (!option) {
            query = query + ", DiscountLevel.DiscountRate as DiscountRate ";
        }
        // The join chain is Customer, then CustomerAccount, then CustomerCard by AccountId. A
        // customer with two accounts holding three cards in total therefore yields three rows.
        // Cards are not filtered on IsActive in this variant.
        if (filters) {
            query = query + ",CustomerCard.AccountId as CustomerCardAccountId, CustomerCard.Invalidated,CustomerCard.ExternalId as CustomerCardExternalId,CustomerCard.Owner,CustomerCard.Desc1,CustomerCard.Desc2 ";
            query = query + ",CustomerAccount.AccountId as AccountId, CustomerAccount.Type as AccountType, CustomerAccount.IsActive as AccountIsActive,CustomerAccount.Name as AccountName, CustomerAccount.InitialBalance as AccountInitialBalance, CustomerAccount.Balance as AccountBalance, CustomerAccount.LastUpdate as AccountLastUpdate, CustomerAccount.LastUpdateBalance as AccountLastUpdateBalance, CustomerAccount.ExternalId as AccountExternalId  FROM Customer ";
            query = query + " LEFT JOIN CustomerAccount ON(Customer.CustomerId=CustomerAccount.CustomerId) ";
            query = query + " LEFT JOIN CustomerCard ON(CustomerCard.AccountId=CustomerAccount.AccountId) ";
            query = query + " LEFT JOIN DiscountLevel on Customer.LevelNumber = DiscountLevel.LevelNumber ";
        } else {
            // Only cards with isActive = 1 take part, matched on CustomerId. Because of the left
            // join, a customer with no active card still yields one row with null card columns.
            query = query + " FROM Customer left join (SELECT * from CustomerCard WHERE isActive = 1) CustomerCard on Customer.CustomerId = CustomerCard.CustomerId left join DiscountLevel on Customer.LevelNumber = DiscountLevel.LevelNumber ";
        }

        return query;
    }

    /**
     * Full-sync driver query over active customers only, ordered by CustomerId like each child
     * table query that selectCustomersForSync registers.
     */
    private static String buildActiveCustomersQuery() {
        String query = "select * from Customer where IsActive = 1 order by CustomerId";
        return query;
    }

    /**
     * option false compares only Customer.LastUpdate. option true also picks customers whose
     * account row or account balance changed. DISTINCT is needed there because the left join gives
     * one row per account, and a customer with three changed accounts would otherwise appear three
     * times.
     */
    private static String buildChangedCustomersQuery(boolean option) {

        if (!option) {
            return "select Customer.* from Customer where LastUpdate > :dLastUpdate order by CustomerId";
        }

        // All three placeholders receive the same date in selectCustomersChangedSince, so the test
        // means that any of the three timestamps is later than the last sync.
        final StringBuilder builder = new StringBuilder();
        builder.append(" SELECT DISTINCT Customer.* from Customer ");
        builder.append(" LEFT JOIN CustomerAccount on CustomerAccount.CustomerId = Customer.CustomerId ");
        builder.append(" WHERE Customer.LastUpdate > :dLastUpdate ");
        builder.append(" OR CustomerAccount.LastUpdate > :dLastUpdate2 ");
        builder.append(" OR CustomerAccount.LastUpdateBalance > :dLastUpdate3 ");
        builder.append(" order by Customer.CustomerId ");

        return builder.toString();

    }

    /**
     * Active cards for the full sync. listOnly keeps only cards of customers with at least one
     * active account, because the filter on CustomerAccount.isActive in the inner WHERE discards
     * the null rows that the LEFT JOIN gives to customers without accounts.
     */
    private static String buildCustomerCardQuery(boolean listOnly) {
        StringBuilder builder = new StringBuilder("SELECT * FROM CustomerCard WHERE IsActive = 1 ");

        if (listOnly) {
            builder.append(" AND CustomerId in ");
            builder.append(" (select Customer.CustomerId FROM Customer LEFT JOIN CustomerAccount ON CustomerAccount.CustomerId = Customer.CustomerId ");
            builder.append(" WHERE ");
            builder.append(" CustomerAccount.isActive=1 ) ");
        }
        builder.append(" ORDER by CustomerId");
        return builder.toString();
    }

    /**
     * Cards of changed customers for the incremental sync. activeOnly adds IsActive = 1. option
     * true applies the three-date test of buildChangedCustomersQuery and also requires an active
     * account. option false tests only Customer.LastUpdate and uses just :dLastUpdate.
     */
    private static String buildCustomerCardIdQuery(boolean option, boolean activeOnly) {

        StringBuilder builder = new StringBuilder("SELECT * from CustomerCard WHERE ");
        // The trailing AND left by this clause is completed by the CustomerId IN condition
        // appended next, so the WHERE stays well formed with or without activeOnly.
        if (activeOnly) {
            builder.append("  IsActive = 1 AND  ");
        }

        builder.append(" CustomerId in ");

        if (option) {
            builder.append(" (select Customer.CustomerId FROM Customer LEFT JOIN CustomerAccount ON CustomerAccount.CustomerId = Customer.CustomerId ");
            builder.append(" WHERE ");
            builder.append( " (Customer.LastUpdate > :dLastUpdate ");
            builder.append(" OR CustomerAccount.LastUpdate > :dLastUpdate2 ");
            builder.append(" OR CustomerAccount.LastUpdateBalance > :dLastUpdate3 ) ");
            builder.append(" AND CustomerAccount.isActive=1 ) ");
        }
        else {
            builder.append("(SELECT CustomerId from Customer WHERE LastUpdate > :dLastUpdate) ");
        }
        builder.append(" ORDER BY CustomerId");
        return builder.toString();
    }

    /**
     * Description lines, optionally only those of customers changed since :dLastUpdate. Ordering
     * by CustomerId, DescType and Ordinal keeps each customer's lines together and in their stored
     * sequence.
     */
    private static String buildCustomerDescriptionQuery(boolean option) {

        String query = "select * from CustomerDescription";
        if (option) {
            query = query + " where CustomerId in (select CustomerId from Customer where LastUpdate > :dLastUpdate)";
        }
        query = query + " order by CustomerId, DescType, Ordinal";

        return query;
    }


    /**
     * listOnly selects the accounts of changed customers plus any account whose own LastUpdate or
     * LastUpdateBalance is newer. An account can therefore be sent even when its customer row did
     * not change.
     */
    private static String buildCustomerAccountQuery(boolean listOnly) {
        StringBuilder builder = new StringBuilder("select * FROM CustomerAccount ");

        if (listOnly) {
            builder.append("  WHERE CustomerId IN  ");
            builder.append(" (SELECT Customer.CustomerId FROM Customer WHERE (Customer.LastUpdate > :dLastUpdate)) ");
            builder.append("  OR CustomerAccount.LastUpdate > :dLastUpdate2  ");
            builder.append("  OR CustomerAccount.LastUpdateBalance > :dLastUpdate3   ");
        }


        builder.append(" ORDER BY CustomerAccount.CustomerId");

        return builder.toString();
    }

    /**
     * Person-type links for the sync. listOnly limits them to customers whose row changed since
     * :dLastUpdate. Account changes do not count here.
     */
    private static String buildCustomerPersonTypeQuery(boolean listOnly) {
        StringBuilder builder = new StringBuilder("select * FROM CustomerPersonType ");

        if (listOnly) {
            builder.append("  WHERE CustomerId IN  ");
            builder.append(" (SELECT Customer.CustomerId FROM Customer WHERE (Customer.LastUpdate > :dLastUpdate)) ");
        }


        builder.append(" ORDER BY CustomerPersonType.CustomerId");

        return builder.toString();
    }


    /**
     * Consent rows for the sync. option keeps those of changed customers or with their own newer
     * LastUpdate. Only :dLastUpdate and :dLastUpdate2 appear in this text.
     */
    private static String buildConsentStatusQuery(boolean option) {
        StringBuilder builder = new StringBuilder("select * FROM ConsentStatus ");

        if (option) {
            builder.append("  WHERE CustomerId IN  ");
            builder.append(" (SELECT Customer.CustomerId FROM Customer WHERE (Customer.LastUpdate > :dLastUpdate)) ");
            builder.append("  OR ConsentStatus.LastUpdate > :dLastUpdate2  ");

        }


        builder.append(" ORDER BY ConsentStatus.CustomerId");

        return builder.toString();
    }


    /**
     * Rows where an account of the customer is the new side of a LinkType 0 link, with both
     * account ids. The inner join to AccountOld keeps only links whose old account row exists. all
     * adds the changed-customer or changed-account test on the new account.
     */
    private static String buildAccountMotherQuery(boolean all) {

        StringBuilder builder = new StringBuilder();

        builder.append(" SELECT AccountNew.CustomerId as CustomerId, AccountNew.AccountId as AccountId, AccountToAccount.NewAccountId, ");
        builder.append(" AccountToAccount.OldAccountId ");
        builder.append(" FROM CustomerAccount AccountNew ");
        builder.append(" JOIN AccountToAccount on(AccountToAccount.NewAccountId=AccountNew.AccountId)");
        builder.append(" JOIN CustomerAccount AccountOld on(AccountToAccount.OldAccountId=AccountOld.AccountId)");
        builder.append(" WHERE AccountToAccount.LinkType=0 ");

        if (all) {

            builder.append("  AND (AccountNew.CustomerId IN  ");
            builder.append(" (SELECT Customer.CustomerId FROM Customer WHERE (Customer.LastUpdate > :dLastUpdate)) ");
            builder.append("  OR AccountNew.LastUpdate > :dLastUpdate2  ");
            builder.append("  OR AccountNew.LastUpdateBalance > :dLastUpdate3  )");
        }

        builder.append(" ORDER BY CustomerId ");

        return builder.toString();

    }

    /**
     * Mirror of buildAccountMotherQuery: here the customer's account is the old side of the link,
     * and the new account must exist. all tests the change dates of the old account.
     */
    private static String buildAccountChildQuery(boolean all) {

        StringBuilder builder = new StringBuilder();

        builder.append(" SELECT AccountOld.CustomerId as CustomerId,AccountOld.AccountId as AccountId, AccountToAccount.NewAccountId, AccountToAccount.OldAccountId");
        builder.append(" FROM CustomerAccount AccountOld");
        builder.append(" JOIN AccountToAccount on(AccountToAccount.OldAccountId=AccountOld.AccountId)");
        builder.append(" JOIN CustomerAccount AccountNew on(AccountToAccount.NewAccountId=AccountNew.AccountId)");
        builder.append(" WHERE AccountToAccount.LinkType=0 ");

        if (all) {

            builder.append("  AND (AccountOld.CustomerId IN  ");
            builder.append(" (SELECT Customer.CustomerId FROM Customer WHERE (Customer.LastUpdate > :dLastUpdate)) ");
            builder.append("  OR AccountOld.LastUpdate > :dLastUpdate2  ");
            builder.append("  OR AccountOld.LastUpdateBalance > :dLastUpdate3  )");
        }

        builder.append(" ORDER BY CustomerId ");

        return builder.toString();

    }


    private static String buildCustomerByIdQuery(boolean option) {
        // option is passed as the filters argument and true as the first, so
        // DiscountLevel.DiscountRate is never selected here. option only chooses the
        // account-joined variant.
        return buildCustomerSelect(true, option) + " where  Customer.CustomerId=?";
    }

    private static String selectCustomerByIdQuery() {
        // Bare customer row without joins, used by readCustomerByIdForExchange.
        return "select * from Customer where  Customer.CustomerId=?";
    }

    private static String buildCustomerByExternalIdQuery(boolean option) {
        // The subquery picks the largest CustomerId carrying the external id, so duplicated
        // external ids resolve to one customer. The ORDER BY only matters when the card join
        // returns several rows.
        return buildCustomerSelect(option, false) + " where  Customer.CustomerId= (select MAX(CustomerId) from Customer where ExternalId = ?) order By Customer.CustomerId desc";
    }

    private static String updateCustomerCardQuery() {
        // Nine positional parameters, the seven SET values and then CardCode and CustomerId for
        // the WHERE. Only the active card with that code for that customer is changed.
        // buildCardInsertParams supplies the values.
        return "UPDATE CustomerCard SET IsActive=?,CardCode=?,CardType=?,ValidFrom=?,CustomerId=?,IsSuspended=?,ValidUntil=?  where CardCode=? and CustomerId=? and IsActive=1";
    }

    private static String selectCustomerCardsQuery() {
        // All cards of a customer, active or not, ordered by CustomerCardId. readCustomerCards
        // binds :customerId.
        return "select CustomerCardId,IsActive,CardCode,CardType,ValidFrom,ValidUntil,CustomerId,IsSuspended from  CustomerCard cc where cc.CustomerId = :customerId order by CustomerCardId";
    }

    private static String deactivateCustomerQuery(boolean sync) {
        // Soft delete: the row stays with IsActive 0, and LastUpdate is set by GETDATE(), the SQL
        // Server clock function. sync true also stamps SyncLastUpdate.
        return "UPDATE Customer SET  "
                + "IsActive=0, "
                + "LastUpdate = GETDATE() " + (sync ? ", SyncLastUpdate = GETDATE() " : "")
                + " WHERE CustomerId=?";
    }

    private static String deactivateCustomerCardsQuery() {
        // Deactivates every card of the customer, whatever account it belongs to.
        return "UPDATE CustomerCard SET  IsActive=0 WHERE CustomerId=?";
    }

    private static String selectExternalIdQuery() {
        // Returns the ExternalId of one customer by local id, for readExternalId.
        return "SELECT ExternalId FROM Customer WHERE CustomerId = ? ";
    }


    /**
     * Soft-deletes one customer by id. It deactivates the cards and the customer inside one
     * transaction and returns a small record with CustomerId and IsDeleted true.
     */
    public static DataRecord deleteCustomerById(ObjectId customerId, DbConnection dbConnection,
                                                boolean close, IdConverter idConverter) throws ServiceException {

        // sync stays false here, so SyncLastUpdate is left as it was. deleteCustomerByExternalId
        // uses true.
        boolean sync = false;
        try {

            beginTransaction(dbConnection);

            // Cards are deactivated before the customer within the same transaction, so a failure
            // on either update rolls back both.
            DbSessionFactory.executeUpdate(dbConnection,
                    deactivateCustomerCardsQuery(),
                    DbSessionFactory.idParams(customerId, idConverter), "", false);

            DbSessionFactory.executeUpdate(dbConnection,
                    deactivateCustomerQuery(sync),
                    DbSessionFactory.idParams(customerId, idConverter), "", false);

            commitTransaction(dbConnection);

        } catch (CommitException e) {
            // Commit and service failures both roll back and are rethrown with the same message,
            // with the cause attached.
            rollbackTransaction(dbConnection);
            throw new ServiceException("Błąd w funkcji TSqlDbFactoryCustomer.CustomerDeleteById", e);
        } catch (ServiceException e) {
            rollbackTransaction(dbConnection);
            throw new ServiceException("Błąd w funkcji TSqlDbFactoryCustomer.CustomerDeleteById", e);
        } finally {
            // This runs after commit or rollback, and the caller's connection is released only
            // when close is true.
            if (close) {
                dbConnection.close();
            }
        }

        // The result map is built only after the finally block, so it is returned only when both
        // updates committed.
        DataMap data = new DataMap();

        data.put("CustomerId", customerId);
        data.put("IsDeleted", Boolean.valueOf(true));

        return data;

    }


    /**
     * Reads one customer by id through buildCustomerByIdQuery and CustomerRowMapper. getCustomer,
     * readCustomerByCardCode, readCustomerByAccountId and the lookups by plate, NIP, address,
     * description and fleet id all obtain their customers through this method with closeConnection
     * false.
     */
    public static DataRecord readCustomerById(ObjectId objectId, DbConnection dbConnection,
                                              IdConverter idConverter, boolean detail, boolean closeConnection) throws ServiceException {

        String query = buildCustomerByIdQuery(detail);
        // idParams converts the ObjectId with idConverter into the single positional argument of
        // the WHERE.
        ArrayList<SqlParameter> args = DbSessionFactory.idParams(objectId, idConverter);
        RowMapper mapper = new CustomerRowMapper(idConverter, true, detail, true, true, false, dbConnection);

        DataRecord data = DbSessionFactory.readRecord(dbConnection, query, args, mapper, "blad CustomerReadById", closeConnection);

        return data;
    }

    /**
     * Returns every central-store customer in a list, read from the base select filtered on
     * isCentralStore = 1. With detail true the account join applies, so a customer with several
     * cards gives several entries.
     */
    public static List<DataRecord> readCentralStoreCustomers(DbConnection dbConnection, IdConverter idConverter,
                                                            boolean detail, boolean closeConnection) throws ServiceException {

        ArrayList<DataRecord> result = new ArrayList<>();
        ResultCursor cur = null;
        try{
            String query = buildCustomerSelect(true, detail) + " WHERE Customer.isCentralStore = 1 ";
            cur = DbSessionFactory.query(dbConnection, query, DbSessionFactory.newParams(), new CustomerRowMapper(idConverter, true, detail, true, false, false, dbConnection), false );
            // All rows are copied into the list before the finally block closes the cursor, and
            // the connection too when closeConnection is true.
            while( cur.next() == true ){
                result.add(cur.getRecord());
            }

        }finally{
            if( cur != null )
                cur.close();
            if( closeConnection == true )
                dbConnection.close();
        }
        return result;
    }

    /**
     * Same query and arguments as readCustomerById. Only the last mapper flag and the error text
     * differ.
     */
    public static DataRecord readCustomerByIdForExchangeEngine(ObjectId objectId, DbConnection dbConnection,
                                                               IdConverter idConverter, boolean detail, boolean closeConnection) throws ServiceException {

        String query = buildCustomerByIdQuery(detail);
        ArrayList<SqlParameter> args = DbSessionFactory.idParams(objectId, idConverter);
        RowMapper mapper = new CustomerRowMapper(idConverter, true, detail, true, true, true, dbConnection);

        DataRecord data = DbSessionFactory.readRecord(dbConnection, query, args, mapper, "blad customerReadByIdForExchangeEngine", closeConnection);

        return data;
    }

    /**
     * Reads only the Customer columns through selectCustomerByIdQuery. The mapper is built with
     * most of its flags false, so the row is not enriched like in readCustomerById.
     */
    public static DataRecord readCustomerByIdForExchange(ObjectId objectId, DbConnection dbConnection, boolean detail,
                                                         IdConverter idConverter) throws ServiceException {

        String query = selectCustomerByIdQuery();

        ArrayList<SqlParameter> args = DbSessionFactory.idParams(objectId, idConverter);

        RowMapper mapper = new CustomerRowMapper(idConverter, false, false, true, false, false,dbConnection);

        DataRecord record = DbSessionFactory.readRecord(dbConnection, query, args, mapper,"blad customerReadByIdForExchange", detail);

        return record;

    }


    /**
     * Reads the customer by external id through buildCustomerByExternalIdQuery(true), which takes
     * the largest matching CustomerId. The connection is never closed here.
     */
    public static DataRecord readCustomerByExternalId(String externakId,
                                                      DbConnection dbConnection, IdConverter idConverter) throws ServiceException {

        String query = buildCustomerByExternalIdQuery(true);

        ArrayList<SqlParameter> args = new ArrayList<SqlParameter>();
        // The external id is the only positional parameter, bound to the ? inside the MAX
        // subquery.
        args.add(DbSessionFactory.param(1, externakId));

        RowMapper mapper = new CustomerRowMapper(idConverter, true, false, false, false, false, dbConnection);
        DataRecord customerbyext = DbSessionFactory.readRecord(dbConnection, query, args, mapper, "blad customerReadByExtId: " + externakId, false);

        return customerbyext;
    }


    /**
     * Physically deletes every card row of every inactive customer in the database. The external
     * and idConverter arguments play no part in the statement.
     */
    public static void deleteInactiveCustomerCards(String external, DbConnection dbConnection,
                                                   IdConverter idConverter, boolean close) throws ServiceException {

        try {
            // Rows are removed, not deactivated, so these cards cannot be read back afterwards.
            String query = "delete from CustomerCard where CustomerId in "
                    + "(select customerId from Customer where IsActive =0)";

            ArrayList<QueryArgument> args = new ArrayList<>();
            NamedQueryHelper.executeUpdate(dbConnection, query, args, "", false);

        } finally {
            // The connection is closed only when it exists and close is true. The delete itself
            // runs with an empty argument list.
            if (dbConnection != null && close) {
                dbConnection.close();
            }
        }

    }


    /**
     * Full sync read. Child cursors are opened and registered on the sync set under their table
     * names before the main cursor is opened with the set attached.
     */
    public static ResultCursor selectCustomersForSync(boolean all, boolean option, DbConnection dbConnection,
                                                      IdConverter idConverter) throws ServiceException {

        // The argument list stays empty, so every child builder is called in its no-date form,
        // where none of them emits a placeholder.
        ArrayList<QueryArgument> args = new ArrayList<>();
        String query = buildActiveCustomersQuery();
        String[] fields = new String[]{"CustomerId"};

        // all and option go to the sync set. Here all also switches plates on, and all with option
        // switches the account, link, person-type and consent tables on.
        CustomerSyncSet syncSet = new CustomerSyncSet(dbConnection, idConverter, all, option);

        // CustomerId is the column that links child rows to the main customer rows. Every query
        // added here orders by it.
        syncSet.setKeyColumns(fields);
        // buildCustomerCardQuery(all): with all, only cards of customers with an active account
        // are sent.
        syncSet.addTable("CustomerCard", NamedQueryHelper.query(dbConnection, buildCustomerCardQuery(all), args ,null, false));
        syncSet.addTable("CustomerDescription",
                NamedQueryHelper.query(dbConnection, buildCustomerDescriptionQuery(false), args,null, false));

        if (all) {
            syncSet.addTable("LicensePlateTable",
                NamedQueryHelper.query(dbConnection, buildLicensePlateQuery(false), args,null, false));
            if (option) {
                syncSet.addTable("CustomerAccountSynch",
                    NamedQueryHelper.query(dbConnection, buildCustomerAccountQuery(false), args,null, false));
                syncSet.addTable("CustomerAccountMother",
                    NamedQueryHelper.query(dbConnection, buildAccountMotherQuery(false), args,null, false));
                syncSet.addTable("CustomerAccountChild",
                    NamedQueryHelper.query(dbConnection, buildAccountChildQuery(false), args,null, false));
                syncSet.addTable("CustomerPersonTypeSynch",
                    NamedQueryHelper.query(dbConnection, buildCustomerPersonTypeQuery(false), args,null, false));
                syncSet.addTable("CustomerConsentSynch",
                    NamedQueryHelper.query(dbConnection, buildConsentStatusQuery(false), args,null, false));
            }
        }

        // The main cursor is opened last with the assembled sync set. Its last argument is true,
        // where every child cursor got false.
        ResultCursor cursor = NamedQueryHelper.query(dbConnection, query, args, syncSet, true);

        return cursor;
    }



    /**
     * Each plate with its card link, if any, matched on customer and NumberFormat. A plate linked
     * to two cards yields two rows. option limits plates to customers changed since :dLastUpdate.
     */
    private static String buildLicensePlateQuery(boolean option) {
        String query = "  SELECT LicensePlate.CustomerId,LicensePlate.NumberFormat,LicensePlate.NumberOrg,LicensePlate.PlateType, LicensePlateCard.CustomerCardId  "
                + " FROM   "
                + "LicensePlate LEFT JOIN LicensePlateCard  ON (LicensePlateCard.CustomerId = LicensePlate.CustomerId AND LicensePlateCard.NumberFormat = LicensePlate.NumberFormat)  ";
        if (option) {
            query += " where LicensePlate.CustomerId in (select CustomerId from Customer where LastUpdate > :dLastUpdate)";
        }
        query += " ORDER BY LicensePlate.CustomerId ";

        return query;
    }


    /**
     * Parameters follow the placeholders of updateCustomerCardQuery, with parameters 8 and 9 the
     * CardCode and CustomerId used in WHERE. The card is always set active, and a missing
     * ValidFrom or ValidUntil becomes now. Lock must be present.
     */
    private static ArrayList<SqlParameter> buildCardInsertParams(DataRecord cardData,
                                                                 DataRecord customerData) throws DataAccessException {
        ArrayList<SqlParameter> args = new ArrayList<>();
        try {

            args.add(DbSessionFactory.param(1, 1));

            args.add(DbSessionFactory.param(2, cardData.getString("CardCode")));

            // A missing CardType is written as 0.
            if (cardData.hasField("CardType")) {
                args.add(DbSessionFactory.param(3, cardData.getInteger("CardType")));
            } else {
                args.add(DbSessionFactory.param(3, 0));
            }


            if (cardData.hasField("ValidFrom")) {
                args.add(DbSessionFactory.param(4, cardData.getDate("ValidFrom")));
            } else {

                args.add(DbSessionFactory.param(4, new Date()));
            }

            // The customer id comes from customerData, which in importCustomer is the row read
            // back by external id, converted through the shared idMapper.
            args.add(DbSessionFactory.param(5, getIdMapper().toLocalId(customerData.getId("CustomerId"))));

            args.add(DbSessionFactory.param(6, cardData.getBoolean("Lock").booleanValue() ? 1 : 0));

            if (cardData.hasField("ValidUntil")) {
                args.add(DbSessionFactory.param(7, cardData.getDate("ValidUntil")));
            } else {
                args.add(DbSessionFactory.param(7, new Date()));
            }


            // CardCode and CustomerId appear again as parameters 8 and 9 for the WHERE, so the
            // update touches the active card that already carries this code.
            args.add(DbSessionFactory.param(8, cardData.getString("CardCode")));
            args.add(DbSessionFactory.param(9, getIdMapper().toLocalId(customerData.getId("CustomerId"))));


            return args;

        } catch (DataAccessException e) {
            throw e;
        }
    }


    /**
     * Seven values in the column order of insertCustomerCardQuery. Unlike buildCardInsertParams,
     * position 5 is ValidUntil and 6 is CustomerId, and there is no WHERE pair.
     */
    private static ArrayList<SqlParameter> buildCardCreateParams(DataRecord cardData,
                                                                 DataRecord customerData) throws DataAccessException {
        ArrayList<SqlParameter> params = new ArrayList<>();
        try {

            // IsActive is fixed at 1 for every inserted card.
            params.add(DbSessionFactory.param(1, 1));

            params.add(DbSessionFactory.param(2, cardData.getString("CardCode")));

            if (cardData.hasField("CardType")) {
                params.add(DbSessionFactory.param(3, cardData.getInteger("CardType")));
            } else {
                params.add(DbSessionFactory.param(3, 0));
            }


            if (cardData.hasField("ValidFrom")) {
                params.add(DbSessionFactory.param(4, cardData.getDate("ValidFrom")));
            } else {

                params.add(DbSessionFactory.param(4, new Date()));
            }

            // ValidUntil comes from the first present of ValidUntil, Date and DateUntil, and falls
            // back to the current time. Example: a card with only Date set gets that date as
            // ValidUntil.
            if (cardData.hasField("ValidUntil")) {
                params.add(DbSessionFactory.param(5, cardData.getDate("ValidUntil")));
            } else if (cardData.hasField("Date")) {
                params.add(DbSessionFactory.param(5, cardData.getDate("Date")));
            } else if (cardData.hasField("DateUntil")) {
                params.add(DbSessionFactory.param(5, cardData.getDate("DateUntil")));
            } else {
                params.add(DbSessionFactory.param(5, new Date()));
            }

            // The customer id is converted through the shared idMapper, as in
            // buildCardInsertParams.
            params.add(DbSessionFactory.param(6, getIdMapper().toLocalId(customerData.getId("CustomerId"))));


            // Lock becomes IsSuspended as 1 or 0, so Lock must be present in the card record.
            params.add(DbSessionFactory.param(7, cardData.getBoolean("Lock").booleanValue() ? 1 : 0));


            return params;

        } catch (DataAccessException e) {
            throw e;
        }
    }

    /**
     * Saves a customer edited in this application, with its cards, bank accounts, plates, driver
     * names, attributes, person types and consents, in one transaction. It returns the input
     * merged with the local CustomerId and, when cards were given, a CustomerCard list. Any
     * Throwable rolls back and is rethrown as ServiceException.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})

    public static DataRecord writeCustomer(DataRecord data, DbConnection dbConnection, String external,
                                           boolean checkSeq, boolean closeConnection, IdConverter idConverter,
                                           boolean isRaw, int syncMode) throws ServiceException {

        DataRecord result;

        try {

            CustomerRecord customer = new CustomerRecord();
            CustomerRecord customer2 = null;

            boolean isMsSql = (dbConnection.getVendor() == DbVendor.MS_SQL_SERVER);

            beginTransaction(dbConnection);

            try {

                // points and internalId only record whether LoyaltyPoints and DiscountRate carry
                // numbers. fillCustomerFields copies each amount only when its flag is true, so an
                // absent value leaves the amount already on the record.
                boolean points = (data.hasField("LoyaltyPoints") && data.getNumber("LoyaltyPoints") != null);

                boolean internalId = (data.hasField("DiscountRate") && data.getNumber("DiscountRate") != null);
                // -1 marks a customer that save has not yet given an id.
                int customerId = -1;


                ObjectId id = data.getId("CustomerId");

                // For an existing id the row is loaded and copied before fillCustomerFields
                // changes it, so customer2 keeps the old StatusFlag for the change-log decision
                // below.
                if (id.isNew() == false) {

                    customerId = idConverter.toLocalId(id);
                    customer = CustomerRecord.findById(dbConnection, customerId, false, false);
                    customer2 = customer.copy();
                }


                // consentDeclaration is false here, so every personal field is copied from data.
                fillCustomerFields(customer, data, points, internalId, false, dbConnection);
                customer.save(true, false, dbConnection, false);

                // A new customer takes the id that save assigned, and the attribute, plate and
                // link blocks below use that id.
                if (customerId == -1) {
                    customerId = customer.getCustomerId();
                }

                DataMap record = new DataMap();
                record.put("CustomerId", idConverter.toObjectId(customerId));

                // result is data plus the local id as an ObjectId, so every later step reads
                // CustomerId from result, even for a new customer.
                result = DataUtils.merge(data, record);

                // Maps each handled card code to its card id. The raw plate branch uses it to link
                // a plate to a card created in this same call.
                HashMap<String, Integer> cardIds = new HashMap<String, Integer>();

                if (result.hasField("Cards")) {

                    DataList cards = new DataList(FieldType.STRUCT);
                    RecordList cardList = result.getList("Cards");


                    // First pass: at most one account is created, for the first card whose
                    // AccountId is a new ObjectId. In the second pass every card with a new
                    // AccountId is attached to it. Example: cards A and B both with new AccountId
                    // give a single account with zero balances, whose type and name come from card
                    // A.
                    Integer selectedAccount = null;
                    // Despite its name, accountId holds the customer's local id. It is used as
                    // CustomerId for the new account and for new cards.
                    Integer accountId = idConverter.toLocalId(result.getId("CustomerId"));

                    for (int i = 0; i < cardList.size(); i++) {

                        DataRecord card = (DataRecord) cardList.get(i);

                        if (card.getId("AccountId") != null && card.getId("AccountId").isNew() && selectedAccount == null) {
                            CustomerAccount account = new CustomerAccount();
                            account.setType(card.getInteger("AccountType"));
                            account.setInitialBalance(AmountFactory.ZERO);
                            account.setBalance(AmountFactory.ZERO);
                            account.setCustomerId(accountId);
                            account.setName(card.getString("AccountName"));
                            account.setActive(1);
                            account.save(false, false, dbConnection, false);
                            selectedAccount = account.getAccountId();

                        }
                    }


                    // Holds each distinct account touched by a card, so every account is marked
                    // updated once after the loop.
                    HashSet<Integer> accounts = new HashSet<Integer>();

                    for (int n = 0; n < cardList.size(); n++) {

                        DataRecord card = (DataRecord) cardList.get(n);
                        ObjectId cardId = card.getId("CustomerCardId");
                        CustomerCard customerCard = null;

                        try {
                            // A card whose id is present and not new is loaded. Any other card, or
                            // one not found, is created.
                            if (cardId != null && !cardId.isNew()) {
                                customerCard = CustomerCard.findById(dbConnection, idConverter.toLocalId(cardId), false, false);
                            }

                            // New card: active, CardType 0 when absent, Lock turned into
                            // IsSuspended. ValidFrom falls back to now only when isRaw is false,
                            // so a raw write without ValidFrom leaves it unset.
                            if (customerCard == null) {
                                customerCard = new CustomerCard();
                                customerCard.setActive(Integer.valueOf(1));
                                customerCard.setCardCode(card.getString("CardCode"));
                                customerCard.setCardType(card.hasField("CardType") ? card.getInteger("CardType").intValue() : 0);
                                customerCard.setCustomerId(accountId);
                                customerCard.setSuspended(Integer.valueOf(card.getBoolean("Lock").booleanValue() ? 1 : 0));


                                if (card.hasField("ValidFrom")) {

                                    customerCard.setValidFrom(DateUtils.fromDate(card.getDate("ValidFrom")));
                                } else {

                                    if(!isRaw) {
                                        customerCard.setValidFrom(DateUtils.now());
                                    }
                                }

                                // The input's Date field supplies ValidUntil, and no default
                                // applies when it is absent.
                                if (card.hasField("Date")) {
                                    customerCard.setValidUntil(DateUtils.fromDate(card.getDate("Date")));
                                }

                                // A new AccountId maps to the account made in the first pass, a
                                // stored one is converted, and a null AccountId leaves the card
                                // without an account.
                                Integer accountIdInt = null;
                                if (card.getId("AccountId") != null) {
                                    if (card.getId("AccountId").isNew()) {
                                        accountIdInt = selectedAccount;
                                    } else {

                                        accountIdInt = idConverter.toLocalId(card.getId("AccountId"));
                                    }
                                }


                                customerCard.setAccountId(accountIdInt);
                                customerCard.save(false, false, dbConnection, false);

                                // Only cards with an account are added to the returned
                                // CustomerCard list, carrying their assigned card and account ids.
                                if (customerCard.getAccountId() != null) {

                                    DataMap map = DataUtils.copy(card);
                                    map.put("CustomerCardId", idConverter.toObjectId(customerCard.getCardId().intValue()));
                                    map.put("AccountId", idConverter.toObjectId(customerCard.getAccountId().intValue()));

                                    cards.add(map);
                                    accounts.add(accountIdInt);
                                }
                            } else {

                                // Existing card: only type, ValidUntil, suspension and Invalidated
                                // change, while code, customer, account and ValidFrom stay as
                                // stored.
                                customerCard.setCardType(card.hasField("CardType") ? card.getInteger("CardType").intValue() : 0);

                                if (card.hasField("Date")) {
                                    customerCard.setValidUntil(DateUtils.fromDate(card.getDate("Date")));
                                }

                                customerCard.setSuspended(Integer.valueOf(card.getBoolean("Lock").booleanValue() ? 1 : 0));

                                if (card.hasField("Invalidated")) {

                                    customerCard.setInvalidated(DateUtils.fromDate(card.getDate("Invalidated")));

                                }

                                customerCard.update(dbConnection, false);

                                if (customerCard.getAccountId() != null) {

                                    DataMap map = DataUtils.copy(card);
                                    map.put("CustomerCardId", idConverter.toObjectId(customerCard.getCardId().intValue()));
                                    map.put("AccountId", idConverter.toObjectId(customerCard.getAccountId().intValue()));

                                    cards.add(map);
                                    accounts.add(customerCard.getAccountId());
                                }
                            }

                            // Both new and updated cards register their code here, so a later
                            // plate can refer to either by CustomerCardCode.
                            if (customerCard != null) {

                                cardIds.put(customerCard.getCardCode(), customerCard.getCardId());
                            }

                        } catch (DataAccessException e) {
                            // An error on any card aborts the whole write, and the outer Throwable
                            // handler rolls back.
                            throw new ServiceException("Błąd w funkcji CustomerWrite", e);
                        } catch (Exception e) {
                            throw new ServiceException("Błąd w funkcji CustomerWrite", e);
                        }


                        // The merge runs inside the card loop, each time replacing CustomerCard
                        // with the list built so far. After the last card it holds every card that
                        // has an account.
                        if (cardList.size() > 0) {

                            DataMap fields = new DataMap();

                            fields.put("CustomerCard", cards);
                            result = DataUtils.merge(result, fields);
                        }
                    }

                    for (Integer acc : accounts) {

                        // The current time is passed to markUpdated once per distinct account in
                        // the set.
                        CustomerAccount.markUpdated(dbConnection, acc.intValue(), DateUtils.now(), false);
                    }
                }


                // Each bank-account entry is matched on KBKId, created when not found, and saved.
                // The customer id comes from result.
                if (result.hasField("CustomerBankAccounts") && result.getValue("CustomerBankAccounts") != null) {
                    RecordList accs = result.getList("CustomerBankAccounts");

                    ObjectId customerIdTwo = result.getId("CustomerId");
                    for (int i = 0; i < accs.size(); i++) {
                        DataRecord bankAcc = (DataRecord) accs.get(i);

                        String numer = bankAcc.getString("Numer");
                        int defaultAcc = bankAcc.getInteger("Domyslne");
                        int active = bankAcc.getInteger("WykazVat");
                        String alias = bankAcc.getString("Opis");
                        int currencyId = bankAcc.getInteger("WalutaId");
                        // An entry with WalutaId 0 is skipped entirely.
                        if (currencyId == 0)
                            continue;

                        int bankid = bankAcc.getInteger("BankId");
                        // The bank account's customer id is parsed from the ObjectId's string
                        // form, not converted through idConverter.
                        int cusId = Integer.parseInt(customerIdTwo.toString());

                        BankAccount b = null;

                        if (bankAcc.hasField("KBKId") && bankAcc.getValue("KBKId") != null) {
                            b = BankAccount.findById(dbConnection, bankAcc.getInteger("KBKId").intValue(), false);
                        }

                        if (b == null)
                            b = new BankAccount();

                        b.setNumber(numer);
                        b.setDefault(Integer.valueOf(defaultAcc));
                        b.setOnVatList(active);
                        b.setName(alias);

                        // BankId 0 is stored as null.
                        if (bankid == 0) {

                            b.setBankId(null);
                        } else {

                            b.setBankId(bankid);
                        }

                        b.setCurrencyId(currencyId);
                        b.setCustomerId(Integer.valueOf(cusId));
                        b.setActive(bankAcc.getInteger("isActive"));

                        // A non-empty, non-zero KBKId is also set as the object's id, so even a
                        // newly created BankAccount is saved under that id.
                        if (bankAcc.hasField("KBKId") && bankAcc.getValue("KBKId") != null
                                && bankAcc.getValue("KBKId").toString().equals("") == false) {
                            if (DataUtils.toInt(bankAcc.getValue("KBKId")) != 0)
                                b.setId(Integer.valueOf(DataUtils.toInt(bankAcc.getValue("KBKId"))));
                        }
                        b.save(true, dbConnection, false);
                    }
                }


                // isRaw chooses between plate rows with card links, written per entry, and a
                // single semicolon-joined string stored through CarDriverService with kind 1.
                if (result.hasField("LicensePlates")) {
                    RecordList plates = result.getList("LicensePlates");
                    String licensePlatesStr = "";

                    if (isRaw) {
                        ObjectId customerIdLicense = result.getId("CustomerId");
                        for (int i = 0; i < plates.size(); i++) {
                            DataRecord lp = (DataRecord) plates.get(i);

                            String numberFormat = lp.getString("NumberFormat");
                            // An empty NumberFormat on any plate aborts the whole write.
                            if (numberFormat.equals(""))
                                throw new ServiceException("Nieprawidłowo sformatowany numer rejestracyjny kontrahenta");
                            // Deleted plate: its card link is removed first when the entry has a
                            // CustomerCardId, then the plate.
                            if (lp.getBoolean("IsDeleted")) {

                                if (lp.getValue("CustomerCardId") != null) {
                                    LicensePlateCard.deleteCardLink(dbConnection, idConverter.toLocalId(customerIdLicense),
                                            numberFormat, lp.getInteger("CustomerCardId").intValue(), false);
                                }
                                LicensePlate.deleteByNumber(dbConnection, idConverter.toLocalId(result.getId("CustomerId")),
                                        numberFormat, false);
                            } else {

                                boolean modified = false;

                                // A saved plate carrying OldLicensePlate counts as modified: the
                                // old plate and its card link are removed, then the plate is
                                // inserted again below. An unsaved plate is inserted, and a saved
                                // one without OldLicensePlate is left as is.
                                if (lp.getBoolean("IsSaved").booleanValue() && lp.hasField("OldLicensePlate")) {
                                    modified = true;
                                    DataRecord oldLicensePlate = lp.getRecord("OldLicensePlate");

                                    String oldLicenseFormat = oldLicensePlate.getString("NumberFormat");
                                    if (oldLicensePlate.getValue("CustomerCardId") != null) {
                                        LicensePlateCard.deleteCardLink(dbConnection,
                                                idConverter.toLocalId(customerIdLicense), oldLicenseFormat,
                                                oldLicensePlate.getInteger("CustomerCardId").intValue(), false);
                                    }
                                    LicensePlate.deleteByNumber(dbConnection, idConverter.toLocalId(result.getId("CustomerId")),
                                            oldLicenseFormat, false);
                                }

                                if (!lp.getBoolean("IsSaved").booleanValue() || modified) {

                                    Integer type = lp.getInteger("PlateType");
                                    LicensePlate newLp = new LicensePlate();
                                    newLp.setCustomerId(idConverter.toLocalId(customerIdLicense));
                                    newLp.setPlateType(type.intValue());
                                    newLp.setNumberFormat(numberFormat);
                                    newLp.setNumberOrg(lp.getString("NumberOrg"));
                                    newLp.save(true, dbConnection, false);

                                    // A PlateType 1 plate is also linked to a card: the given
                                    // CustomerCardId, or else the id of the card with
                                    // CustomerCardCode handled earlier in this call.
                                    if (type.intValue() == 1) {

                                        LicensePlateCard newLpc = new LicensePlateCard();
                                        newLpc.setCustomerId(idConverter.toLocalId(customerIdLicense));
                                        newLpc.setNumberFormat(numberFormat);

                                        Integer customerCardId = lp.getInteger("CustomerCardId");


                                        if (customerCardId == null) {

                                            customerCardId = (Integer) cardIds.get(lp.getString("CustomerCardCode"));
                                        }

                                        newLpc.setCardId(customerCardId.intValue());
                                        newLpc.save(false, dbConnection, false);
                                    }
                                }
                            }
                        }

                    } else {

                        // Non-raw: the NumberOrg values are joined with ';' after any ';' inside a
                        // value is removed. Example: 'WA 1' and 'KR;2' give 'WA 1;KR2'.
                        for (int i = 0; i < plates.size(); i++) {

                            String licensePlateStr = ((DataRecord) plates.get(i)).getString("NumberOrg");

                            licensePlateStr = licensePlateStr.replace(";", "");

                            if (i > 0 && licensePlateStr.length() > 0) {
                                licensePlatesStr += ";";
                            }
                            licensePlatesStr += licensePlateStr;
                        }
                        // Nothing is saved when the joined string is empty, so in this branch an
                        // empty list leaves stored plates as they are.
                        if (licensePlatesStr.length() > 0) {

                            CarDriverService.save(dbConnection, idConverter.toLocalId(result.getId("CustomerId")), 1, licensePlatesStr, true, false);
                        }
                    }


                }

                // Driver names are joined like the plates and stored through CarDriverService with
                // kind 2, and only when the result is not empty.
                if (result.hasField("CarDriverNames")) {
                    RecordList driverNames = result.getList("CarDriverNames");
                    String carDrivers = "";

                    for (int i = 0; i < driverNames.size(); i++) {

                        String carDriver = ((String) driverNames.get(i)).replace(";", "");

                        if (i > 0 && carDriver.length() > 0) {

                            carDrivers += ";";
                        }
                        carDrivers += carDriver;
                    }

                    if (carDrivers.length() > 0) {

                        CarDriverService.save(dbConnection, idConverter.toLocalId(result.getId("CustomerId")), 2, carDrivers,true, false);
                    }
                }

                // Attribute types read in one call for this customer. The blocks below look up
                // existing rows in dict by type and insert or update. Type 22 is absent because
                // its rows are deleted and rewritten.
                List<Integer> typeFilters = new ArrayList<Integer>();
                typeFilters.add(6);
                typeFilters.add(9);
                typeFilters.add(13);
                typeFilters.add(11);
                typeFilters.add(12);
                typeFilters.add(15);
                typeFilters.add(19);
                typeFilters.add(21);
                typeFilters.add(23);
                typeFilters.add(24);
                typeFilters.add(25);
                typeFilters.add(26);

                HashMap<Integer, CustomerAttribute> dict = CustomerAttribute.findByCustomerAndTypes(dbConnection, customerId, typeFilters, false);

                // Type 6 holds IsCustomerIsTaxPayer as '1' or '0'. A missing attribute is inserted
                // only when the flag is true, and an existing one is updated when its text
                // differs. Example: no row with false writes nothing.
                if (result.hasField("IsCustomerIsTaxPayer")) {
                    boolean value = result.getBoolean("IsCustomerIsTaxPayer").booleanValue();
                    String value2 = value ? "1" : "0";
                    CustomerAttribute obj = (CustomerAttribute) dict.get(Integer.valueOf(6));
                    boolean modified = (obj == null && value);

                    if (obj != null && !obj.getValue().equals(value2))
                        modified = true;
                    if (modified) {
                        if (obj == null) {
                            obj = new CustomerAttribute();
                            obj.setCustomerId(Integer.valueOf(customerId));
                            obj.setType(Integer.valueOf(6));
                            obj.setValue(value2);
                            obj.setOrdinal(Integer.valueOf(0));
                            obj.insert(dbConnection);
                        } else {
                            obj.setValue(value2);
                            obj.update(dbConnection);
                        }
                    }
                }

                // Type 9 holds ZgodaPrzetwarzania under the same rule as type 6.
                if (result.hasField("ZgodaPrzetwarzania")) {
                    boolean value = result.getBoolean("ZgodaPrzetwarzania").booleanValue();
                    String value2 = value ? "1" : "0";
                    CustomerAttribute obj = (CustomerAttribute) dict.get(Integer.valueOf(9));
                    boolean modified = (obj == null && value);

                    if (obj != null && !obj.getValue().equals(value2))
                        modified = true;
                    if (modified) {
                        if (obj == null) {
                            obj = new CustomerAttribute();
                            obj.setCustomerId(Integer.valueOf(customerId));
                            obj.setType(Integer.valueOf(9));
                            obj.setValue(value2);
                            obj.setOrdinal(Integer.valueOf(0));
                            obj.insert(dbConnection);
                        } else {
                            obj.setValue(value2);
                            obj.update(dbConnection);
                        }
                    }
                }


                // Type 19 is tested with hasValue. True with no attribute inserts '1', false
                // deletes any type 19 row, and true with an existing row leaves it.
                if (result.hasValue("IsPodmiotPowiazany")) {

                    boolean value = result.getBoolean("IsPodmiotPowiazany").booleanValue();
                    String value2 = value ? "1" : "0";
                    CustomerAttribute obj = (CustomerAttribute) dict.get(Integer.valueOf(19));
                    if (obj == null && value) {
                        obj = new CustomerAttribute();
                        obj.setCustomerId(Integer.valueOf(customerId));
                        obj.setType(Integer.valueOf(19));
                        obj.setValue(value2);
                        obj.setOrdinal(Integer.valueOf(0));
                        obj.insert(dbConnection);
                    } else if (!value) {
                        CustomerAttribute.deleteAttribute(dbConnection, customerId, 19);
                    }
                }


                // Type 13 stores the integer CzynnyPodatnikVAT as text. A missing row is inserted
                // whatever the value, and an existing one is updated when the text differs.
                if (result.hasField("CzynnyPodatnikVAT")) {
                    int value = result.getInteger("CzynnyPodatnikVAT");
                    CustomerAttribute obj = (CustomerAttribute) dict.get(Integer.valueOf(13));
                    if (obj == null) {
                        obj = new CustomerAttribute();
                        obj.setCustomerId(Integer.valueOf(customerId));
                        obj.setType(Integer.valueOf(13));
                        obj.setValue(String.valueOf(value));
                        obj.setOrdinal(Integer.valueOf(0));
                        obj.insert(dbConnection);
                    } else if (!obj.getValue().equals(String.valueOf(value))) {
                        obj.setValue(String.valueOf(value));
                        obj.update(dbConnection);
                    }
                }


                // Types 11 and 12 are inserted even when false, unlike type 6, and are updated
                // when the text differs.
                if (result.hasValue("CzynnyPodatnikVatUE")) {
                    boolean value = result.getBoolean("CzynnyPodatnikVatUE").booleanValue();
                    String value2 = value ? "1" : "0";
                    CustomerAttribute obj = (CustomerAttribute) dict.get(Integer.valueOf(11));
                    if (obj == null) {
                        obj = new CustomerAttribute();
                        obj.setCustomerId(Integer.valueOf(customerId));
                        obj.setType(Integer.valueOf(11));
                        obj.setValue(value2);
                        obj.setOrdinal(Integer.valueOf(0));
                        obj.insert(dbConnection);
                    } else if (!obj.getValue().equals(value2)) {
                        obj.setValue(value2);
                        obj.update(dbConnection);
                    }
                }


                if (result.hasValue("CzynnyPodatnikVatNonUE")) {
                    boolean value = result.getBoolean("CzynnyPodatnikVatNonUE").booleanValue();
                    String value2 = value ? "1" : "0";
                    CustomerAttribute obj = (CustomerAttribute) dict.get(Integer.valueOf(12));
                    if (obj == null) {
                        obj = new CustomerAttribute();
                        obj.setCustomerId(Integer.valueOf(customerId));
                        obj.setType(Integer.valueOf(12));
                        obj.setValue(value2);
                        obj.setOrdinal(Integer.valueOf(0));
                        obj.insert(dbConnection);
                    } else if (!obj.getValue().equals(value2)) {
                        obj.setValue(value2);
                        obj.update(dbConnection);
                    }
                }


                // Type 15 stores the date as yyyyMMdd, and 19800101 is never written. An existing
                // row is overwritten only when its value is not '0', so a stored '0' is kept.
                String key = "CzynnyPodatnikVatDataSpr";
                if (result.hasField(key) && result.getDate(key) != null) {
                    String value = DateUtils.fromDate(result.getDate(key)).format("yyyyMMdd");

                    if (!value.equalsIgnoreCase("19800101")) {
                        CustomerAttribute obj = (CustomerAttribute) dict.get(Integer.valueOf(15));
                        if (obj == null) {
                            obj = new CustomerAttribute();
                            obj.setCustomerId(Integer.valueOf(customerId));
                            obj.setType(Integer.valueOf(15));
                            obj.setValue(value);
                            obj.setOrdinal(Integer.valueOf(0));
                            obj.insert(dbConnection);
                        } else if (!obj.getValue().equals("0")) {
                            obj.setValue(value);
                            obj.update(dbConnection);
                        }
                    }
                }


                // Type 21: a non-empty PkdMain inserts or updates, while a null or empty one
                // deletes the row.
                String PKD_MAIN = "PkdMain";
                if (result.hasField(PKD_MAIN)) {
                    String value = result.getString(PKD_MAIN);
                    CustomerAttribute obj = (CustomerAttribute) dict.get(Integer.valueOf(21));
                    if (obj == null && value != null && !value.isEmpty()) {
                        obj = new CustomerAttribute();
                        obj.setCustomerId(Integer.valueOf(customerId));
                        obj.setType(Integer.valueOf(21));
                        obj.setValue(value);
                        obj.setOrdinal(Integer.valueOf(0));
                        obj.insert(dbConnection);
                    } else if (value != null && !value.isEmpty()) {
                        obj.setValue(value);
                        obj.update(dbConnection);
                    } else {
                        CustomerAttribute.deleteAttribute(dbConnection, customerId, 21);
                    }
                }


                // Type 22: all rows are deleted, then the list is inserted again with Ordinal
                // equal to the position. The order is kept, and an empty list clears them.
                String PKD_LIST = "PkdList";
                if (result.hasField(PKD_LIST)) {
                    RecordList value = result.getList(PKD_LIST);
                    CustomerAttribute.deleteAttribute(dbConnection, customerId, 22);
                    for (int i = 0; i < value.size(); i++) {
                        CustomerAttribute obj = new CustomerAttribute();
                        obj.setCustomerId(Integer.valueOf(customerId));
                        obj.setType(Integer.valueOf(22));
                        obj.setValue((String) value.get(i));
                        obj.setOrdinal(Integer.valueOf(i));
                        obj.insert(dbConnection);
                    }
                }


                // Types 23 to 26 are filled from four date fields. HashMap iteration order is
                // unspecified, so they are handled in no fixed order, and each one writes only its
                // own type.
                HashMap<Integer, String> typesMap = new HashMap<Integer, String>();

                typesMap.put(Integer.valueOf(23), "DataRozpoczeciaDzialalnosci");
                typesMap.put(Integer.valueOf(24), "DataZakonczeniaDzialalnosci");
                typesMap.put(Integer.valueOf(25), "DataZawieszeniaDzialalnosci");
                typesMap.put(Integer.valueOf(26), "DataWznowieniaDzialalnosci");

                for (Integer type : typesMap.keySet()) {

                    String key1 = typesMap.get(type);


                    if (result.hasValue(key1)) {
                        String value = DateUtils.fromDate(result.getDate(key1)).format("yyyyMMdd");
                        CustomerAttribute obj = (CustomerAttribute) dict.get(type);
                        // A missing row is inserted with the date. An existing row is updated only
                        // when its value is not '0', as for type 15.
                        if (obj == null) {
                            obj = new CustomerAttribute();
                            obj.setCustomerId(Integer.valueOf(customerId));
                            obj.setType(type);
                            obj.setValue(value);
                            obj.setOrdinal(Integer.valueOf(0));
                            obj.insert(dbConnection);
                            continue;
                        }
                        if (!obj.getValue().equals("0")) {
                            obj.setValue(value);
                            obj.update(dbConnection);
                        }
                    }
                }


                // returns supplies the sequence and stamp written on change-log rows and consents.
                // Returns.bump is called before each read of returns.sequence.
                Returns returns = new Returns(syncMode);

                Integer logType = null;

                // Log type 81 is written when a new customer is saved with StatusFlag 1, and 82
                // when an existing customer's StatusFlag goes from null or 0 to 1. Any other
                // change logs nothing.
                if (customer2 == null && customer.getStatusFlag() != null &&
                        customer.getStatusFlag().intValue() == 1) {
                    logType = 81;
                } else if (customer2 != null && (customer2.getStatusFlag() == null || customer2
                        .getStatusFlag().intValue() == 0) &&
                        customer.getStatusFlag() != null &&
                        customer.getStatusFlag().intValue() == 1) {
                    logType = 82;

                }

                if (logType != null) {

                    ChangeLog log = new ChangeLog();
                    log.setCustomerId(Integer.valueOf(customerId));
                    log.setType(logType);
                    Returns.bump(returns);
                    log.setSequence(returns.sequence);
                    log.setSequenceStamp(returns.getSequenceStamp());
                    log.insert(dbConnection);
                }


                // Compared with the stored links: an input type already linked is skipped, and one
                // not linked is queued in newLinks. Leftover stored links are deleted with a type
                // 85 log row each, new ones inserted with a type 84 row. Example: stored {1,2},
                // input {2,3} deletes 1, inserts 3 and leaves 2.
                String key2 = "CustomerPersonTypes";
                if (result.hasField(key2)) {


                    RecordList list = result.getList(key2);

                    List<PersonTypeLink> currentLinks = PersonTypeLink.findByCustomerId(dbConnection, customerId);

                    List<PersonTypeLink> newLinks = new ArrayList<PersonTypeLink>();


                    for (int n = 0; n < list.size(); n++) {

                        DataRecord ptDara = (DataRecord) list.get(n);
                        PersonTypeLink ptLink = new PersonTypeLink();
                        ptLink.setCustomerId(Integer.valueOf(customerId));
                        ptLink.setPersonTypeId(Integer.valueOf(idConverter.toLocalId(ptDara.getId("PersonTypeId"))));
                        boolean found = false;

                        for (PersonTypeLink currentLink : currentLinks) {

                            if (PersonTypeLink.sameKey(ptLink, currentLink)) {
                                // The break right after remove ends the for-each before its
                                // iterator is used again, which the loop needs once the list has
                                // changed.
                                currentLinks.remove(currentLink);

                                found = true;
                                break;
                            }
                        }

                        if (!found) {

                            newLinks.add(ptLink);


                        }
                    }


                    for (PersonTypeLink pt : currentLinks) {

                        PersonTypeLink.delete(dbConnection, pt.getCustomerId(), pt.getPersonTypeId());

                        ChangeLog log = new ChangeLog();
                        log.setCustomerId(Integer.valueOf(customerId));
                        log.setPersonTypeId(pt.getPersonTypeId());
                        log.setType(Integer.valueOf(85));
                        Returns.bump(returns);
                        log.setSequence(returns.sequence);
                        log.setSequenceStamp(returns.getSequenceStamp());
                        log.insert(dbConnection);

                    }

                    for (PersonTypeLink pt : newLinks) {

                        pt.insert(dbConnection);
                        ChangeLog log = new ChangeLog();
                        log.setCustomerId(Integer.valueOf(customerId));
                        log.setPersonTypeId(pt.getPersonTypeId());
                        log.setType(Integer.valueOf(84));
                        Returns.bump(returns);
                        log.setSequence(returns.sequence);
                        log.setSequenceStamp(returns.getSequenceStamp());
                        log.insert(dbConnection);
                    }
                }

                // Every listed consent is written and logged with type 101, its status and
                // version, whether it is new or not. A matching stored consent is updated keeping
                // its ExternalId, otherwise it is inserted. Stored consents missing from the input
                // are left alone.
                String key3 = "CustomerConsents";

                if (result.hasField(key3)) {

                    List<ConsentLink> currentItems = ConsentLink.findByCustomerId(dbConnection, customerId);

                    RecordList consents = result.getList(key3);
                    for (int i = 0; i < consents.size(); i++) {

                        DataRecord record2 = (DataRecord) consents.get(i);

                        ConsentLink cl = new ConsentLink();

                        cl.setConsentId(Integer.valueOf(idConverter.toLocalId(record2.getId("consentId"))));
                        cl.setCustomerId(Integer.valueOf(customerId));

                        ChangeLog log = new ChangeLog();

                        cl.setVersion(record2.getString("Version"));
                        cl.setStatus(record2.getInteger("Status"));

                        ConsentLink match = null;

                        for (ConsentLink currentItem : currentItems) {

                            if (ConsentLink.sameConsent(currentItem, cl)) {

                                match = currentItem;
                                break;
                            }
                        }

                        log.setCustomerId(Integer.valueOf(customerId));
                        log.setConsentId(idConverter.toLocalId(record2.getId("consentId")));
                        log.setType(Integer.valueOf(101));
                        log.setStatus(record2.getInteger("Status"));
                        log.setVersion(record2.getString("Version"));

                        Returns.bump(returns);
                        log.setSequence(returns.sequence);
                        log.setSequenceStamp(returns.getSequenceStamp());

                        // The consent row and its log row share one sequence and stamp.
                        cl.setSequence(returns.sequence);
                        cl.setSequenceStamp(returns.getSequenceStamp());

                        if (match == null) {

                            cl.insert(dbConnection);
                        } else {

                            cl.setExternalId(match.getExternalId());
                            cl.update(dbConnection);
                        }

                        log.insert(dbConnection);
                    }
                }

            } catch (DataAccessException e) {
                // Data errors are wrapped here, and the outer Throwable handler then rolls back
                // and wraps them again.
                throw new ServiceException("Błąd w funkcji customerWrite", e);
            }

            // Commit runs only after every block succeeded, so the customer and all its children
            // are stored together or not at all.
            commitTransaction(dbConnection);

        } catch (CommitException e) {
            rollbackTransaction(dbConnection);
            throw new ServiceException("Błąd w funkcji TSqlDbFactoryCustomer.CustomerWrite", e);
        } catch (Throwable e) {
            e.printStackTrace();
            rollbackTransaction(dbConnection);
            throw new ServiceException("Błąd w funkcji TSqlDbFactoryCustomer.CustomerWrite" + e.getMessage(), e);
        } finally {
            // The connection is closed after commit or rollback, and only when closeConnection is
            // true.
            if (closeConnection) {
                dbConnection.close();
            }
        }
        return result;
    }


    /**
     * Turns a synced customer row into a CustomerRecord for writeCustomerFromSync. The whole
     * record goes to the constructor, then ids are converted to local ones, IsDeleted becomes
     * Active, and role flags are overwritten only when present as booleans.
     */
    private static CustomerRecord buildCustomerDto(DataRecord data, IdConverter idConverter) throws DataAccessException {

        CustomerRecord record = new CustomerRecord(data);
        record.setCustomerId(idConverter.toLocalId(data.getId("CustomerId")));


        // CountryId is converted only when present and non-null, otherwise the constructor's value
        // stays.
        if (data.hasField("CountryId") && data.getValue("CountryId") != null) {
            record.setCountryId(idConverter.toLocalId(data.getId("CountryId")));
        }


        // IsDeleted must be present, since its Boolean is unboxed with no null check.
        boolean deleted = data.getBoolean("IsDeleted").booleanValue();


        if (data.hasValue("IsPerson")) {
            try {

                // A failing IsPerson conversion is swallowed, and the value from the constructor
                // stays.
                record.setIsPerson(Integer.valueOf(data.getBoolean("IsPerson").booleanValue() ? 1 : 0));
            } catch (Exception e) {
            }
        }

        String field = null;

        // These keys are lower-case zipCode and city, and they are copied only when they carry a
        // value.
        if (data.hasValue("zipCode")) {

            record.setZipCode(data.getString("zipCode"));
        }

        if (data.hasValue("city")) {

            record.setCity(data.getString("city"));
        }

        record.setActive(Integer.valueOf(deleted ? 0 : 1));


        field = "isRetailCustomer";

        // Each role flag is copied only when present and typed BOOLEAN, otherwise the
        // constructor's value remains.
        if (data.hasValue(field) &&
                data.getFieldType(field) == FieldType.BOOLEAN) {

            record.setRetail(Integer.valueOf(
                    data.getBoolean(field)
                            .booleanValue() ? 1 : 0));
        }

        field = "isCustomer";

        if (data.hasValue(field) &&
                data.getFieldType(field) == FieldType.BOOLEAN) {

            record.setCustomer(Integer.valueOf(
                    data.getBoolean(field)
                            .booleanValue() ? 1 : 0));
        }


        field = "IsManufacturer";

        if (data.hasValue(field) &&
                data.getFieldType(field) == FieldType.BOOLEAN) {

            record.setManufacturer(Integer.valueOf(
                    data.getBoolean(field)
                            .booleanValue() ? 1 : 0));
        }

        field = "IsSupplier";

        if (data.hasValue(field) &&
                data.getFieldType(field) == FieldType.BOOLEAN) {

            record.setSupplier(Integer.valueOf(
                    data.getBoolean(field)
                            .booleanValue() ? 1 : 0));
        }

        field = "IsShop";

        if (data.hasValue(field) &&
                data.getFieldType(field) == FieldType.BOOLEAN) {

            record.setShop(Integer.valueOf(
                    data.getBoolean(field)
                            .booleanValue() ? 1 : 0));
        }

        field = "IsCentralStore";

        if (data.hasValue(field) &&
                data.getFieldType(field) == FieldType.BOOLEAN) {

            record.setCentralStore(
                    Integer.valueOf(
                            data.getBoolean(field)
                                    .booleanValue() ? 1 : 0));
        }

        return record;
    }




    /**
     * Writes a customer received from the other side of a sync, with its accounts, cards, driver
     * names, descriptions and, when option is true, account links, person types and consents, in
     * one transaction. It returns the input record. The connection is left open.
     */
    public static DataRecord writeCustomerFromSync(DataRecord customer, DbConnection dbConnection,
                                                   String optionId, WriteMode mode, boolean syncFlag,
                                                   IdConverter idConverter, boolean all, boolean option,
                                                   Logger logger) throws ServiceException {
        try {
            // SYNCHRONIZATION saves the customer unconditionally. SYNCHRONIZATION_WITH_CHECK and
            // REGENERATEDATABASE go through the checked branch. Any other mode writes no customer
            // row but still handles the child lists.
            boolean SYNC_WITHOUT_OPERATORCHECKSTMP = (mode == WriteMode.SYNCHRONIZATION);
            boolean SYNC_WITH_OPERATORCHECKS = (mode == WriteMode.SYNCHRONIZATION_WITH_CHECK || mode == WriteMode.REGENERATEDATABASE);
            beginTransaction(dbConnection);


            ArrayList<DataRecord> preparedRecords = new ArrayList<DataRecord>();

            try {

                boolean points = (customer.hasField("LoyaltyPoints") && customer.getNumber("LoyaltyPoints") != null);

                boolean internal = (customer.hasField("DiscountRate") && customer.getNumber("DiscountRate") != null);
                int customerOptions = 33;

                if (points)
                    customerOptions++;

                if (internal) {

                    customerOptions++;
                }


                if (SYNC_WITHOUT_OPERATORCHECKSTMP) {

                    CustomerRecord cus = buildCustomerDto(customer, idConverter);
                    cus.save(true, true, dbConnection, false);
                }

                if (SYNC_WITH_OPERATORCHECKS) {


                    CustomerRecord dto = buildCustomerDto(customer, idConverter);
                    // The stored row is read to compare LastUpdate before overwriting.
                    CustomerRecord oldDto = CustomerRecord.findById(dbConnection, dto.getCustomerId().intValue(), false, false);


                    // REGENERATEDATABASE keeps a local row whose LastUpdate is later: the
                    // transaction is committed with nothing written, and the input is returned.
                    // Equal dates still save.
                    if (mode == WriteMode.REGENERATEDATABASE && oldDto != null) {

                        if (oldDto.getLastUpdate().compareTo(dto.getLastUpdate()) > 0) {

                            commitTransaction(dbConnection);
                            return customer;
                        }
                    }

                    dto.save(true, true, dbConnection, false);

                }


                // Each synced account is saved as received, with syncFlag passed through.
                if (customer.hasField("customeraccountsynch")) {

                    RecordList accounts = customer.getList("customeraccountsynch");
                    for (int i = 0; i < accounts.size(); i++) {
                        DataRecord acc = (DataRecord) accounts.get(i);
                        CustomerAccount customerAccFollower = new CustomerAccount(acc);
                        customerAccFollower.save(true, syncFlag, dbConnection, false);
                    }
                }

                // Each synced card is saved by its converted id. IsDeleted false gives active 1,
                // and ValidFrom and ValidUntil (from Date) are set only when non-null.
                if (customer.hasField("Cards")) {

                    RecordList cardList = customer.getList("Cards");
                    Integer customerId = idConverter.toLocalId(customer.getId("CustomerId"));

                    for (int i = 0; i < cardList.size(); i++) {

                        DataRecord card = (DataRecord) cardList.get(i);
                        CustomerCard customerCard = new CustomerCard();

                        customerCard.setActive(Integer.valueOf(card.getBoolean("IsDeleted").booleanValue() ? 0 : 1));
                        customerCard.setCardCode(card.getString("CardCode"));
                        customerCard.setCardType(card.hasField("CardType") ? card.getInteger("CardType").intValue() : 0);
                        customerCard.setCustomerId(customerId);
                        customerCard.setSuspended(Integer.valueOf(card.getBoolean("Lock").booleanValue() ? 1 : 0));
                        customerCard.setCardId(Integer.valueOf(idConverter.toLocalId(card.getId("CustomerCardId"))));

                        if (card.hasField("ValidFrom") && card.getDate("ValidFrom") != null) {
                            customerCard.setValidFrom(DateUtils.fromDate(card.getDate("ValidFrom")));
                        }

                        if (card.hasField("Date") && card.getDate("Date") != null) {
                            customerCard.setValidUntil(DateUtils.fromDate(card.getDate("Date")));
                        }

                        if (card.hasField("Invalidated")) {
                            customerCard.setInvalidated(DateUtils.fromDate(card.getDate("Invalidated")));
                        }

                        // With all, the account id, owner and both descriptions are copied.
                        // Without it they stay unset on the saved card.
                        if (all) {
                            Integer accountId = null;
                            if (card.getId("AccountId") != null) {
                                accountId = idConverter.toLocalId(card.getId("AccountId"));
                            }
                            customerCard.setAccountId(accountId);
                            customerCard.setOwner(card.getString("Owner"));
                            customerCard.setDesc1(card.getString("Desc1"));
                            customerCard.setDesc2(card.getString("Desc2"));
                        }

                        customerCard.setExternalId(card.getString("ExternalId"));
                        customerCard.save(true, syncFlag, dbConnection, false);
                    }

                }

                // Same joining rule as in writeCustomer: ';' removed inside names, kind 2, nothing
                // saved when empty.
                if (customer.hasField("CarDriverNames")) {
                    RecordList driverNames = customer.getList("CarDriverNames");
                    String carDrivers = "";

                    for (int i = 0; i < driverNames.size(); i++) {

                        String carDriver = ((String) driverNames.get(i)).replace(";", "");

                        if (i > 0 && carDriver.length() > 0) {

                            carDrivers += ";";
                        }
                        carDrivers += carDriver;
                    }

                    if (carDrivers.length() > 0) {
                        CarDriverService.save(dbConnection, idConverter.toLocalId(customer.getId("CustomerId")), 2, carDrivers, true, false);
                    }
                }


                // Each description row is saved as received.
                if (customer.hasField("CustomerDescription")) {

                    RecordList desc = customer.getList("CustomerDescription");
                    for (int i = 0; i < desc.size(); i++) {
                        DataRecord d1 = (DataRecord) desc.get(i);
                        CustomerAttribute ca = new CustomerAttribute(d1);
                        ca.save(true, dbConnection, false);
                    }


                }


                /**
                 * synchronizacja powiązań
                 */
                if (option) {

                    // Mother links are compared with the stored ones. A link already stored is
                    // updated only when its parent differs, then removed from currentLinks. A new
                    // link is saved only when its old account exists locally. Stored links absent
                    // from the input are deleted by new account id.
                    if (customer.hasField("customeraccountmother")) {


                        ArrayList<AccountLink> currentLinks = AccountLink.findMothers(dbConnection,
                                Integer.valueOf(idConverter.toLocalId(customer.getId("CustomerId"))), false);

                        RecordList links = customer.getList("customeraccountmother");

                        for (int i = 0; i < links.size(); i++) {
                            DataRecord rec = (DataRecord) links.get(i);
                            AccountLink lnk = new AccountLink();

                            // The ids arrive as numbers and are turned into ints through
                            // AmountFactory.
                            lnk.setNewAccountId(AmountFactory.of(rec.getNumber("newaccountid")).toInteger().intValue());
                            lnk.setOldAccountId(AmountFactory.of(rec.getNumber("oldaccountid")).toInteger().intValue());
                            lnk.setLinkType(0);

                            boolean found = false;

                            for (AccountLink alnk : currentLinks) {

                                if (!AccountLink.sameLink(lnk, alnk)) {
                                    continue;
                                }

                                found = true;
                                if (!AccountLink.sameParent(lnk, alnk)) {
                                    lnk.update(dbConnection, false);
                                }

                                currentLinks.remove(alnk);
                                break;
                            }
                            // A failure while saving a new link is printed and not rethrown, so
                            // the rest of the sync continues.
                            try {

                                if (!found && CustomerAccount.findById(dbConnection, lnk.getOldAccountId(), false, false) != null) {
                                    lnk.save(true, dbConnection, false);
                                    logger.log(Level.INFO, "Utworzenie w bazie lokalnej powiązania z kontem matką[" +
                                            lnk.getOldAccountId() + "], dla konta o identyfikatorze [" + lnk.getNewAccountId() + "]");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        for (AccountLink alnk : currentLinks) {
                            AccountLink.deleteLink(dbConnection, alnk.getNewAccountId(), false);
                            logger.log(Level.INFO, "Usunięcię z bazy lokalnej powiązania z kontem matką, dla konta o identyfikatorze [" +
                                    alnk.getNewAccountId() + "]");
                        }

                    }


                    // Child links are only added: stored ones are neither updated nor removed, and
                    // a new link needs its new account to exist locally.
                    if (customer.hasField("customeraccountChild")) {

                        ArrayList<AccountLink> currentLinks = AccountLink.findChildren(dbConnection,
                                Integer.valueOf(idConverter.toLocalId(customer.getId("CustomerId"))), false);

                        RecordList links = customer.getList("customeraccountChild");

                        for (int i = 0; i < links.size(); i++) {
                            DataRecord rec = (DataRecord) links.get(i);
                            AccountLink lnk = new AccountLink();

                            lnk.setNewAccountId(AmountFactory.of(rec.getNumber("newaccountid")).toInteger().intValue());
                            lnk.setOldAccountId(AmountFactory.of(rec.getNumber("oldaccountid")).toInteger().intValue());
                            lnk.setLinkType(0);

                            boolean found = false;
                            for (AccountLink alnk : currentLinks) {
                                if (AccountLink.sameLink(lnk, alnk)) {
                                    found = true;
                                    break;
                                }
                            }

                            try {

                                if (!found && CustomerAccount.findById(dbConnection, lnk.getNewAccountId(), false, false) != null) {
                                    lnk.save(true, dbConnection, false);
                                    logger.log(Level.INFO, "Utworzenie w bazie lokalnej powiązania z kontem matką[" +
                                            lnk.getOldAccountId() + "], dla konta o identyfikatorze [" + lnk.getNewAccountId() + "]");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }


                    // Same comparison as in writeCustomer, but without change-log rows. The ids
                    // come from the row's numbers directly, not through idConverter.
                    String field = "customerpersontypesynch";

                    if (option && customer.hasField(field)) {

                        List<PersonTypeLink> currentLinks = PersonTypeLink.findByCustomerId(dbConnection, idConverter.toLocalId(customer.getId("CustomerId")));

                        RecordList rec = customer.getList(field);

                        for (int i = 0; i < rec.size(); i++) {

                            DataRecord ptData = (DataRecord) rec.get(i);

                            PersonTypeLink link = new PersonTypeLink();

                            link.setCustomerId(Integer.valueOf(ptData.getNumber("customerId").intValue()));

                            link.setPersonTypeId(Integer.valueOf(ptData.getNumber("persontypeid").intValue()));
                            boolean found = false;

                            for (PersonTypeLink currentLink : currentLinks) {
                                if (PersonTypeLink.sameKey(link, currentLink)) {
                                    currentLinks.remove(currentLink);
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {

                                link.insert(dbConnection);
                            }
                        }

                        for (PersonTypeLink l : currentLinks) {

                            PersonTypeLink.delete(dbConnection, l.getCustomerId(), l.getPersonTypeId());
                        }


                    }


                    field = "customerconsentsynch";


                    // A consent already stored is updated, others are inserted, and stored
                    // consents missing from the input remain.
                    if (option && customer.hasField(field)) {
                        ArrayList<ConsentLink> currentLinks = ConsentLink.findByCustomerId(dbConnection, idConverter.toLocalId(customer.getId("CustomerId")));
                        RecordList record = customer.getList(field);
                        for (int i = 0; i < record.size(); i++) {

                            DataRecord r = (DataRecord) record.get(i);
                            ConsentLink cl = new ConsentLink();

                            cl.setConsentId(Integer.valueOf(r.getNumber("consentid").intValue()));
                            cl.setCustomerId(Integer.valueOf(r.getNumber("customerId").intValue()));
                            cl.setExternalId(r.getString("ExternalId"));
                            cl.setOperationDate(r.getString("operationDateStr"));
                            cl.setVersion(r.getString("version"));
                            cl.setLastUpdate(DateUtils.fromDate(r.getDate("lastupdate")));
                            cl.setStatus(r.getInteger("status"));
                            boolean found = false;

                            for (ConsentLink lk : currentLinks) {
                                if (ConsentLink.sameConsent(lk, cl)) {
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                cl.insert(dbConnection);
                            } else {
                                cl.update(dbConnection);
                            }

                        }
                    }


                }

            } catch (DataAccessException e) {
                throw new ServiceException("Błąd w funkcji customerWrite", e);
            }

            // Commit covers the customer and every child list handled above.
            commitTransaction(dbConnection);

        } catch (CommitException e) {
            rollbackTransaction(dbConnection);
            throw new ServiceException("Błąd w funkcji TSqlDbFactoryCustomer.CustomerWrite", e);
        } catch (Throwable e) {
            e.printStackTrace();
            rollbackTransaction(dbConnection);
            throw new ServiceException("Błąd w funkcji TSqlDbFactoryCustomer.CustomerWrite" + e.getMessage(), e);
        }

        return customer;
    }


    /**
     * Active card with the given code belonging to an active customer. listOnly also requires the
     * card's account to be active. Rows come in CustomerCardId order, so the first is the lowest
     * id.
     */
    public static String buildCardByCodeQuery(boolean listOnly) {
        String query = "SELECT CustomerCardId,IsActive,CardCode,CardType,ValidFrom,ValidUntil,CustomerId,IsSuspended FROM  CustomerCard cc where CardCode=? AND cc.isactive=1  AND cc.customerid in (SELECT customerid FROM customer WHERE isactive=1) ";
        if (listOnly) {
            query += " AND cc.AccountId in (SELECT AccountId From CustomerAccount WHERE CustomerAccount.AccountId=CC.AccountId AND CustomerAccount.IsActive=1 ) ";
        }
        query += " ORDER BY CustomerCardId ";
        return query;
    }

    /**
     * Returns the first matching card row, or null when none matches. The cursor is closed on both
     * paths, and closeConnection is passed to the query call.
     */
    public static DataRecord readCustomerCardByCardId(String cardId, boolean filterActiveAccount, DbConnection dbConnection,
                                                      boolean closeConnection) throws ServiceException {
        try {
            ArrayList<SqlParameter> args = new ArrayList<>();
            args.add(DbSessionFactory.param(1, cardId));
            ResultCursor query = DbSessionFactory.query(dbConnection, buildCardByCodeQuery(filterActiveAccount), args, new CustomerCardMapper(), closeConnection);
            if (query.next()) {
                DataRecord result = query.getRecord();
                query.close();
                return result;
            }
            query.close();
            return null;
        } catch (DataAccessException dataAccessException) {
            throw new ServiceException("Błąd w funkcji customerCardReadByCardId", dataAccessException);
        }
    }


    /**
     * Returns all cards of a customer in a DataList, built through selectCustomerCardsQuery and
     * CustomerCardMapper.
     */
    public static RecordList readCustomerCards(int customerId, DbConnection dbConnection, boolean close) throws ServiceException {


        ResultCursor cursor = null;

        try {

            ArrayList<QueryArgument> filters = new ArrayList<>();
            filters.add(NamedQueryHelper.param("customerId", customerId));
            cursor = NamedQueryHelper.query(dbConnection, selectCustomerCardsQuery(), filters, new CustomerCardMapper(), false);

            DataList records = new DataList(FieldType.STRUCT);


            // The cursor is read to the end before the finally block closes anything.
            while (cursor.next()) {

                records.add(cursor.getRecord());
            }

            return records;

        } catch (DataAccessException e) {
            throw new ServiceException(e.getMessage(), e);

        } finally {

            if (close) {

                if (dbConnection != null) {
                    dbConnection.close();
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        }


    }


    /**
     * Resolves a card code to its customer. When the main query finds nothing, further queries
     * only choose which CustomerException message to throw.
     */
    public static DataRecord readCustomerByCardCode(DbConnection dbConnection, String cardId, IdConverter idConverter, boolean other, boolean filterActiveAccount, boolean closeConnection) throws CustomerException, ServiceException {
        try {
            DateSource ct = DateUtils.now();
            // ct is the current instant and ctt today's date without time. ValidUntil is compared
            // with ctt, so a card valid until today still passes all day. ValidFrom is compared
            // with the instant.
            DateSource ctt = ct.dateOnly();

            String query = " SELECT CustomerId from CustomerCard "
                    + " WHERE CustomerCard.CardCode=:dCardCode AND CustomerCard.IsActive=1 ";


            // other drops both date tests. The ValidFrom test is also dropped when
            // filterActiveAccount is false.
            query = query + (other ? " " : " AND (CustomerCard.ValidUntil IS NULL  OR (CustomerCard.ValidUntil IS NOT NULL AND ValidUntil >= :dValidUntil )) ");
            query = query + ((other || !filterActiveAccount) ? " " : " AND  (  CustomerCard.ValidFrom IS NULL   OR (CustomerCard.ValidFrom IS NOT NULL AND ValidFrom <= :dValidFrom  ))  ");
            query = query + " AND CustomerId IN (select CustomerId from Customer c where c.IsActive=1) ";
            // filterActiveAccount requires an active account and an Invalidated later than the
            // server's getdate().
            if (filterActiveAccount) {

                query = query + " AND AccountId IN (SELECT AccountId FROM CustomerAccount acc WHERE acc.IsActive = 1) ";
                query = query + " and (CustomerCard.Invalidated is null or (CustomerCard.Invalidated is not null and CustomerCard.Invalidated>getdate())) ";
            }

            ArrayList<QueryArgument> args = new ArrayList<>();
            args.add(NamedQueryHelper.param("dCardCode", cardId));
            // Arguments are added only for the placeholders present, by the same conditions as the
            // two ternaries above.
            if (!other) {
                args.add(NamedQueryHelper.param("dValidUntil", ctt));
            }
            if (!other && filterActiveAccount) {
                args.add(NamedQueryHelper.param("dValidFrom", ct));
            }


            DataRecord rec = NamedQueryHelper.readFirst(dbConnection, query, args, null, false);
            if (rec == null) {


                // The checks run in order: card valid but its account inactive, card expired, card
                // not yet valid, then not found. The first match throws, so a card that is both
                // expired and not yet valid reports expired.
                if (filterActiveAccount) {


                    query = " SELECT CustomerId from CustomerCard "
                            + " WHERE CustomerCard.CardCode=:dCardCode and CustomerCard.IsActive=1 "
                            + "        AND (CustomerCard.ValidUntil IS NULL  OR  (CustomerCard.ValidUntil IS NOT NULL AND ValidUntil >= :dValidUntil))   "
                            + "AND (CustomerCard.ValidFrom IS NULL  OR (CustomerCard.ValidFrom IS NOT NULL AND ValidFrom <= :dValidFrom ))        "
                            + "AND (CustomerCard.Invalidated is null or (CustomerCard.Invalidated is not null and CustomerCard.Invalidated>getdate()))   "
                            + "AND CustomerId IN (select CustomerId from Customer c where c.IsActive=1)   "
                            + "AND AccountId IN (SELECT AccountId FROM CustomerAccount acc WHERE acc.IsActive = 0 AND CustomerCard.AccountId = acc.AccountId)  ";

                    args = new ArrayList<>();
                    args.add(NamedQueryHelper.param("dCardCode", cardId));
                    args.add(NamedQueryHelper.param("dValidFrom", ct));
                    args.add(NamedQueryHelper.param("dValidUntil", ctt));


                    DataRecord c3 = NamedQueryHelper.readFirst(dbConnection, query, args, null, false);
                    if (c3 != null) {
                        throw new CustomerException("Nie znaleziono klienta dla kodu karty: " + cardId + " (nieaktywne konto do którego przypisana jest karta klienta). ");
                    }
                }

                // The expiry check ignores account state and ValidFrom.
                query = "SELECT CustomerId FROM CustomerCard WHERE CardCode=:dCardCode AND IsActive=1  AND CustomerCard.ValidUntil < :dValidUntil AND CustomerId in (select CustomerId from Customer c where c.IsActive=1) ";
                args = new ArrayList<>();
                args.add(NamedQueryHelper.param("dCardCode", cardId));
                // c4 is today's date, the main query's ValidUntil bound: a card valid only until
                // an earlier date has expired.
                DateSource c4 = ct.dateOnly();
                args.add(NamedQueryHelper.param("dValidUntil", c4));
                DataRecord customer = NamedQueryHelper.readFirst(dbConnection, query, args, null, false);
                if (customer != null) {
                    throw new CustomerException("Upłynął termin ważności dla karty o kodzie: " + cardId);
                }


                // The not-yet-valid check runs only with filterActiveAccount, the only case where
                // the main query tests ValidFrom.
                if (filterActiveAccount) {

                    args = new ArrayList<>();
                    query = "SELECT CustomerId from CustomerCard WHERE CardCode=:dCardCode AND IsActive=1  AND (CustomerCard.ValidFrom IS NULL OR (CustomerCard.ValidFrom IS NOT NULL AND ValidFrom > :dValidFrom )) AND CustomerId IN (select CustomerId FROM Customer c WHERE c.IsActive=1)";
                    args.add(NamedQueryHelper.param("dCardCode", cardId));
                    args.add(NamedQueryHelper.param("dValidFrom", ct));
                    customer = NamedQueryHelper.readFirst(dbConnection, query, args, null, false);
                    if (customer != null) {
                        throw new CustomerException("Karta " + cardId + " jest jeszcze nieaktywna. ");
                    }
                }


                throw new CustomerException("Nie znaleziono klienta dla kodu karty: " + cardId);
            }


            // The customer is read with detail equal to filterActiveAccount, so the account-joined
            // row comes back when accounts are filtered.
            return readCustomerById(idConverter.toObjectId(DataUtils.toInt(rec.getValue("CustomerId"))), dbConnection, idConverter, filterActiveAccount, false);
        } catch (CustomerException customerException) {
            // CustomerException is rethrown as a new one carrying only its message. Every other
            // error becomes a ServiceException.
            throw new CustomerException(customerException.getMessage());
        } catch (Throwable throwable) {
            throw new ServiceException(throwable.getMessage(), throwable);
        } finally {
            if (closeConnection) {
                dbConnection.close();
            }
        }
    }


    /**
     * Returns whether the first matching card has IsSuspended 1, and throws when no card matches.
     * ValidFrom is tested only with filterActiveAccount, and Invalidated is compared with the
     * passed instant rather than getdate().
     */
    public static boolean isCustomerCardSuspended(DbConnection dbConnection, String customerCardCode, IdConverter idConverter, boolean filterActiveAccount, boolean closeConnection) throws ServiceException {
        try {
            StringBuilder query = new StringBuilder();
            query.append(" SELECT CustomerCard.IsSuspended FROM CustomerCard  ");
            query.append(" WHERE CustomerId IN (select CustomerId FROM Customer c WHERE c.IsActive=1)  ");
            query.append(" AND CustomerCard.CardCode=:dCardCode AND CustomerCard.IsActive=1 ");
            query.append(" AND (CustomerCard.ValidUntil IS NULL OR (CustomerCard.ValidUntil IS NOT NULL AND :validUntil <= CustomerCard.ValidUntil  )) ");
            if (filterActiveAccount) {
                query.append(" AND AccountId IN (SELECT AccountId FROM CustomerAccount acc WHERE acc.IsActive=1) ");
                query.append(" AND (CustomerCard.ValidFrom IS NULL OR (CustomerCard.ValidFrom IS NOT NULL AND CustomerCard.ValidFrom <= :validFrom )) ");
                query.append(" AND (CustomerCard.Invalidated IS NULL OR  (CustomerCard.Invalidated IS NOT NULL AND CustomerCard.Invalidated > :Invalidated )) ");
            }
            DateSource ct = DateUtils.now();


            ArrayList<QueryArgument> args = new ArrayList<>();
            args.add(NamedQueryHelper.param("dCardCode", customerCardCode));
            // validUntil is today's date, so a card ending today still matches, as in
            // readCustomerByCardCode.
            args.add(NamedQueryHelper.param("validUntil", ct.dateOnly()));
            if (filterActiveAccount) {
                args.add(NamedQueryHelper.param("validFrom", ct));
                args.add(NamedQueryHelper.param("Invalidated", ct));
            }
            DataRecord r = NamedQueryHelper.readFirst(dbConnection, query.toString(), args, null, false);
            if (r == null) {
                throw new ServiceException("Nie znaleziono klienta dla kodu karty: " + customerCardCode);
            }


            if (r.getInteger("IsSuspended").intValue() == 1) {
                return true;
            }

            return false;
        } catch (Throwable throwable) {
            throw new ServiceException(throwable.getMessage(), throwable);
        } finally {
            if (closeConnection) {
                dbConnection.close();
            }
        }
    }

    /**
     * Returns the Invalidated date of a card code when it is already past, otherwise null, and
     * throws when no card matches.
     */
    public static DateSource readCardInvalidatedDate(DbConnection dbConnection, String cardNumber, IdConverter idConverter, boolean withAccount, boolean closeConnection) throws ServiceException {
        try {
            StringBuilder query = new StringBuilder();
            query.append("  SELECT CustomerCard.Invalidated FROM CustomerCard   ");
            query.append("  WHERE CustomerCard.CustomerId IN (SELECT CustomerId FROM Customer c WHERE c.IsActive=1) ");
            query.append("  AND CustomerCard.CardCode=:dCardCode AND CustomerCard.IsActive=1 ");


            if (withAccount) {
                query.append(" AND CustomerCard.AccountId IN (SELECT AccountId FROM CustomerAccount acc WHERE acc.IsActive=1) ");
                query.append(" AND (CustomerCard.ValidFrom IS NULL OR (CustomerCard.ValidFrom IS NOT NULL AND CustomerCard.ValidFrom <= :validFrom )) ");
                query.append(" AND (CustomerCard.ValidUntil IS NULL OR (CustomerCard.ValidUntil IS NOT NULL AND  :validUntil <= CustomerCard.ValidUntil  )) ");
                // Only the withAccount variant is ordered, by Invalidated descending.
                query.append(" ORDER BY CustomerCard.Invalidated DESC ");
            }

            ArrayList<QueryArgument> args = new ArrayList<>();
            args.add(NamedQueryHelper.param("dCardCode", cardNumber));
            if (withAccount) {
                DateSource ct = DateUtils.now();
                args.add(NamedQueryHelper.param("validFrom", ct));
                args.add(NamedQueryHelper.param("validUntil", ct.dateOnly()));
            }


            DateSource invalidated = null;
            boolean found = false;

            ResultCursor q = NamedQueryHelper.query(dbConnection, query.toString(), args, null, false);

            // A row with null Invalidated resets the result to null and ends the scan. Otherwise
            // each row whose date is before now overwrites the result, so the last past date seen
            // wins. Example: with descending rows 2030, 2020 and 2019, the result is 2019.
            while (q.next()) {
                DataRecord r = q.getRecord();
                found = true;
                if (r.getValue("Invalidated") == null) {
                    invalidated = null;
                    break;
                }
                DateSource inv = DateUtils.fromDate(r.getDate("Invalidated"));

                if (inv.compareTo(DateUtils.now()) < 0) {
                    invalidated = inv;
                }
            }
            q.close();

            // found separates no card at all, which throws, from a card that is not invalidated,
            // which returns null.
            if (!found) {
                throw new ServiceException("Nie znaleziono klienta dla kodu karty: " + cardNumber);
            }

            return invalidated;
        } catch (Throwable throwable) {
            throw new ServiceException(throwable.getMessage(), throwable);
        } finally {
            if (closeConnection) {
                dbConnection.close();
            }
        }
    }

    /**
     * Returns the account of the first card with that code passing every validity filter: active
     * card, customer and account, ValidFrom, ValidUntil and Invalidated. It throws when none
     * matches.
     */
    public static ObjectId readCardAccountId(DbConnection dbConnection, String cardNumber, IdConverter idConverter, boolean closeConnection) throws ServiceException {
        try {
            StringBuilder query = new StringBuilder();
            query.append(" SELECT CustomerCard.AccountId FROM CustomerCard   ");
            query.append(" WHERE CustomerCard.CustomerId IN (SELECT CustomerId FROM Customer c WHERE c.IsActive=1) ");
            query.append(" AND CustomerCard.CardCode=:dCardCode AND CustomerCard.IsActive=1 ");
            query.append(" AND AccountId IN (SELECT AccountId FROM CustomerAccount acc WHERE acc.IsActive=1) ");
            query.append(" AND (CustomerCard.ValidFrom   IS NULL OR  (CustomerCard.ValidFrom IS NOT NULL AND CustomerCard.ValidFrom <= :validFrom )) ");
            query.append(" AND (CustomerCard.ValidUntil  IS NULL OR  (CustomerCard.ValidUntil IS NOT NULL AND :validUntil <= CustomerCard.ValidUntil )) ");
            query.append(" AND (CustomerCard.Invalidated IS NULL OR  (CustomerCard.Invalidated IS NOT NULL AND CustomerCard.Invalidated > :Invalidated )) ");

            ArrayList<QueryArgument> args = new ArrayList<>();
            args.add(NamedQueryHelper.param("dCardCode", cardNumber));
            DateSource ct = DateUtils.now();
            args.add(NamedQueryHelper.param("validFrom", ct));
            args.add(NamedQueryHelper.param("validUntil", ct.dateOnly()));
            args.add(NamedQueryHelper.param("Invalidated", ct));


            DataRecord r = NamedQueryHelper.readFirst(dbConnection, query.toString(), args, null, false);
            if (r == null) {
                throw new ServiceException("Nie znaleziono klienta dla kodu karty: " + cardNumber);
            }


            return idConverter.toObjectId(r.getInteger("AccountId").intValue());
        } catch (Throwable throwable) {
            throw new ServiceException(throwable.getMessage(), throwable);
        } finally {
            if (closeConnection) {
                dbConnection.close();
            }
        }
    }


    /**
     * Returns the old account linked by a LinkType 0 link to the given active new account, or null
     * when there is none.
     */
    public static ObjectId readOldAccountIdForAccount(DbConnection dbConnection, ObjectId newAccountId, IdConverter idConverter, boolean closeConnection) throws ServiceException {
        try {
            StringBuilder query = new StringBuilder();
            query.append(" SELECT AccountToAccount.OldAccountId from AccountToAccount ");
            query.append(" JOIN CustomerAccount  ON CustomerAccount.AccountId = AccountToAccount.NewAccountId ");
            query.append(" JOIN Customer  ON Customer.CustomerId = CustomerAccount.CustomerId ");
            query.append(" WHERE AccountToAccount.LinkType = 0 ");
            query.append(" AND AccountToAccount.NewAccountId = :dAccountId ");
            query.append(" AND CustomerAccount.IsActive = 1  AND CustomerAccount.IsActive = 1 ");

            ArrayList<QueryArgument> args = new ArrayList<>();
            args.add(NamedQueryHelper.param("dAccountId", idConverter.toLocalId(newAccountId)));

            DataRecord r = NamedQueryHelper.readFirst(dbConnection, query.toString(), args, null, false);
            ObjectId oldAccountId = null;
            if (r == null) {
                // No link is not an error here, unlike the card lookups, which throw.
                return null;
            }
            oldAccountId = idConverter.toObjectId(r.getNumber("oldaccountid").intValue());
            return oldAccountId;
        } catch (Throwable throwable) {
            throw new ServiceException(throwable.getMessage(), throwable);
        } finally {
            if (closeConnection) {
                dbConnection.close();
            }
        }
    }

    /**
     * Returns CardType of the first matching card, with the same filters as
     * isCustomerCardSuspended. It throws when none matches.
     */
    public static Integer readCardType(DbConnection dbConnection, String cardNumber, IdConverter idConverter, boolean withAccount, boolean closeConnection) throws ServiceException {
        try {
            StringBuilder query = new StringBuilder();
            query.append(" SELECT CustomerCard.CardType FROM CustomerCard   ");
            query.append(" WHERE CustomerCard.CustomerId IN (SELECT CustomerId FROM Customer c WHERE c.IsActive=1) ");
            query.append(" AND CustomerCard.CardCode=:dCardCode AND CustomerCard.IsActive=1 ");
            query.append(" AND (CustomerCard.ValidUntil IS NULL OR (CustomerCard.ValidUntil IS NOT NULL AND  :validUntil <= CustomerCard.ValidUntil  )) ");
            if (withAccount) {
                query.append(" AND (CustomerCard.ValidFrom IS NULL OR (CustomerCard.ValidFrom IS NOT NULL AND CustomerCard.ValidFrom <= :validFrom )) ");
                query.append(" AND AccountId IN (SELECT AccountId FROM CustomerAccount acc WHERE acc.IsActive=1) ");
                query.append(" AND (CustomerCard.Invalidated IS NULL OR  (CustomerCard.Invalidated IS NOT NULL AND CustomerCard.Invalidated > :Invalidated )) ");
            }

            ArrayList<QueryArgument> args = new ArrayList<>();
            args.add(NamedQueryHelper.param("dCardCode", cardNumber));
            DateSource ct = DateUtils.now();
            args.add(NamedQueryHelper.param("validUntil", ct.dateOnly()));
            if (withAccount) {

                args.add(NamedQueryHelper.param("validFrom", ct));
                args.add(NamedQueryHelper.param("Invalidated", ct));
            }


            DataRecord r = NamedQueryHelper.readFirst(dbConnection, query.toString(), args, null, false);
            if (r == null) {
                throw new ServiceException("Nie znaleziono klienta dla kodu karty: " + cardNumber);
            }
            return r.getInteger("CardType");
        } catch (Throwable throwable) {
            throw new ServiceException(throwable.getMessage(), throwable);
        } finally {
            if (closeConnection) {
                dbConnection.close();
            }
        }
    }

    /**
     * Collects the distinct customers having a plate with exactly this NumberOrg, in CustomerId
     * order, and reads each through readCustomerById without detail.
     */
    public static DataRecord[] readCustomersByLicensePlate(DbConnection dbConnection, String licensePlate, IdConverter idConverter, boolean closeConnection) throws ServiceException {
        ResultCursor q = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append(" SELECT LicensePlate.CustomerId FROM LicensePlate ");
            query.append(" JOIN customer ON LicensePlate.CustomerId = Customer.CustomerId ");
            query.append(" WHERE NumberOrg= :dNumberOrg order by LicensePlate.CustomerId ");

            ArrayList<QueryArgument> args = new ArrayList<>();
            args.add(NamedQueryHelper.param("dNumberOrg", licensePlate));

            q = NamedQueryHelper.query(dbConnection, query.toString(), args, null, false);
            ArrayList<Integer> customersIds = new ArrayList<>();
            while (q.next()) {

                DataRecord rec = q.getRecord();

                Integer custId = DataUtils.toInt(rec.getValue("CustomerId"));
                // A customer with several matching plates is listed once.
                if (!customersIds.contains(custId)) {
                    customersIds.add(custId);
                }
            }

            // The limit is checked after the whole cursor has been read. Exactly 1000 customers
            // pass, 1001 throw.
            if (customersIds.size() > 1000) {
                throw new ServiceException("Znaleziono więcej niż 1000 pasujących kontrahentów");
            }

            DataRecord[] customers = new DataRecord[customersIds.size()];
            for (int i = 0; i < customersIds.size(); i++) {
                ObjectId id = idConverter.toObjectId(customersIds.get(i).intValue());
                // closeConnection false keeps the connection open for the rest of the loop and for
                // the finally block.
                customers[i] = readCustomerById(id, dbConnection, idConverter, false, false);
            }
            return customers;

        } catch (Throwable throwable) {
            throw new ServiceException(throwable.getMessage(), throwable);
        } finally {
            if (q != null) {
                q.close();
            }
            if (closeConnection) {
                dbConnection.close();
            }
        }


    }

    /**
     * Same pattern as readCustomersByLicensePlate for an exact Nip match. Inactive customers are
     * included.
     */
    public static DataRecord[] readCustomersByNip(DbConnection dbConnection, String nip, IdConverter idConverter, boolean closeConnection) throws ServiceException {
        ResultCursor q = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append(" SELECT CustomerId FROM Customer ");
            query.append(" WHERE Nip= :dNip");

            ArrayList<QueryArgument> args = new ArrayList<>();
            args.add(NamedQueryHelper.param("dNip", nip));

            q = NamedQueryHelper.query(dbConnection, query.toString(), args, null, false);
            ArrayList<Integer> customersIds = new ArrayList<>();
            while (q.next()) {

                DataRecord rec = q.getRecord();

                Integer custId = DataUtils.toInt(rec.getValue("CustomerId"));
                if (!customersIds.contains(custId)) {
                    customersIds.add(custId);
                }
            }

            if (customersIds.size() > 1000) {
                throw new ServiceException("Znaleziono więcej niż 1000 pasujących kontrahentów");
            }

            DataRecord[] customers = new DataRecord[customersIds.size()];
            for (int i = 0; i < customersIds.size(); i++) {
                ObjectId id = idConverter.toObjectId(customersIds.get(i).intValue());
                customers[i] = readCustomerById(id, dbConnection, idConverter, false, false);
            }
            return customers;

        } catch (Throwable throwable) {
            throw new ServiceException(throwable.getMessage(), throwable);
        } finally {
            if (q != null) {
                q.close();
            }
            if (closeConnection) {
                dbConnection.close();
            }
        }


    }

    /**
     * Same pattern for customers whose name, town, postal code, street and house all match
     * exactly.
     */
    public static DataRecord[] readCustomersByNameAndAddress(
            DbConnection dbConnection,
            String name,
            String town,
            String street,
            String house,
            String zipCode,
            IdConverter idConverter,
            boolean closeConnection
    ) throws ServiceException {
        ResultCursor q = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append(" SELECT CustomerId FROM Customer ");
            query.append(" WHERE Name = :dName AND Town = :dTown AND PostalCode = :dPostalCode AND Street = :dStreet AND House = :dHouse");

            ArrayList<QueryArgument> args = new ArrayList<>();

            args.add(NamedQueryHelper.param("dTown", town));
            args.add(NamedQueryHelper.param("dPostalCode", zipCode));
            args.add(NamedQueryHelper.param("dStreet", street));
            args.add(NamedQueryHelper.param("dHouse", house));
            args.add(NamedQueryHelper.param("dName", name));

            q = NamedQueryHelper.query(dbConnection, query.toString(), args, null, false);
            ArrayList<Integer> customersIds = new ArrayList<>();
            while (q.next()) {

                DataRecord rec = q.getRecord();

                Integer custId = DataUtils.toInt(rec.getValue("CustomerId"));
                if (!customersIds.contains(custId)) {
                    customersIds.add(custId);
                }
            }

            if (customersIds.size() > 1000) {
                throw new ServiceException("Znaleziono więcej niż 1000 pasujących kontrahentów");
            }

            DataRecord[] customers = new DataRecord[customersIds.size()];
            for (int i = 0; i < customersIds.size(); i++) {
                ObjectId id = idConverter.toObjectId(customersIds.get(i).intValue());
                customers[i] = readCustomerById(id, dbConnection, idConverter, false, false);
            }
            return customers;

        } catch (Throwable throwable) {
            throw new ServiceException(throwable.getMessage(), throwable);
        } finally {
            if (q != null) {
                q.close();
            }
            if (closeConnection) {
                dbConnection.close();
            }
        }


    }


    /**
     * Returns active customers whose type 1 descriptions, joined together, contain the given text
     * regardless of case.
     */
    public static DataRecord[] readCustomersByDescription(DbConnection dbConnection, String description, IdConverter idConverter, boolean closeConnection) throws ServiceException {


        try {
            ArrayList<Integer> customerIds = new ArrayList<Integer>();

            // Only DescType 1 lines of active customers take part, ordered so that one customer's
            // lines are adjacent and in Ordinal order.
            String query = "select CustomerId, Description from CustomerDescription where CustomerId in (select CustomerId from Customer c where c.IsActive=1) and DescType = :dDescType order by CustomerId, Ordinal";

            ArrayList<QueryArgument> filters = new ArrayList<>();

            filters.add(NamedQueryHelper.param("dDescType", 1));

            ResultCursor q = NamedQueryHelper.query(dbConnection, query, filters, null, false);


            Integer currentCustomerId = null;
            String desc = "";
            // descriptions of one customer are concatenated before matching
            while (q.next()) {
                DataRecord r = q.getRecord();
                Integer custId = DataUtils.toInt(r.getValue("CustomerId"));
                String d = r.getString("Description");

                if (currentCustomerId == null) {
                    currentCustomerId = custId;
                }

                // Lines are trimmed and joined without spaces. Example: 'ABC ' and ' DEF' become
                // 'ABCDEF', so the search 'cde' matches and 'abc def' does not.
                if (!currentCustomerId.equals(custId)) {
                    if (desc.length() > 0) {

                        if (desc.toLowerCase().contains(description.toLowerCase())) {
                            customerIds.add(currentCustomerId);
                        }
                    }
                    desc = "";
                    currentCustomerId = custId;
                }

                if (d != null) {
                    desc += d.trim();
                }

            }
            q.close();

            // The last customer has no following id change, so it is tested after the loop.
            if (currentCustomerId != null && desc.length() > 0
                    && desc.toLowerCase().contains(description.toLowerCase())) {
                customerIds.add(currentCustomerId);
            }

            if (customerIds.size() > 1000) {
                throw new ServiceException("Znaleziono więcej niż 1000 pasujących kontrahentów");
            }

            // The 1000 limit, as in the other lookups, applies to the matching customers, not to
            // the description rows.
            DataRecord[] customers = new DataRecord[customerIds.size()];
            for (int i = 0; i < customerIds.size(); i++) {
                ObjectId id = idConverter.toObjectId(customerIds.get(i).intValue());
                customers[i] = readCustomerById(id, dbConnection, idConverter, false, false);
            }
            return customers;


        } catch (Throwable throwable) {
            throw new ServiceException(throwable.getMessage(), throwable);
        } finally {
            if (closeConnection) {
                dbConnection.close();
            }
        }
    }


    /**
     * Finds the single customer whose DescType 10 description equals the fleet id. Zero matches or
     * more than one throw.
     */
    public static DataRecord readCustomerByFleetId(DbConnection dbConnection, IdConverter idConverter, String fleetId, boolean closeConnection) throws ServiceException {

        try {
            StringBuilder query = new StringBuilder();
            query.append(" SELECT Customer.CustomerId FROM Customer  ");
            query.append(" JOIN CustomerDescription ON (Customer.CustomerId = CustomerDescription.CustomerId AND CustomerDescription.DescType = :dDescType)  ");
            query.append(" WHERE CustomerDescription.Description = :dDescription ");


            ArrayList<QueryArgument> args = new ArrayList<QueryArgument>();
            args.add(NamedQueryHelper.param("dDescType", 10));
            args.add(NamedQueryHelper.param("dDescription", fleetId));

            ResultCursor q = NamedQueryHelper.query(dbConnection, query.toString(), args, null, false);
            ArrayList<Integer> customerIds = new ArrayList<Integer>();

            while (q.next()) {
                DataRecord r = q.getRecord();
                Integer id = DataUtils.toInt(r.getValue("CustomerId"));
                customerIds.add(Integer.valueOf(id));
            }
            q.close();

            // Ids are not deduplicated here, so one customer with two equal DescType 10 lines also
            // counts as more than one.
            if (customerIds.size() == 0) {
                throw new ServiceException("Nie znaleziono kontrahenta o identyfikatorze flotowym: " + fleetId);
            }

            if (customerIds.size() > 1) {
                throw new ServiceException("Znaleziono więcej niż 1 pasującego kontrahenta o identyfikatorze flotowym: " + fleetId);
            }

            DataRecord customer = readCustomerById(idConverter.toObjectId(((Integer) customerIds.get(0)).intValue()), dbConnection, idConverter, false, false);
            return customer;
        } catch (Throwable throwable) {
            throw new ServiceException(throwable.getMessage(), throwable);
        } finally {
            if (closeConnection) {
                dbConnection.close();
            }
        }
    }


    /**
     * Incremental sync read. The same filter list is passed to every child query and to the main
     * one, the children are registered on the sync set, and the main cursor is returned.
     */
    public static ResultCursor selectCustomersChangedSince(DbConnection dbConnection, boolean all,
                                                           boolean option, boolean withAccountSync, boolean activeCardsOnly,
                                                           DateSource date, IdConverter idConverter) throws ServiceException {
        try {
            ArrayList<QueryArgument> filters = new ArrayList<>();
            // All placeholders get the same date. dLastUpdate2 and dLastUpdate3 are added only
            // with option, the only case in which the card, account, link and consent builders
            // emit them.
            filters.add(NamedQueryHelper.param("dLastUpdate", date.toDate()));
            if (option) {
                filters.add(NamedQueryHelper.param("dLastUpdate2", date.toDate()));
                filters.add(NamedQueryHelper.param("dLastUpdate3", date.toDate()));
            }

            String fields[] = new String[]{"CustomerId"};

            CustomerSyncSet syncSet = new CustomerSyncSet(dbConnection, idConverter, option, withAccountSync);
            syncSet.setKeyColumns(fields);
            syncSet.addTable("CustomerCard",
                    NamedQueryHelper.query(dbConnection, buildCustomerCardIdQuery(option, activeCardsOnly), filters, null, false));
            syncSet.addTable("CustomerDescription",
                    NamedQueryHelper.query(dbConnection, buildCustomerDescriptionQuery(true), filters, null, false));
            // option adds plates, and option with withAccountSync adds the account, link,
            // person-type and consent tables.
            if (option) {
                syncSet.addTable("LicensePlateTable",
                        NamedQueryHelper.query(dbConnection, buildLicensePlateQuery(true), filters, null, false));
                if (withAccountSync) {

                    syncSet.addTable("CustomerAccountSynch",
                            NamedQueryHelper.query(dbConnection, buildCustomerAccountQuery(true), filters, null, false));
                    syncSet.addTable("CustomerAccountMother",
                            NamedQueryHelper.query(dbConnection, buildAccountMotherQuery(true), filters, null, false));
                    syncSet.addTable("CustomerAccountChild",
                            NamedQueryHelper.query(dbConnection, buildAccountChildQuery(true), filters, null, false));
                    syncSet.addTable("CustomerPersonTypeSynch",
                            NamedQueryHelper.query(dbConnection, buildCustomerPersonTypeQuery(true), filters, null, false));
                    syncSet.addTable("CustomerConsentSynch",
                            NamedQueryHelper.query(dbConnection, buildConsentStatusQuery(true), filters, null, false));

                }
            }

            // The main query uses the three-date test only with option, matching the card query's
            // choice.
            String query = buildChangedCustomersQuery(option);
            ResultCursor cursor = NamedQueryHelper.query(dbConnection, query, filters, syncSet, true);
            return cursor;
        } catch (Throwable throwable) {
            // On failure the connection is closed here. On success the query has closed it after
            // reading the rows.
            dbConnection.close();
            throw new ServiceException(throwable.getMessage(), throwable);
        }
    }

    /**
     * Counts customers changed since the date. all counts the same set as
     * buildChangedCustomersQuery(true), through an IN subquery, so a customer with several changed
     * accounts counts once.
     */
    public static int countCustomersSince(DbConnection dbConnection, DateSource date, boolean all) throws ServiceException {
        String DB = dbConnection.getDatabaseName();
        try {

            ArrayList<QueryArgument> args = new ArrayList<>();
            args.add(NamedQueryHelper.param("dLastUpdate", date.toDate()));

            StringBuilder sql = new StringBuilder("SELECT Count(*) as Ile From Customer Where LastUpdate>:dLastUpdate");

            if (all) {
                sql = new StringBuilder();
                sql.append("  SELECT Count(*) as Ile From Customer  ");
                sql.append("  WHERE Customer.CustomerId in(  ");
                sql.append("  SELECT Customer.CustomerId FROM Customer  ");
                sql.append("  LEFT JOIN CustomerAccount ON CustomerAccount.CustomerId = Customer.CustomerId ");
                sql.append("  WHERE Customer.LastUpdate > :dLastUpdate OR CustomerAccount.LastUpdate > :dLastUpdate2 OR CustomerAccount.LastUpdateBalance > :dLastUpdate3  ");
                sql.append("   )  ");
                args.add(NamedQueryHelper.param("dLastUpdate2", date.toDate()));
                args.add(NamedQueryHelper.param("dLastUpdate3", date.toDate()));
            }

            // fieldMapper exposes the Ile column as Count, which is read back as an Integer.
            DataRecord record = NamedQueryHelper.readRecord(dbConnection, sql.toString(), args, DbSessionFactory.fieldMapper("Count", "Ile"), "", true);
            return record.getInteger("Count");
        } catch (DataAccessException e) {
            // Both catches throw a new message naming the database, without attaching the caught
            // exception.
            throw new ServiceException("[TSqlDbFactoryCustomer:customerCountSinceLastUpdate]" + DB + "Wystąpił błąd przy odczycie ilości klientów bazie");
        } catch (ServiceException e) {
            throw new ServiceException("[TSqlDbFactoryCustomer:customerCountSinceLastUpdate]" + DB + "Wystąpił błąd przy odczycie ilości klientów bazie");
        }
    }

    /**
     * Returns the ExternalId of a customer, or an empty string when no row matches.
     */
    public static String readExternalId(ObjectId customerId, DbConnection dbConnection, IdConverter idConverter, boolean closeConnection) throws ServiceException {
        ArrayList<SqlParameter> args = DbSessionFactory.idParams(customerId, idConverter);
        DataRecord record = DbSessionFactory.readFirst(dbConnection, selectExternalIdQuery(), args, new ExternalIdMapper(), closeConnection);
        if (record == null) {
            return "";
        }
        return record.getString("ExternalId");
    }


    /**
     * Copies the editable customer fields from data into the record, truncated to column widths,
     * with fixed defaults for absent fields. consentDeclaration blanks the personal fields.
     */
    private static void fillCustomerFields(CustomerRecord customerToBeFilled, DataRecord data,
                                           boolean discountQueryHasLoyaltyPoints, boolean discountQueryHasDiscountRate,
                                           boolean consentDeclaration, DbConnection dbConnection) throws DataAccessException {
        try {

            // A missing or null IsDeleted means active.
            if (data.hasField("IsDeleted") && data.getValue("IsDeleted") != null) {
                customerToBeFilled.setActive(Integer.valueOf(data.getBoolean("IsDeleted").booleanValue() ? 0 : 1));
            } else {
                customerToBeFilled.setActive(Integer.valueOf(1));
            }

            // consentDeclaration blanks name, address parts, phone, email and abbreviation, while
            // bank name, bank account and NIP are still copied. Limits: name 255, city 120, zip
            // 20, street 120.
            customerToBeFilled.setName(consentDeclaration ? "" : TextUtils.truncate(data.getString("Name"), 255));
            customerToBeFilled.setCity(consentDeclaration ? "" : TextUtils.truncate(data.getString("City"), 120));
            customerToBeFilled.setZipCode(consentDeclaration ? "" : TextUtils.truncate(data.getString("ZIPCode"), 20));
            customerToBeFilled.setStreet(consentDeclaration ? "" : TextUtils.truncate(data.getString("Street"), 120));

            if (data.hasField("House")) {
                customerToBeFilled.setHouse(consentDeclaration ? "" : TextUtils.truncate(data.getString("House"), 120));
            } else {
                customerToBeFilled.setHouse("");
            }

            if (data.hasField("Apartment")) {
                customerToBeFilled.setApartment(consentDeclaration ? "" : TextUtils.truncate(data.getString("Apartment"), 120));
            } else {
                customerToBeFilled.setApartment("");
            }

            customerToBeFilled.setBankName(TextUtils.truncate(data.getString("BankName"), 255));
            // The optional address parts and phone are reset first, so a field absent from data
            // clears the stored value.
            customerToBeFilled.setPoczta("");
            customerToBeFilled.setPowiat("");
            customerToBeFilled.setWojewodztwo("");
            customerToBeFilled.setGmina("");
            customerToBeFilled.setPhone("");

            if (data.hasField("Poczta")) {
                customerToBeFilled.setPoczta(consentDeclaration ? "" : TextUtils.truncate(data.getString("Poczta"), 255));
            }
            if (data.hasField("Powiat")) {
                customerToBeFilled.setPowiat(consentDeclaration ? "" : TextUtils.truncate(data.getString("Powiat"), 255));
            }
            if (data.hasField("Wojewodztwo")) {
                customerToBeFilled.setWojewodztwo(consentDeclaration ? "" : TextUtils.truncate(data.getString("Wojewodztwo"), 255));
            }
            if (data.hasField("Gmina")) {
                customerToBeFilled.setGmina(consentDeclaration ? "" : TextUtils.truncate(data.getString("Gmina"), 255));
            }
            customerToBeFilled.setPhone(consentDeclaration ? "" : TextUtils.truncate(data.getString("PhoneNumber"), 20));
            customerToBeFilled.setBankAccount(TextUtils.truncate(data.getString("BankAccount"), 40));
            customerToBeFilled.setNip(TextUtils.truncate(data.getString("NIP"), 20));

            if (consentDeclaration || !data.hasField("Email") || data.getValue("Email") == null) {
                customerToBeFilled.setEmail("");
            } else {
                customerToBeFilled.setEmail(TextUtils.truncate(data.getString("Email"), 120));
            }

            // An absent or null DiscountLevel stores null.
            if (data.hasField("DiscountLevel") && data.getInteger("DiscountLevel") != null) {
                customerToBeFilled.setDiscountLevel(data.getInteger("DiscountLevel"));
            } else {
                customerToBeFilled.setDiscountLevel((Integer) null);
            }

            if (discountQueryHasLoyaltyPoints) {
                customerToBeFilled.setLoyaltyPoints(AmountFactory.of(data.getNumber("LoyaltyPoints")));
            }

            if (discountQueryHasDiscountRate) {
                customerToBeFilled.setDiscountRate(AmountFactory.of(data.getNumber("DiscountRate")));
            }

            // Absent role flags default to retail 1 and customer 1, and to 0 for manufacturer,
            // supplier, shop and central store. These keys are lower-camel, unlike IsManufacturer
            // and the like read by buildCustomerDto.
            if(data.hasField("isRetailCustomer")) {
                customerToBeFilled.setRetail(data.getBoolean("isRetailCustomer")?1:0);
            }else {
                customerToBeFilled.setRetail(1);
            }

            if(data.hasField("isCustomer")) {
                customerToBeFilled.setCustomer(data.getBoolean("isCustomer")?1:0);
            }else {
                customerToBeFilled.setCustomer(1);
            }
            if(data.hasField("isManufacturer")) {
                customerToBeFilled.setManufacturer(data.getBoolean("isManufacturer")?1:0);
            }else {
                customerToBeFilled.setManufacturer(0);
            }
            if(data.hasField("isSupplier")) {
                customerToBeFilled.setSupplier(data.getBoolean("isSupplier")?1:0);
            }else {
                customerToBeFilled.setSupplier(0);
            }
            if(data.hasField("isShop")) {
                customerToBeFilled.setShop(data.getBoolean("isShop")?1:0);
            }else {
                customerToBeFilled.setShop(0);
            }

            if(data.hasField("isCentralStore")) {
                customerToBeFilled.setCentralStore(data.getBoolean("isCentralStore")?1:0);
            }else {
                customerToBeFilled.setCentralStore(0);
            }

            if (consentDeclaration || !data.hasField("AbbrevName") || data.getString("AbbrevName") == null) {
                customerToBeFilled.setAbbrevName("");

            } else {

                customerToBeFilled.setAbbrevName(TextUtils.truncate(data.getString("AbbrevName"), 40));
            }


            // Defaults when absent: payment form null, price level 1, payment term 0, shop number
            // 0.
            if (data.hasField("DefaultPaymentForm") && data.getInteger("DefaultPaymentForm") != null) {
                customerToBeFilled.setDefaultPaymentForm(data.getInteger("DefaultPaymentForm"));
            } else {
                customerToBeFilled.setDefaultPaymentForm((Integer) null);
            }


            if (data.hasField("DefaultPriceLevel") && data.getInteger("DefaultPriceLevel") != null) {
                customerToBeFilled.setDefaultPriceLevel(data.getInteger("DefaultPriceLevel"));
            } else {
                customerToBeFilled.setDefaultPriceLevel(Integer.valueOf(1));
            }

            if (data.hasField("DefaultPaymentTerm") && data.getInteger("DefaultPaymentTerm") != null) {
                customerToBeFilled.setDefaultPaymentTerm(data.getInteger("DefaultPaymentTerm"));
            } else {
                customerToBeFilled.setDefaultPaymentTerm(Integer.valueOf(0));
            }
            if (data.hasField("ShopNumber") && data.getInteger("ShopNumber") != null) {
                customerToBeFilled.setShopNumber(data.getInteger("ShopNumber"));
            } else {
                customerToBeFilled.setShopNumber(Integer.valueOf(0));
            }
            // Country is cleared first. KontrKrajId is looked up by external id and wins over
            // CountryId. A new CountryId leaves it null. The CountryId path converts through the
            // shared idMapper.
            customerToBeFilled.setCountryId(null);
            if (data.hasField("KontrKrajId") && data.getInteger("KontrKrajId") != null) {
                Country rec = Country.findByExternalId(dbConnection,
                        Integer.toString(data.getInteger("KontrKrajId").intValue()), false);
                if (rec != null) {
                    customerToBeFilled.setCountryId(rec.getCountryId());
                } else {
                    customerToBeFilled.setCountryId(null);
                }

            } else if (data.hasField("CountryId") && data.getId("CountryId") != null) {

                ObjectId coutnryId = data.getId("CountryId");
                if (!coutnryId.isNew()) {
                    customerToBeFilled.setCountryId(Integer.valueOf(idMapper.toLocalId(coutnryId)));
                }
            }

            // Transfer names are stored as given, or null when absent.
            String field1 = "NameOnTransfer1";
            if (data.hasField(field1) && data.getString(field1) != null) {
                customerToBeFilled.setNameOnTransfer1(data.getString(field1));
            } else {
                customerToBeFilled.setNameOnTransfer1(null);
            }

            String field2 = "NameOnTransfer2";
            if (data.hasField(field2) && data.getString(field2) != null) {
                customerToBeFilled.setNameOnTransfer2(data.getString(field2));
            } else {
                customerToBeFilled.setNameOnTransfer2(null);
            }

            // CustomerIsPerson becomes 1 or 0, or null when absent.
            String field3 = "CustomerIsPerson";
            if (data.hasField(field3) && data.getBoolean(field3) != null) {
                customerToBeFilled.setIsPerson(
                        Integer.valueOf(data.getBoolean(field3)
                                .booleanValue() ? 1 : 0));
            } else {
                customerToBeFilled.setIsPerson((Integer) null);
            }

            return;

        } catch (Throwable e) {
            // Any error, including unboxing failures above, is printed and rethrown as
            // DataAccessException.
            e.printStackTrace();
            throw new DataAccessException(e.getMessage(), e);
        }
    }


    private static String deleteCustomerCardQuery() {
        // Physical delete of one card by id, used by importCustomer to drop cards not sent by the
        // import.
        return " delete from CustomerCard where CustomerCardId=?";
    }


    private static String insertCustomerCardQuery() {
        // Seven columns matching buildCardCreateParams position by position.
        return "INSERT INTO CustomerCard("
                + "IsActive,"
                + "CardCode,"
                + "CardType,"
                + "ValidFrom,"
                + "ValidUntil,"
                + "CustomerId,"
                + "IsSuspended)"
                + " VALUES(?,?,?,?,?,?,?)";
    }

    private static String updateCustomerActiveQuery(boolean sync) {
        // Sets IsActive on every row with the given external id. Parameter 1 is the flag,
        // parameter 2 the external id.
        return "UPDATE Customer SET IsActive = ?, LastUpdate = GETDATE()" + (sync ? ", SyncLastUpdate = GETDATE() " : "") + " WHERE externalid = ? ";
    }

    /**
     * Imports one customer identified by CustomerExtId. It creates or updates the row, reconciles
     * its cards, writes a set of attributes, bank accounts and person types, then driver names and
     * plates, all in one transaction.
     */
    public static void importCustomer(DataRecord customerData, DbConnection dbConnection, String optionId, boolean all,
                                      boolean closeConnection, IdConverter idConverter, DataSyncLog dataMessage, boolean option) throws ServiceException {


        try {
            beginTransaction(dbConnection);
            try {

                // As in writeCustomer, each amount is copied only when the input carries a number
                // for it.
                boolean discountQueryHasLoyaltyPoints = customerData.hasField("LoyaltyPoints")
                        && customerData.getNumber("LoyaltyPoints") != null;

                boolean discountQueryHasDiscountRate = customerData.hasField("DiscountRate")
                        && customerData.getNumber("DiscountRate") != null;


                String custExt = customerData.getString("CustomerExtId");

                CustomerRecord record = null;

                // A null or empty CustomerExtId skips the lookup, so a new row is created with
                // that external id.
                if (custExt != null && !custExt.equalsIgnoreCase("")) {
                    record = CustomerRecord.findByExternalId(dbConnection, custExt, false, false);
                }
                boolean update = false;

                if (record == null) {
                    record = new CustomerRecord();
                    record.setExternalId(custExt);
                } else {
                    update = true;
                }


                boolean consentDeclaration = false;

                String backup = "";


                // isCustomerNoReplicateToPos: a customer not yet stored is skipped after
                // committing the empty transaction. A stored one has its personal fields cleared
                // and its name replaced by the label from buildCardLabel.
                if (customerData.hasField("isCustomerNoReplicateToPos") && customerData.getBoolean("isCustomerNoReplicateToPos")) {
                    if (update == false) {
                        commitTransaction(dbConnection);
                        return;
                    }

                    consentDeclaration = true;
                    // The label is computed before the fields are cleared, from the customer's
                    // current cards.
                    backup = buildCardLabel(CustomerCard.findByCustomerExtId(dbConnection, custExt, false));
                }


                fillCustomerFields(record, customerData, discountQueryHasLoyaltyPoints, discountQueryHasDiscountRate, consentDeclaration, dbConnection);

                if (consentDeclaration) {
                    dataMessage.info("Czyszczenie danych personalnych kontrahenta (identyfikator lokalny:[" + record.getCustomerId() + "], identyfikator zewnętrzny: [" + record.getExternalId() + "])");
                    record.setName(backup);
                }

                record.save(true, true, dbConnection, false);


                DataMap record2 = new DataMap();
                record2.put("CustomerId", idConverter.toObjectId(record.getCustomerId().intValue()));

                DataRecord returnRecord = DataUtils.merge(customerData, record2);


                // With IsSupportCustomerAccount true, cards are left untouched, and plates are
                // reconciled row by row in syncLicensePlates.
                boolean companyCustomerAccount = (returnRecord.hasField("IsSupportCustomerAccount") && returnRecord.getBoolean("IsSupportCustomerAccount"));

                // With option and without all, cards of every inactive customer are physically
                // deleted first.
                if (option && !all && !companyCustomerAccount) {

                    deleteInactiveCustomerCards(custExt, dbConnection, idConverter, false);
                }

                // The row is read back by external id to get its local id, the largest CustomerId
                // with that id. The read happens before card changes, and the plate and driver
                // sync compare against it.
                DataRecord customerById = readCustomerByExternalId(custExt, dbConnection, idConverter);
                int customerId = idConverter.toLocalId(customerById.getId("CustomerId"));

                if (returnRecord.hasField("Cards") && companyCustomerAccount == false) {
                    RecordList cards = returnRecord.getList("Cards");

                    // With option, a stored card is deleted unless an input card with a non-blank
                    // code matches it ignoring case and the stored card is not IsDeleted. So a
                    // stored IsDeleted card is deleted even when it is listed.
                    if (option) {

                        RecordList customerCards = readCustomerCards(customerId, dbConnection, false);

                        for (int i = 0; i < customerCards.size(); i++) {
                            boolean cardToRemove = true;
                            DataRecord customerCard = (DataRecord) customerCards.get(i);

                            for (int p = 0; p < cards.size(); p++) {
                                DataRecord readCard = (DataRecord) cards.get(p);
                                if (readCard.getString("CardCode").trim().length() > 0 &&

                                        customerCard.getString("CardCode").equalsIgnoreCase(readCard.getString("CardCode"))) {
                                    if (customerCard.getBoolean("IsDeleted") == false) {
                                        cardToRemove = false;
                                    }
                                }
                            }

                            if (cardToRemove) {
                                ArrayList<SqlParameter> filters = new ArrayList<>();
                                filters.add(DbSessionFactory.param(1, idMapper.toLocalId(customerCard.getId("customercardid"))));
                                DbSessionFactory.executeUpdate(dbConnection, deleteCustomerCardQuery(), filters, "", false);
                            }

                        }


                    }


                    // Cards are read again after the deletions so that the next pass sees the
                    // current set.
                    RecordList customerCards = readCustomerCards(customerId, dbConnection, false);


                    for (int i = 0; i < cards.size(); i++) {

                        DataRecord readCard = (DataRecord) cards.get(i);

                        // kindOfOperation is 0 for nothing, 1 for update and 2 for insert. Every
                        // path through a matching active stored card sets 1 and breaks, and a list
                        // with no match ends at 2.
                        byte kindOfOperation = 0;
                        for (int p = 0; p < customerCards.size(); p++) {
                            DataRecord customerCard = (DataRecord) customerCards.get(p);

                            if (readCard.getString("CardCode").equalsIgnoreCase(customerCard.getString("CardCode")) && !customerCard.getBoolean("IsDeleted")) {

                                Date readCardValidFrom = readCard.getDate("ValidFrom");
                                if (readCardValidFrom == null) {
                                    // A missing ValidFrom on either side becomes one millisecond
                                    // after the epoch, so two missing dates compare equal.
                                    readCardValidFrom = DateUtils.fromMillis(1L).toDate();
                                }

                                Date customerCardValidFrom = customerCard.getDate("ValidFrom");
                                if (customerCardValidFrom == null) {
                                    customerCardValidFrom = DateUtils.fromMillis(1L).toDate();
                                }


                                if (readCardValidFrom.compareTo(customerCardValidFrom) != 0) {
                                    kindOfOperation = 1;

                                    break;
                                }
                                if (readCard.getDate("ValidUntil").compareTo(customerCard.getDate("Date")) != 0) {
                                    kindOfOperation = 1;

                                    break;
                                }
                                if (readCard.getInteger("CardType").intValue() != customerCard.getInteger("CardType").intValue()) {
                                    kindOfOperation = 1;

                                    break;
                                }


                                kindOfOperation = 1;

                                break;
                            } else {
                                kindOfOperation = 2;
                            }
                        }


                        // No stored cards at all means insert, and a blank input code means
                        // nothing, overriding both.
                        if (customerCards.size() == 0) {
                            kindOfOperation = 2;
                        }


                        if (readCard.getString("CardCode").trim().length() == 0)
                            kindOfOperation = 0;

                        ArrayList<DataRecord> queryCardList = new ArrayList<>();
                        ArrayList<SqlParameter> args = new ArrayList<>();
                        String query = "";

                        // Case 2 inserts through buildCardCreateParams. Case 1 updates the active
                        // card with that code through buildCardInsertParams. 0 matches no case and
                        // runs nothing.
                        switch (kindOfOperation) {
                            case 2:

                                args = buildCardCreateParams(readCard, customerById);


                                query = insertCustomerCardQuery();
                                DbSessionFactory.executeUpdate(dbConnection, query, args, "", false);
                                break;

                            case 1:

                                args = buildCardInsertParams(readCard, customerById);
                                query = updateCustomerCardQuery();
                                DbSessionFactory.executeUpdate(dbConnection, query, args, "", false);
                                break;
                        }

                    }
                }


                List<Integer> typeFilters = new ArrayList<Integer>();
                typeFilters.add(6);
                typeFilters.add(7);
                typeFilters.add(11);
                typeFilters.add(12);
                typeFilters.add(13);
                typeFilters.add(14);
                typeFilters.add(16);
                typeFilters.add(15);
                typeFilters.add(10);
                typeFilters.add(9);
                typeFilters.add(8);
                typeFilters.add(19);
                typeFilters.add(20);

                HashMap<Integer, CustomerAttribute> dict = CustomerAttribute.findByCustomerAndTypes(dbConnection, customerId, typeFilters, false);


                // Types 6 (OdbPlatnik) and 7 (DostPlatnik) are handled only when both fields are
                // present. Each is inserted only when true and updated when its text differs.
                if (returnRecord.hasField("OdbPlatnik") && returnRecord.hasField("DostPlatnik")) {
                    boolean value = returnRecord.getBoolean("OdbPlatnik").booleanValue();

                    CustomerAttribute obj = (CustomerAttribute) dict.get(Integer.valueOf(6));
                    String value2 = value ? "1" : "0";
                    if (obj == null) {
                        if (value) {
                            obj = new CustomerAttribute();
                            obj.setCustomerId(Integer.valueOf(customerId));
                            obj.setOrdinal(Integer.valueOf(0));
                            obj.setType(Integer.valueOf(6));
                            obj.setValue(value2);
                            obj.save(false, dbConnection, false);
                        }
                    } else if (!obj.getValue().equals(value2)) {
                        obj.setValue(value2);
                        obj.update(dbConnection);
                    }


                    value = returnRecord.getBoolean("DostPlatnik").booleanValue();
                    obj = (CustomerAttribute) dict.get(Integer.valueOf(7));
                    value2 = value ? "1" : "0";
                    if (obj == null) {
                        if (value) {
                            obj = new CustomerAttribute();
                            obj.setCustomerId(Integer.valueOf(customerId));
                            obj.setOrdinal(Integer.valueOf(0));
                            obj.setType(Integer.valueOf(7));
                            obj.setValue(value2);
                            obj.save(false, dbConnection, false);
                        }
                    } else if (!obj.getValue().equals(value2)) {
                        obj.setValue(value2);
                        obj.update(dbConnection);
                    }
                }

                // A null value, or one whose toString fails, deletes type 19. Otherwise the text
                // is saved with save(true).
                if (returnRecord.hasField("PodmiotPowiazany")) {
                    String value = null;
                    try {
                        value = returnRecord.getValue("PodmiotPowiazany").toString();
                    } catch (Exception e) {
                    }
                    if (value == null) {
                        CustomerAttribute.deleteAttribute(dbConnection, customerId, 19);
                    } else {
                        CustomerAttribute obj = new CustomerAttribute();
                        obj.setCustomerId(Integer.valueOf(customerId));
                        obj.setOrdinal(Integer.valueOf(0));
                        obj.setType(Integer.valueOf(19));
                        obj.setValue(value);
                        obj.save(true, dbConnection, false);
                    }
                }

                // The four flags are handled only when all four fields are present. For types 11
                // and 12, true deletes a row holding '0' and false saves '0', so those rows exist
                // only as a '0' marker.
                if (returnRecord.hasField("CzynnyPodatnikUE") && returnRecord.hasField("CzynnyPodatnikNonUE") && returnRecord.hasField("CzynnyPodatnikVat") && returnRecord.hasField("BlokadaSprzedazy")) {


                    boolean value = returnRecord.getBoolean("CzynnyPodatnikUE").booleanValue();


                    CustomerAttribute obj = (CustomerAttribute) dict.get(Integer.valueOf(11));

                    if (value) {
                        if (obj != null && obj.getValue().equals("0")) {
                            CustomerAttribute.deleteAttribute(dbConnection, customerId, obj.getType().intValue());
                        }
                    } else {
                        CustomerAttribute obj2 = new CustomerAttribute();
                        obj2.setCustomerId(Integer.valueOf(customerId));
                        obj2.setOrdinal(Integer.valueOf(0));
                        obj2.setType(Integer.valueOf(11));
                        obj2.setValue("0");
                        obj2.save(true, dbConnection, false);
                    }


                    value = returnRecord.getBoolean("CzynnyPodatnikNonUE").booleanValue();


                    obj = (CustomerAttribute) dict.get(Integer.valueOf(12));

                    if (value) {
                        if (obj != null && obj.getValue().equals("0")) {
                            CustomerAttribute.deleteAttribute(dbConnection, customerId, obj.getType().intValue());
                        }
                    } else {
                        CustomerAttribute obj2 = new CustomerAttribute();
                        obj2.setCustomerId(Integer.valueOf(customerId));
                        obj2.setOrdinal(Integer.valueOf(0));
                        obj2.setType(Integer.valueOf(12));
                        obj2.setValue("0");
                        obj2.save(true, dbConnection, false);
                    }


                    // Type 13 stores the integer as text. A differing value is written through a
                    // fresh object with the same customer, ordinal and type.
                    int value3 = returnRecord.getInteger("CzynnyPodatnikVat").intValue();

                    obj = (CustomerAttribute) dict.get(Integer.valueOf(13));
                    if (obj == null) {
                        obj = new CustomerAttribute();
                        obj.setCustomerId(Integer.valueOf(customerId));
                        obj.setOrdinal(Integer.valueOf(0));
                        obj.setType(Integer.valueOf(13));
                        obj.setValue(String.valueOf(value3));
                        obj.insert(dbConnection);
                    } else if (!obj.getValue().equals(String.valueOf(value3))) {

                        obj = new CustomerAttribute();
                        obj.setCustomerId(Integer.valueOf(customerId));
                        obj.setOrdinal(Integer.valueOf(0));
                        obj.setType(Integer.valueOf(13));
                        obj.setValue(String.valueOf(value3));
                        obj.update(dbConnection);
                    }


                    // Type 14: true inserts '1' when missing, false deletes any row.
                    value = returnRecord.getBoolean("BlokadaSprzedazy").booleanValue();
                    obj = (CustomerAttribute) dict.get(Integer.valueOf(14));
                    if (value) {
                        if (obj == null) {
                            obj = new CustomerAttribute();
                            obj.setCustomerId(Integer.valueOf(customerId));
                            obj.setOrdinal(Integer.valueOf(0));
                            obj.setType(Integer.valueOf(14));
                            obj.setValue("1");
                            obj.insert(dbConnection);
                        }
                    } else if (obj != null) {
                        CustomerAttribute.deleteAttribute(dbConnection, customerId, obj.getType().intValue());
                    }
                }
                // Type 8 on this customer refers to its payer: the payer's ExtId is resolved to a
                // local customer id. Resolved: insert when missing, otherwise possibly update. Not
                // resolved or no ExtId: delete.
                String payerKey = "PlatnikKontrahenta";

                if (returnRecord.hasField(payerKey)) {
                    Integer value = null;
                    if (returnRecord.getRecord(payerKey).hasField("ExtId")) {
                        value = CustomerRecord.findIdByExternalId(dbConnection, returnRecord.getRecord(payerKey).getString("ExtId"), false);
                    }

                    CustomerAttribute obj = (CustomerAttribute) dict.get(Integer.valueOf(8));
                    if (value != null) {
                        if (obj == null) {
                            obj = new CustomerAttribute();
                            obj.setCustomerId(Integer.valueOf(customerId));
                            obj.setOrdinal(Integer.valueOf(0));
                            obj.setType(Integer.valueOf(8));
                            obj.setValue(String.valueOf(value));
                            obj.insert(dbConnection);
                        } else if (value.compareTo(obj.getCustomerId()) != 0) {

                            obj.setValue(String.valueOf(value));
                            obj.update(dbConnection);
                        }
                    } else if (obj != null) {

                        CustomerAttribute.deleteAttribute(dbConnection, customerId, 8);
                    }
                }

                String repreSentedKey = "KontrahentPlatnikiem";

                // The reverse direction: each listed customer gets a type 8 attribute whose value
                // is this customer's id. The block runs only for a non-empty list.
                if (returnRecord.hasField(repreSentedKey) && returnRecord.getList(repreSentedKey).size() > 0) {

                    ArrayList<String> extIds = new ArrayList<String>();

                    RecordList l = returnRecord.getList(repreSentedKey);

                    for (int i = 0; i < l.size(); i++) {
                        DataRecord rec = (DataRecord) l.get(i);

                        extIds.add(rec.getString("ExtId"));
                    }
                    HashMap<?, DataRecord> ids = CustomerRecord.findByExternalIds(dbConnection, extIds, false);

                    HashSet<Integer> allPayers = new HashSet<Integer>();
                    for (DataRecord payer : ids.values()) {
                        allPayers.add(payer.getInteger("customerid"));

                    }

                    // The lookup is by attribute type only, with no customer filter. After the
                    // loop, every type-8 attribute pointing at this customer whose owner is not one
                    // of the listed payers is deleted.
                    HashMap<Integer, CustomerAttribute> payers = CustomerAttribute.findByType(dbConnection, 8, false);
                    for (Integer id : allPayers) {

                        // A listed payer that already has a type 8 attribute is left as it is, and
                        // its entry is removed from payers, so the cleanup below skips it.
                        if (payers.containsKey(id)) {
                            payers.remove(id);
                        } else {

                            CustomerAttribute obj = new CustomerAttribute();
                            obj.setCustomerId(id);
                            obj.setOrdinal(Integer.valueOf(0));
                            obj.setType(Integer.valueOf(8));
                            obj.setValue(String.valueOf(customerId));
                            obj.insert(dbConnection);
                        }
                    }

                    for (CustomerAttribute attr : payers.values()) {
                        if (String.valueOf(customerId).equals(attr.getValue()))
                        CustomerAttribute.deleteAttribute(dbConnection, attr.getCustomerId().intValue(), 8);
                    }
                }
                // Type 9 from ZgodaPrzetwarzania follows the rule of type 6, handled only when the
                // field is non-null.
                String key = "ZgodaPrzetwarzania";
                if (returnRecord.hasField(key) && returnRecord.getValue(key) != null) {
                    boolean value = returnRecord.getBoolean(key).booleanValue();
                    CustomerAttribute obj = (CustomerAttribute) dict.get(Integer.valueOf(9));
                    String str = value ? "1" : "0";
                    if (obj == null) {
                        if (value) {
                            obj = new CustomerAttribute();
                            obj.setCustomerId(Integer.valueOf(customerId));
                            obj.setOrdinal(Integer.valueOf(0));
                            obj.setType(Integer.valueOf(9));
                            obj.setValue(str);
                            obj.save(false, dbConnection, false);
                        }
                    } else if (!obj.getValue().equals(str)) {
                        obj.setValue(str);
                        obj.update(dbConnection);
                    }
                }


                // Type 10: a missing row is inserted for a non-null value, null deletes, and
                // differing text updates.
                key = "CentralnyIdentyfikatorFlotowy";
                if (returnRecord.hasField(key)) {
                    String value = returnRecord.getString(key);
                    CustomerAttribute obj = (CustomerAttribute) dict.get(Integer.valueOf(10));
                    if (obj == null) {
                        if (value != null) {
                            obj = new CustomerAttribute();
                            obj.setCustomerId(Integer.valueOf(customerId));
                            obj.setOrdinal(Integer.valueOf(0));
                            obj.setType(Integer.valueOf(10));
                            obj.setValue(value);
                            obj.insert(dbConnection);
                        }
                    } else if (value == null) {
                        CustomerAttribute.deleteAttribute(dbConnection, obj.getCustomerId().intValue(), obj.getType().intValue());
                    } else if (obj.getValue().compareTo(value) != 0) {
                        obj.setValue(value);
                        obj.update(dbConnection);
                    }
                }


                // Type 16 follows the same rule as type 10.
                key = "OkresRozliczeniowy";
                if (returnRecord.hasField(key)) {
                    String value = returnRecord.getString(key);
                    CustomerAttribute obj = (CustomerAttribute) dict.get(Integer.valueOf(16));
                    if (obj == null) {
                        if (value != null) {
                            obj = new CustomerAttribute();
                            obj.setCustomerId(Integer.valueOf(customerId));
                            obj.setOrdinal(Integer.valueOf(0));
                            obj.setType(Integer.valueOf(16));
                            obj.setValue(value);
                            obj.insert(dbConnection);
                        }
                    } else if (value == null) {
                        CustomerAttribute.deleteAttribute(dbConnection, obj.getCustomerId().intValue(), obj.getType().intValue());
                    } else if (obj.getValue().compareTo(value) != 0) {
                        obj.setValue(value);
                        obj.update(dbConnection);
                    }
                }


                // Type 15 here is overwritten whenever the text differs, without the '0' or
                // 19800101 exceptions of writeCustomer.
                key = "CzynnyPodatnikVatDataSpr";
                if (returnRecord.hasField(key) && returnRecord.getDate(key) != null) {
                    String value = DateUtils.fromDate(returnRecord.getDate(key)).format("yyyyMMdd");
                    CustomerAttribute obj = (CustomerAttribute) dict.get(Integer.valueOf(15));
                    if (obj == null) {
                        obj = new CustomerAttribute();
                        obj.setCustomerId(Integer.valueOf(customerId));
                        obj.setOrdinal(Integer.valueOf(0));
                        obj.setType(Integer.valueOf(15));
                        obj.setValue(value);
                        obj.save(false, dbConnection, false);
                    } else if (!obj.getValue().equals(value)) {
                        obj.setValue(value);
                        obj.update(dbConnection);
                    }
                }


                // TypOsId values are matched to local person types by external id. When the counts
                // differ the whole import fails.
                key = "KthTypOs";
                if (returnRecord.hasField(key)) {

                    RecordList typeList = returnRecord.getList(key);

                    List<String> typeExtIds = new ArrayList<String>();
                    List<PersonType> personTypeList = new ArrayList<PersonType>();

                    for (int n = 0; n < typeList.size(); n++) {
                        DataRecord rec = (DataRecord) typeList.get(n);
                        typeExtIds.add(rec.getInteger("TypOsId").toString());
                    }

                    // An empty list skips the lookup. Both counts are then 0, and every stored
                    // link is deleted below.
                    if (typeExtIds.size() > 0) {


                        personTypeList = PersonType.findByExternalIds(dbConnection, typeExtIds, false);
                    }


                    if (personTypeList.size() != typeExtIds.size()) {
                        throw new ServiceException("W bazie lokalnej brakuje typu osoby fizycznej");
                    }

                    List<PersonTypeLink> personTypeLinks = PersonTypeLink.findByCustomerId(dbConnection, customerId);


                    // Same comparison as in writeCustomer without change-log rows: existing links
                    // stay, missing ones are inserted, leftovers are deleted.
                    for (PersonType pt : personTypeList) {

                        boolean found = false;

                        PersonTypeLink link = new PersonTypeLink();
                        link.setCustomerId(Integer.valueOf(customerId));
                        link.setPersonTypeId(pt.getId());


                        for (PersonTypeLink l : personTypeLinks) {

                            if (PersonTypeLink.sameKey(link, l)) {
                                personTypeLinks.remove(l);
                                found = true;
                                break;
                            }
                        }

                        if (!found)
                            link.insert(dbConnection);
                    }

                    for (PersonTypeLink stale : personTypeLinks) {

                        PersonTypeLink.delete(dbConnection, stale.getCustomerId(), stale.getPersonTypeId());
                    }
                }


                // Bank accounts are matched on KBKId as their external id and created when
                // missing.
                key = "KontoBankoweKontr";

                if (returnRecord.hasField(key) && returnRecord.getValue(key) != null) {

                    RecordList list = returnRecord.getList(key);
                    if (list.size() > 0) {
                        for (int n = 0; n < list.size(); n++) {

                            DataRecord cba = (DataRecord) list.get(n);

                            BankAccount ba = BankAccount.findByExternalId(dbConnection, cba.getValue("KBKId").toString(), false);


                            if (ba == null) {
                                ba = new BankAccount();
                                ba.setExternalId(cba.getValue("KBKId").toString());
                            }

                            ba.setName(cba.getString("Nazwa"));
                            ba.setNumber(cba.getString("Numer"));
                            ba.setDefault(cba.getInteger("Domyslne"));
                            ba.setType(cba.getInteger("Typ"));

                            // A BankId not found locally throws and aborts the whole import.
                            if (cba.hasField("BankId") && cba.getValue("BankId") != null) {

                                Bank b = Bank.findByExternalId(dbConnection, cba.getValue("BankId").toString(), false);
                                if (b == null) {
                                    throw new Exception("Nie znaleziono banku dla ExternalId=" + cba.getValue("BankId").toString() + ", KontrId=" + custExt);
                                }

                                ba.setBankId(b.getId());

                            } else {

                                ba.setBankId(null);
                            }

                            // The currency is resolved from WalId through CurrencyLookup, then
                            // converted to a local id.
                            ba.setCurrencyId(idConverter.toLocalId(CurrencyLookup.readByExternalId(idConverter,
                                    cba.getValue("WalId").toString(), dbConnection, false).getId("CurrencyId")));


                            ba.setCustomerId(Integer.valueOf(customerId));
                            ba.setOnVatList(cba.getInteger("WykazVat"));
                            // OriginalNumber is set from Number on every import.
                            ba.setOriginalNumber(ba.getNumber());
                            ba.setActive(cba.getInteger("Aktywne"));

                            if (cba.hasField("Sufix") && cba.getValue("Sufix") != null) {
                                ba.setSuffix(cba.getString("Sufix"));
                            } else {
                                ba.setSuffix("");
                            }


                            ba.save(true, dbConnection, false);
                        }
                    }
                }


                // Types 17 and 18 follow the rule of type 10, but only when the field carries a
                // non-null value.
                key = "NumerSklepuMPlatform";
                if (returnRecord.hasField(key) && returnRecord.getValue(key) != null) {
                    String value = returnRecord.getString(key);
                    CustomerAttribute obj = (CustomerAttribute) dict.get(Integer.valueOf(17));
                    if (obj == null) {
                        if (value != null) {

                            obj = new CustomerAttribute();
                            obj.setCustomerId(Integer.valueOf(customerId));
                            obj.setOrdinal(Integer.valueOf(0));
                            obj.setType(Integer.valueOf(17));
                            obj.setValue(value);
                            obj.save(true, dbConnection, false);
                        }
                    } else if (value == null) {
                        CustomerAttribute.deleteAttribute(dbConnection, obj.getCustomerId().intValue(), obj.getType().intValue());
                    } else if (obj.getValue().compareTo(value) != 0) {
                        obj.setValue(value);
                        obj.update(dbConnection);
                    }
                }

                key = "DomyslnyNrKasyMPlatform";
                if (returnRecord.hasField(key) && returnRecord.getValue(key) != null) {
                    String value = returnRecord.getString(key);
                    CustomerAttribute obj = (CustomerAttribute) dict.get(Integer.valueOf(18));
                    if (obj == null) {
                        if (value != null) {

                            obj = new CustomerAttribute();
                            obj.setCustomerId(Integer.valueOf(customerId));
                            obj.setOrdinal(Integer.valueOf(0));
                            obj.setType(Integer.valueOf(18));
                            obj.setValue(value);
                            obj.save(true, dbConnection, false);
                        }
                    } else if (value == null) {
                        CustomerAttribute.deleteAttribute(dbConnection, obj.getCustomerId().intValue(), obj.getType().intValue());
                    } else if (obj.getValue().compareTo(value) != 0) {
                        obj.setValue(value);
                        obj.update(dbConnection);
                    }
                }


                // This second type 19 block writes the Integer value as text: insert when missing,
                // update when different.
                key = "PodmiotPowiazany";
                if (returnRecord.hasValue(key)) {
                    String value = returnRecord.getInteger(key).toString();
                    CustomerAttribute obj = (CustomerAttribute) dict.get(Integer.valueOf(19));
                    if (obj == null) {
                        if (value != null) {
                            obj = new CustomerAttribute();
                            obj.setCustomerId(Integer.valueOf(customerId));
                            obj.setOrdinal(Integer.valueOf(0));
                            obj.setType(Integer.valueOf(19));
                            obj.setValue(value);
                            obj.save(true, dbConnection, false);
                        }
                    } else if (value == null) {
                        CustomerAttribute.deleteAttribute(dbConnection, obj.getCustomerId().intValue(), obj.getType().intValue());
                    } else if (obj.getValue().compareTo(value) != 0) {
                        obj.setValue(value);
                        obj.update(dbConnection);
                    }
                }

                // The code of zpvWgKonfiguracji is never stored as type 20: it deletes an existing
                // row, and any other value inserts or updates.
                key = "ZakupPrzeliczacVatWStawkach";
                if (returnRecord.hasValue(key)) {
                    Integer value = returnRecord.getInteger(key);
                    CustomerAttribute obj = (CustomerAttribute) dict.get(Integer.valueOf(20));
                    if (obj == null) {
                        if (value.intValue() != PurchaseVatMode.zpvWgKonfiguracji.getCode()) {
                            obj = new CustomerAttribute();
                            obj.setCustomerId(Integer.valueOf(customerId));
                            obj.setOrdinal(Integer.valueOf(0));
                            obj.setType(Integer.valueOf(20));
                            obj.setValue(value.toString());
                            obj.save(true, dbConnection, false);
                        }
                    } else if (value.intValue() == PurchaseVatMode.zpvWgKonfiguracji.getCode()) {
                        CustomerAttribute.deleteAttribute(dbConnection, obj.getCustomerId().intValue(), obj.getType().intValue());
                    } else if (!value.toString().equalsIgnoreCase(obj.getValue())) {
                        obj.setValue(value.toString());
                        obj.update(dbConnection);
                    }
                }

                // Driver names and plates are written last, each compared with the state read
                // before the card changes.
                syncCarDriverNames(customerId, customerById, returnRecord, dbConnection);
                syncLicensePlates(customerId, customerById, returnRecord, companyCustomerAccount, dbConnection, dataMessage);
            } catch (Throwable e) {
                // Any error inside is wrapped with its message, and the outer handler then rolls
                // back.
                throw new ServiceException("Dataexchange - Błąd przy dodaniu lub aktualizacji klienta " + e.getMessage(), e);
            }

            commitTransaction(dbConnection);

        } catch (CommitException e) {
            throw new ServiceException("Dataexchange - Błąd przy dodaniu lub aktualizacji klienta - mie mozna rozpocząć tranzakcji", e);
        } catch (Throwable e) {
            // Errors other than begin or commit failures roll back before being rethrown.
            rollbackTransaction(dbConnection);
            throw new ServiceException("Dataexchange - Błąd przy dodaniu lub aktualizacji klienta" + e.getMessage(), e);
        } finally {
            if (closeConnection) {
                dbConnection.close();
            }
        }
    }

    private static String buildCardLabel(ArrayList<DataRecord> cards) {

        String description = "";

        try {
            for (DataRecord card : cards) {

                if (card.getBoolean("isactivecustomercard") && card.getBoolean("isactivecustomeraccount")) {
                    description = "Karta_" + card.getString("cardcode");
                    break;
                }
            }

            if (description.equals("")) {

                for (DataRecord card : cards) {

                    description = "Karta_" + card.getString("cardcode");
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return description;
    }

    /**
     * Writes driver names with kind 2 when the joined input is non-empty, or an empty string when
     * stored names exist. So an empty input clears stored names, and nothing is written when both
     * are empty.
     */
    private static void syncCarDriverNames(int customerId, DataRecord customerById, DataRecord returnRecord,
                                           DbConnection dbConnection) throws ServiceException {

        String field = "CarDriverNames";

        if (returnRecord.hasField(field)) {
            RecordList driverNames = JsonHelper.getList(customerById, field);


            String carDriversStr = JsonHelper.joinValues(returnRecord, field);


            if (carDriversStr.length() > 0 || (carDriversStr.length() == 0 &&
                    driverNames.size() > 0)) {

                CarDriverService.save(dbConnection, customerId, 2,
                        carDriversStr, true, false);
            }
        }
    }

    /**
     * Reconciles plates after an import. Company accounts get a row-by-row comparison, other
     * customers a single string through CarDriverService.
     */
    private static void syncLicensePlates(int customerId, DataRecord customerById, DataRecord returnRecord,
                                          boolean companyCustomerAccount, DbConnection dbConnection,
                                          DataSyncLog dataMessage) throws ServiceException {

        String field = "LicensePlates";

        if (returnRecord.hasField(field)) {

            RecordList customerLicensePlates = JsonHelper.getList(customerById, field);
            RecordList licensePlates = JsonHelper.getList(returnRecord, field);


            // Input entries are mapped from NrFormat, NrWpisany and WyborKart. An entry that fails
            // to read is printed and skipped.
            if (companyCustomerAccount) {

                ArrayList<LicensePlate> plates = new ArrayList<LicensePlate>();

                for (int i = 0; i < licensePlates.size(); i++) {
                    LicensePlate lp = new LicensePlate();
                    try {

                        DataRecord license = (DataRecord) licensePlates.get(i);
                        lp.setCustomerId(customerId);
                        lp.setNumberFormat(license.getString("NrFormat"));
                        lp.setNumberOrg(license.getString("NrWpisany"));
                        lp.setPlateType(license.getInteger("WyborKart").intValue());
                        plates.add(lp);

                    } catch (DataAccessException e) {
                        e.printStackTrace();
                    }
                }


                ArrayList<LicensePlate> currentPlates = new ArrayList<LicensePlate>();
                ArrayList<LicensePlateCard> currentPlatesAttachedToCard = new ArrayList<LicensePlateCard>();

                // Stored plates are split by PlateType, 0 into currentPlates and 1 into card
                // links. Other types are ignored.
                for (int i = 0; i < customerLicensePlates.size(); i++) {

                    DataRecord license = (DataRecord) customerLicensePlates.get(i);

                    try {


                        int type = license.getInteger("PlateType");
                        String licensePlate2 = license.getString("NumberOrg");
                        String licensePlate3 = license.getString("NumberFormat");

                        if (type == 0) {
                            LicensePlate lp = new LicensePlate();
                            lp.setCustomerId(customerId);
                            lp.setNumberFormat(licensePlate3);
                            lp.setNumberOrg(licensePlate2);
                            lp.setPlateType(type);
                            currentPlates.add(lp);
                        } else if (type == 1) {

                            LicensePlateCard card = new LicensePlateCard();
                            int customerCardId = license.getInteger("CustomerCardId").intValue();
                            card.setCardId(customerCardId);
                            card.setCustomerId(customerId);
                            card.setNumberFormat(licensePlate3);
                            currentPlatesAttachedToCard.add(card);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                ArrayList<LicensePlate> platesToAdd = new ArrayList<LicensePlate>();
                ArrayList<LicensePlate> platesToUpdate = new ArrayList<LicensePlate>();
                ArrayList<LicensePlate> platesToPreserved = new ArrayList<LicensePlate>();


                // Each input plate is matched by number against the stored type 0 plates: same
                // data is kept, different data is queued for update, and no match is queued for
                // insert. What remains in currentPlates afterwards is deleted.
                for (LicensePlate lp : plates) {

                    boolean found = false;

                    for (LicensePlate lp2 : currentPlates) {

                        if (LicensePlate.sameNumber(lp, lp2)) {

                            found = true;

                            if (LicensePlate.sameData(lp, lp2)) {
                                platesToPreserved.add(lp2);
                            } else {
                                platesToUpdate.add(lp);
                            }


                            currentPlates.remove(lp2);
                            break;
                        }
                    }

                    if (!found) {
                        platesToAdd.add(lp);
                    }
                }

                for (LicensePlate lp : currentPlates) {

                    LicensePlate.deleteByNumber(dbConnection, lp.getCustomerId(), lp.getNumberFormat(), false);
                    dataMessage.warn("Kontrahent o identyfikatorze wewnętrznym [" + lp.getCustomerId() + "], w bazie zdalnej nie posiada numeru rejestracyjnego '" + lp.getNumberOrg() + "'." + " Numer rejestracyjny przypisany do kontrahenta został skasowany. ");

                }


                // A stored card-linked plate whose number is in the input loses its card link and
                // plate row. A plate queued for update moves to the insert list, so it is written
                // fresh as a plain plate.
                for (LicensePlateCard lpc : currentPlatesAttachedToCard) {

                    LicensePlate lp = new LicensePlate();
                    lp.setCustomerId(lpc.getCustomerId());
                    lp.setNumberFormat(lpc.getNumberFormat());


                    boolean found = false;


                    for (LicensePlate lp2 : platesToAdd) {
                        if (LicensePlate.sameNumber(lp, lp2)) {
                            found = true;
                            lp.setNumberOrg(lp2.getNumberOrg());
                            break;
                        }
                    }


                    if (!found) {

                        for (LicensePlate lp2 : platesToUpdate) {
                            if (LicensePlate.sameNumber(lp, lp2)) {

                                found = true;
                                lp.setNumberOrg(lp2.getNumberOrg());
                                platesToUpdate.remove(lp2);
                                platesToAdd.add(lp2);
                                break;
                            }
                        }
                    }
                    if (found) {

                        LicensePlateCard.deleteCardLink(dbConnection, lpc.getCustomerId(), lpc.getNumberFormat(), lpc.getCardId(), false);

                        // A failing plate delete only logs a warning, and the loop continues.
                        try {

                            LicensePlate.deleteByNumber(dbConnection, lpc.getCustomerId(), lpc.getNumberFormat(), false);
                            dataMessage.warn("Kontrahent o identyfikatorze wewnętrznym: [" + lpc.getCustomerId() + "], " +
                                    "w bazie zdalnej posiada numer rejestracyjny '" + lp.getNumberOrg() + "', który" +
                                    " nie jest już powiązany z kartą klienta. Numer rejestracyjny i powiązanie z kartą: [" + lpc.getCardId() + "]kontrahenta zostały skasowane. Numer zostanie zaimportowany.");


                        } catch (ServiceException e) {

                            dataMessage.warn("Kontrahent o identyfikatorze wewnętrznym: [" + lpc.getCustomerId() + "], " +
                                    "w bazie zdalnej posiada numer rejestracyjny '" + lp.getNumberOrg() + "', który" +
                                    " nie jest już powiązany z kartą klienta. Numer rejestracyjny powiązany z kartą kontrahenta[" + lpc.getCardId() + "] został skasowany. " +
                                    " UWAGA !! Numer rejestracyjny nie został skasowany !!.");
                        }
                    }
                }

                // Inserts run before updates, and each write is reported through dataMessage.
                for (LicensePlate lp : platesToAdd) {
                    dataMessage.warn("Zapis nowego numeru rejestracyjnego '" + lp.getNumberOrg() +
                            "' dla kontrahenta o identyfikatorze wewnętrznym:[" + lp.getCustomerId() + "].");
                    lp.save(false, dbConnection, false);
                }


                for (LicensePlate lp : platesToUpdate) {
                    dataMessage.warn("Aktualizacja numeru rejestracyjnego '" + lp.getNumberOrg() + "' dla kontrahenta o" +
                            " identyfikatorze" + " wewnętrznym:[" + lp.getCustomerId() + "].");
                    lp.update(dbConnection, false);
                }
            } else {

                // Only the first entry's LicensePlate string is stored, under the same rule as
                // syncCarDriverNames. Errors are printed and ignored.
                try {
                    String licensePlateStr = "";

                    if (licensePlates.size() > 0) {
                        licensePlateStr = ((DataRecord) licensePlates.get(0)).getString("LicensePlate");

                    }

                    if (licensePlateStr.length() > 0 || (licensePlateStr.length() == 0 &&
                            customerLicensePlates.size() > 0)) {

                        CarDriverService.save(dbConnection, customerId, 1,
                                licensePlateStr, true, false);
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Soft-deletes the customer with the given external id, deactivating cards and customer with
     * sync true so that SyncLastUpdate is stamped.
     */
    public static void deleteCustomerByExternalId(String externalId, DbConnection dbConnection,
                                                  boolean closeConnection, IdConverter idConverter) throws ServiceException {

        boolean sync = true;

        try {

            beginTransaction(dbConnection);

            try {

                DataRecord result = null;

                // Any error from the lookup is swallowed and treated as no customer, so an unknown
                // id commits an empty transaction.
                try {
                    result = CustomerDbFactory.readCustomerByExternalId(externalId, dbConnection, idConverter);
                } catch (Throwable throwable) {

                }

                if (result != null) {

                    DbSessionFactory.executeUpdate(dbConnection,
                            deactivateCustomerCardsQuery(),
                            DbSessionFactory.idParams(result.getId("CustomerId"), idConverter), "", false);

                    DbSessionFactory.executeUpdate(dbConnection,
                            deactivateCustomerQuery(sync),
                            DbSessionFactory.idParams(result.getId("CustomerId"), idConverter), "", false);
                }

            } catch (DataAccessException e) {
                rollbackTransaction(dbConnection);
                throw new ServiceException(
                        "DataExchange - błąd przy usuwaniu klienta o extid = " + externalId + e.getMessage(), e);
            } catch (ServiceException e) {
                rollbackTransaction(dbConnection);
                throw new ServiceException(
                        "DataExchange - błąd przy usuwaniu klienta o extid = " + externalId + e.getMessage(), e);
            }

            commitTransaction(dbConnection);

        } catch (CommitException e) {
            throw new ServiceException("DataExchange - błąd przy usuwaniu klienta o extid = " + externalId, e);
        } finally {
            if (closeConnection) {
                dbConnection.close();
            }
        }
    }


    /**
     * Deactivates every active customer whose external id is absent from customerList, using exact
     * String equality. Example: active {A,B,C} and list {B} deactivate A and C.
     */
    public static void deleteCustomersNotInList(ArrayList<String> customerList, DbConnection dbConnection,
                                                boolean closeConnection) throws ServiceException {

        boolean sync = true;
        try {


            // Customers without an external id are never returned, so they are never deactivated
            // here.
            ArrayList<String> externalCustomerIds = readActiveExternalIds(dbConnection, false);


            externalCustomerIds.removeAll(customerList);
            if (externalCustomerIds.size() > 0) {

                ArrayList<SqlParameter> queryArgs = null;
                dbConnection.beginTransaction();
                // i advances only after a successful update. The first failure rolls back every
                // earlier update and throws.
                for (int i = 0; i < externalCustomerIds.size(); ) {


                    try {
                        queryArgs = DbSessionFactory.newParams();
                        queryArgs.add(DbSessionFactory.param(1, 0));
                        queryArgs.add(DbSessionFactory.param(2, externalCustomerIds.get(i)));

                        DbSessionFactory.executeUpdate(dbConnection, updateCustomerActiveQuery(sync), queryArgs, "", false);


                        i++;
                    } catch (ServiceException e) {

                        dbConnection.rollback();

                        throw new ServiceException("Błąd bazodanowy TDbLibCustomer.dataExchangeCustomerDeleteAllWithoutSelected  - nie można usunąć klienta" + e.getMessage(), e);


                    }
                }

                dbConnection.commit();


            }


        } catch (DbConnectException e) {
            throw new ServiceException("Błąd bazodanowy TDbLibCustomer.dataExchangeCustomerDeleteAllWithoutSelected  - nie można rozpocząć tranzakcji" + e.getMessage(), e);
        } catch (CommitException e) {

            throw new ServiceException("Błąd bazodanowy TDbLibCustomer.dataExchangeCustomerDeleteAllWithoutSelected  - nie można rozpocząć tranzakcji" + e.getMessage(), e);

        } catch (SQLException e) {
            throw new ServiceException("Błąd bazodanowy TDbLibCustomer.dataExchangeCustomerDeleteAllWithoutSelected  - nie można zatwierdzić tranzakcji" + e.getMessage(), e);


        } finally {
            if (closeConnection) {
                dbConnection.close();
            }
        }
    }


    /**
     * Returns the external ids of active customers, skipping null and empty ones. Duplicates are
     * kept.
     */
    public static ArrayList<String> readActiveExternalIds(DbConnection dbConnection, boolean closeConnection) throws ServiceException {
        try {

            String query = " select externalid from customer where isactive=? ";


            ArrayList<SqlParameter> queryArgs = DbSessionFactory.newParams();
            queryArgs.add(DbSessionFactory.param(1, 1));

            ResultCursor cursor = DbSessionFactory.query(dbConnection, query, queryArgs, null, false);

            ArrayList<String> customerIds = new ArrayList<String>();
            while (cursor.next()) {

                DataRecord customerData = cursor.getRecord();
                String externalId = customerData.getString("externalid");

                if (externalId != null && externalId.length() > 0) {
                    customerIds.add(externalId);
                }
            }

            cursor.close();

            return customerIds;
        } catch (ServiceException e) {


            throw new ServiceException("Błąd w funkcji getActiveCustomerWithExternalId " + e.getMessage(), e);
        } catch (DataAccessException e) {


            throw new ServiceException("Błąd w funkcji getActiveCustomerWithExternalId " + e.getMessage(), e);
        } finally {
            if (closeConnection) {
                dbConnection.close();
            }
        }

    }


    /**
     * Sets CustomerExtId on the row with the given CustomerId, converted through the shared
     * idMapper. sync is fixed to true, so SyncLastUpdate is stamped along with LastUpdate.
     */
    public static void addExternalId(DataRecord customerData, DbConnection dbConnection, boolean closeConnection) throws ServiceException {
        try {

            boolean sync = true;
            ArrayList<SqlParameter> queryArgs = new ArrayList<SqlParameter>();

            queryArgs.add(DbSessionFactory.param(1, customerData.getString("CustomerExtId")));

            queryArgs.add(DbSessionFactory.param(2, getIdMapper().toLocalId(customerData.getId("CustomerId"))));

            DbSessionFactory.executeUpdate(dbConnection,
                    String.format("UPDATE Customer SET  Externalid = ? ," +
                                    "LastUpdate = GETDATE() %s WHERE CustomerId = ?",
                            (sync ? ",SyncLastUpdate = GETDATE()" : "")),
                    queryArgs, "", false);

        } catch (ServiceException e) {

            throw new ServiceException("Błąd w funkcji TSqlDbFactoryAPICustomer.dataExchangeCustomerAddExternalId "
                    + "  - dodanie klientowi zewnetrzego identyfikatora " + e.getMessage(), e);


        } catch (DataAccessException e) {


            throw new ServiceException("Błąd w funkcji TSqlDbFactoryAPICustomer.dataExchangeCustomerAddExternalId "
                    + " - dodanie klientowi zewnetrzego identyfikatora " + e.getMessage(), e);
        } finally {
            if (closeConnection) {
                dbConnection.close();
            }
        }
    }

    /**
     * Cursor of active, unsuspended cards with the code of active customers. ValidFrom and
     * ValidUntil must both be non-null and bracket the current instant, since a SQL comparison
     * with NULL is never true.
     */
    public static ResultCursor selectCustomersByCardCode(String cardCode, IdConverter idConverter, DbConnection dbConnection, boolean closeConnection) throws ServiceException {
        try {
            String query = "SELECT C.customerid FROM customercard CC JOIN customer C ON (CC.customerid = C.customerid) WHERE CC.isactive = :cardactive AND C.isactive = :customeractive AND CC.cardcode = :cardcode AND CC.issuspended = 0  AND CC.validFrom <= :validfrom and CC.validuntil>= :validuntil";


            DateSource date = DateUtils.now();

            ArrayList<QueryArgument> args = NamedQueryHelper.newParams();
            args.add(NamedQueryHelper.param("cardcode", cardCode));
            args.add(NamedQueryHelper.param("validfrom", date));
            args.add(NamedQueryHelper.param("validuntil", date));
            args.add(NamedQueryHelper.param("cardactive", 1));
            args.add(NamedQueryHelper.param("customeractive", 1));

            return NamedQueryHelper.query(dbConnection, query, args, new CustomerIdMapper(idConverter), false);
        } finally {
            if (closeConnection) {
                dbConnection.close();
            }
        }
    }

    /**
     * Cursor of the customers whose active card with the code belongs to the given active account,
     * with the full validity filters. On DbOperationException it returns null.
     */
    public static ResultCursor selectCustomerCardsForAccount(String cardNumber, Integer accountId, IdConverter idConverter, DbConnection dbConnection, boolean closeConnection) throws ServiceException {
        try {
            StringBuilder sql = new StringBuilder("SELECT Customer.CustomerId,CustomerCard.CardType AS CustomerCardType FROM Customer ");
            sql.append("JOIN CustomerAccount ON (CustomerAccount.CustomerId=Customer.CustomerId) ");
            sql.append("JOIN CustomerCard on(CustomerCard.AccountId=CustomerAccount.AccountId AND CustomerCard.CustomerId=Customer.CustomerId) ");
            sql.append("AND CustomerCard.CardCode=:cardCode ");
            sql.append("AND Customer.IsActive=:customeractive AND CustomerCard.IsActive=:cardactive AND CustomerAccount.IsActive=:customerAccountActive ");
            sql.append("AND CustomerAccount.AccountId=:customerAccountId ");
            sql.append("AND (CustomerCard.Invalidated IS NULL OR  (CustomerCard.Invalidated IS NOT NULL AND CustomerCard.Invalidated>:Invalidated )) ");
            sql.append("AND (CustomerCard.ValidFrom IS NULL OR  (CustomerCard.ValidFrom IS NOT NULL AND CustomerCard.ValidFrom <= :validFrom )) ");
            sql.append("AND (CustomerCard.ValidUntil IS NULL OR  (CustomerCard.ValidUntil IS NOT NULL AND :validUntil <= CustomerCard.ValidUntil )) ");


            DateSource date = DateUtils.now();

            ArrayList<QueryArgument> args = NamedQueryHelper.newParams();
            args.add(NamedQueryHelper.param("cardCode", cardNumber));
            args.add(NamedQueryHelper.param("cardactive", 1));
            args.add(NamedQueryHelper.param("customerActive", 1));
            args.add(NamedQueryHelper.param("customerAccountActive", 1));
            args.add(NamedQueryHelper.param("Invalidated", date));
            args.add(NamedQueryHelper.param("customerAccountId", accountId));


            args.add(NamedQueryHelper.param("validFrom", date));
            args.add(NamedQueryHelper.param("validUntil", date.dateOnly()));


            return NamedQueryHelper.query(dbConnection, sql.toString(), args, new CustomerAccountMapper(idConverter), false);
        } catch (DbOperationException e) {
            e.printStackTrace();

        } finally {
            if (closeConnection) {
                dbConnection.close();
            }
        }
        return null;
    }


    /**
     * Writes a discount rate to the customer of a card code. The customer is found by code, or
     * through the card's active account when filterActiveAccount is true. The rate is written only
     * when exactly one row matches.
     */
    public static void updateCardDiscountRate(String cardCode, DiscountValue discRate, boolean filterActiveAccount, IdConverter idConverter, DbConnection dbConnection, boolean closeConnection) throws ServiceException {

        try {
            ResultCursor cursor = null;

            if (!filterActiveAccount) {
                cursor = selectCustomersByCardCode(cardCode, idConverter, dbConnection, false);

            } else {
                // readCardAccountId throws when no valid card exists, which ends the update with a
                // ServiceException.
                cursor = selectCustomerCardsForAccount(cardCode, idConverter.toLocalId(readCardAccountId(dbConnection, cardCode, idConverter, false)), idConverter, dbConnection, false);
            }

            int customersCount = 0;
            ObjectId customerIdObj = null;

            while (cursor.next()) {
                customersCount++;
                DataRecord customer = cursor.getRecord();
                customerIdObj = customer.getId("customerid");
            }
            cursor.close();
            // Rows are counted, not distinct customers, so any count other than one returns
            // without writing. Example: a code matching two customers changes nothing.
            if (customersCount != 1) {

                return;
            }

            int customerId = idConverter.toLocalId(customerIdObj);
            // lastupdate is stamped so the change falls under the changed-since sync filters.
            String sql = "UPDATE Customer SET discountrate = :drate ,lastupdate = getdate() WHERE customerid = :custid";
            ArrayList<QueryArgument> args = NamedQueryHelper.newParams();
            args.add(NamedQueryHelper.param("custid", customerId));
            args.add(NamedQueryHelper.param("drate", discRate.getValue()));
            NamedQueryHelper.executeUpdate(dbConnection, sql, args, "", false);
        } catch (ServiceException ex) {
            throw new ServiceException("Update rabatu na karcie klienta", ex);
        } catch (DataAccessException e) {
            throw new ServiceException("Update rabatu na karcie klienta", e);
        } finally {
            if (closeConnection) {
                dbConnection.close();
            }
        }
    }

    /**
     * Turns a connection failure into CommitException, so callers handle begin and commit failures
     * in one catch.
     */
    private static void beginTransaction(DbConnection dbConnection) throws CommitException {
        try {
            dbConnection.beginTransaction();
        } catch (DbConnectException e) {
            throw new CommitException(e.getMessage(), e);
        }
    }

    /**
     * Commit errors are passed to the caller as CommitException, which rolls back.
     */
    private static void commitTransaction(DbConnection dbConnection) {
        try {
            dbConnection.commit();
        } catch (SQLException e) {
            throw new CommitException(e.getMessage(), e);
        } catch (DbConnectException e) {
            throw new CommitException(e.getMessage(), e);
        }
    }

    /**
     * Rollback failures are printed and swallowed, so the caller sees the error that caused the
     * rollback.
     */
    private static void rollbackTransaction(DbConnection dbConnection) {
        try {
            dbConnection.rollback();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (DbConnectException e) {
            e.printStackTrace();
        }
    }


    /**
     * Finds the account, then returns its customer with detail true. A missing account throws, and
     * every error is wrapped.
     */
    public static DataRecord readCustomerByAccountId(ObjectId customerAccountId, IdConverter idConverter, DbConnection dbConnection, boolean closeConnection) throws ServiceException {
        try {
            CustomerAccount account = CustomerAccount.findById(dbConnection, Integer.valueOf(idConverter.toLocalId(customerAccountId)).intValue(), false, false);
            if (account == null) {
                throw new ServiceException("Nie znaleziono klienta posiadającego konto : " + idConverter.toLocalId(customerAccountId));
            }
            return readCustomerById(idConverter.toObjectId(account.getCustomerId().intValue()), dbConnection, idConverter, true, false);
        } catch (Throwable throwable) {
            throw new ServiceException(throwable.getMessage(), throwable);
        } finally {
            if (closeConnection) {
                dbConnection.close();
            }
        }
    }

    // the names other callers use

    /** readCustomerById, as the receipt classes call it. */
    public static DataRecord getCustomer(ObjectId objectId, DbConnection dbConnection, IdConverter idConverter,
                                         boolean detail, boolean closeConnection) throws ServiceException {
        return readCustomerById(objectId, dbConnection, idConverter, detail, closeConnection);
    }

    /** countCustomersSince, as CustomerSync calls it. */
    public static int countSinceLastUpdate(DbConnection dbConnection, DateSource date, boolean all) throws ServiceException {
        return countCustomersSince(dbConnection, date, all);
    }

    /** selectCustomersChangedSince, as CustomerSync calls it. */
    public static ResultCursor findSinceLastUpdate(DbConnection dbConnection, boolean all, boolean option,
                                                   boolean withAccountSync, boolean activeCardsOnly, DateSource date,
                                                   IdConverter idConverter) throws ServiceException {
        return selectCustomersChangedSince(dbConnection, all, option, withAccountSync, activeCardsOnly, date, idConverter);
    }

    /**
     * writeCustomerFromSync, as CustomerSync calls it: the customer read from the other database
     * (otherSide) in the mode given; with accountSync also its accounts, the cards' accounts and the
     * account, person type and consent links. The logger takes the link changes.
     */
    public static DataRecord save(DataRecord customer, DbConnection dbConnection, DataSource2 otherSide,
                                  WriteMode mode, SyncSettings settings, IdConverter idConverter,
                                  boolean accountSync, boolean sourceSide, Logger logger) throws ServiceException {
        // accountSync fills both all and option, so the card account fields and the link,
        // person-type and consent blocks switch together, and syncFlag is fixed to true.
        return writeCustomerFromSync(customer, dbConnection, null, mode, true, idConverter, accountSync, accountSync,
                logger);
    }
}
