/*
 * Adjusts per-store quantities in the Stock table from a document's lines.
 * applyDocumentStockChanges loads the header and lines, and applyDeliveryCorrections turns each
 * active line into the difference between corrected and original delivery quantity.
 * changeStockQuantity then adds that difference to the existing stock row or inserts a new row.
 * Each change is passed to logStockChange and flagged through
 * ProductDbController.markStockChanged. With changeTransaction true, each line runs in its own
 * transaction; inner calls get closeCon false, so only the caller's closeCon decides whether the
 * connection is closed.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;

import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.ProductDbController;
import pl.com.galnolix.pos72db.DbController;

public class StockUpdater extends DbController {

    /**
     * Reads one stock row keyed by product and store.
     */
    private static String selectStockQuantitySql() {
        return "SELECT Quantity FROM Stock "
                + "WHERE ProductId=:ProductId AND StoreId=:StoreId";
    }

    /**
     * A new row starts with blocked, reserved and price all 0.
     */
    private static String insertStockSql() {
        return "INSERT INTO Stock(productId,StoreId,Quantity,blocked,Reserved,Price) "
                + "VALUES (:ProductId,:StoreId,:Quantity,0,0,0)";
    }

    private static String updateStockSql() {
        return "UPDATE Stock SET Quantity= :Quantity "
                + "WHERE ProductId = :ProductId AND StoreId = :StoreId";
    }

    /**
     * Returns null when no stock row exists, so callers can tell a missing row from zero stock.
     * The value passes through QuantityRowMapper.
     */
    static Amount getStockQuantity(
            ObjectId productId, ObjectId storeId,
            DbConnection db, IdConverter idConverter, boolean readUncommited) {
        ArrayList queryList = new ArrayList<>();
        queryList.add(NamedQueryHelper.param("ProductId", idConverter.toDbId(productId)));
        queryList.add(NamedQueryHelper.param("StoreId", idConverter.toDbId(storeId)));

        final DataRecord record = NamedQueryHelper.querySingle(
                db, selectStockQuantitySql(), queryList, new QuantityRowMapper(), readUncommited);
        if (record != null) {
            return AmountFactory.valueOf(record.getValue("Quantity"));
        }
        return null;
    }

    /**
     * quantity is a delta, not a final value. With a stored 10 and a delta of -3, the row is
     * updated to 7. With no row and a delta of 5, a row with 5 is inserted and logged as a change
     * from zero.
     */
    private static void changeStockQuantity(ObjectId productId, ObjectId storeId, Amount quantity, DbConnection db,
            IdConverter idConverter, final boolean changeTransactionStatus, boolean closeCon) throws QueryException, DataAccessException {
        try {
            if (changeTransactionStatus) {
                beginTransaction(db);
            }

            // Read after beginTransaction, so with changeTransactionStatus true the read and the
            // write share one transaction.
            Amount previousStockQuantity = getStockQuantity(productId, storeId, db, idConverter, false);

            ArrayList queryList = new ArrayList<>();
            queryList.add(NamedQueryHelper.param("ProductId", idConverter.toDbId(productId)));
            queryList.add(NamedQueryHelper.param("StoreId", idConverter.toDbId(storeId)));

            if (previousStockQuantity == null) {
                logStockChange("PcPos7:changeProductQuantityInStock", storeId, productId, AmountFactory.ZERO, quantity);
                queryList.add(NamedQueryHelper.param("Quantity", quantity));
                // Runs with closeCon false so the connection stays open for markStockChanged and
                // the commit.
                NamedQueryHelper.execute(db, insertStockSql(), queryList, "", false);
                ProductDbController.markStockChanged(idConverter, productId, db, false);
            } else {
                Amount newQuantity = (previousStockQuantity).add(quantity);
                logStockChange("PcPos7:changeProductQuantityInStock", storeId, productId, previousStockQuantity, newQuantity);
                queryList.add(NamedQueryHelper.param("Quantity", newQuantity));
                NamedQueryHelper.execute(db, updateStockSql(), queryList, "", false);
                ProductDbController.markStockChanged(idConverter, productId, db, false);
            }

            if (changeTransactionStatus) {
                commitTransaction(db);
            }

        } catch (DataAccessException ex) {
            ex.printStackTrace();
            if (changeTransactionStatus) {
                rollbackTransaction(db);
            }

            throw ex;
        } catch (QueryException ex) {
            ex.printStackTrace();
            if (changeTransactionStatus) {
                rollbackTransaction(db);
            }

            throw ex;
        } catch (DbTransactionException ex) {
            ex.printStackTrace();
            throw new QueryException(ex.getLocalizedMessage(), ex);
        } finally {
            // Closes the connection after commit or rollback on every path.
            if (closeCon) {
                db.close();
            }
        }
    }

    /**
     * Each line with IsActive equal to 1 changes stock by corrected minus original delivery
     * quantity. For example, an original of 10 and a corrected 8 give -2, and increase false flips
     * that to +2.
     */
    private static void applyDeliveryCorrections(
            RecordList deliveryCorrections,
            int docType, ObjectId storeId,
            DbConnection db, IdConverter idConverter, 
            boolean increase, boolean changeTransaction, boolean closeCon) throws QueryException, DataAccessException {
        try {
            for (int i = 0; i < deliveryCorrections.size(); ++i) {
                DataRecord lineCorrection = (DataRecord) deliveryCorrections.get(i);
                if (lineCorrection.getInteger("IsActive") == 1) {
                    ObjectId productId = lineCorrection.getId("ProductId");

                    Amount quantityCorrection
                            = AmountFactory.valueOf(lineCorrection.getValue("CorrectedDeliveryQuantity")).
                            add(AmountFactory.valueOf(lineCorrection.getValue("OriginalDeliveryQuantity")).negate());

                    if (!increase) {
                        quantityCorrection = (quantityCorrection).negate();
                    }

                    // Lines are applied one at a time, so with changeTransaction true a failure on
                    // a later line leaves earlier lines committed.
                    changeStockQuantity(productId, storeId, quantityCorrection, db, idConverter, changeTransaction, false);

                }
            }
        } finally {
            if (closeCon) {
                db.close();
            }
        }
    }

    /**
     * Reads the document type from the header and the lines from the same document, then applies
     * the corrections to docStoreId, not to a store read from the document.
     */
    static void applyDocumentStockChanges(
            ObjectId docId, ObjectId docStoreId,
            DbConnection db, IdConverter idConverter,
            boolean increase, boolean changeTransaction, boolean closeCon) throws QueryException, DataAccessException {

        try {
            //Get doc type
            DataRecord record = ReceiptRecords.getReceiptHeader(docId, db, idConverter, false);
            int docType = record.getInteger("DocumentType");


            RecordList deliveryCorrections = ReceiptRecords.getReceiptLines(
                    docId, db, idConverter, false, false, -1, null);

            //Apply delivery corrections
            applyDeliveryCorrections(
                    deliveryCorrections, docType,
                    docStoreId, db, idConverter,
                    increase, changeTransaction, false);
        } finally {
            if (closeCon) {
                db.close();
            }
        }
    }
    
    /**
     * Wraps begin failures in DbTransactionException so callers handle a single transaction
     * exception type.
     */
    static private void beginTransaction(DbConnection connection) throws DbTransactionException {
        try {
            connection.beginTransaction();
        } catch (CommitException ex) {
            throw new DbTransactionException(ex.getMessage(), ex);
        } catch (DbConnectException ex) {
            throw new DbTransactionException(ex.getMessage(), ex);
        }
    }

    /**
     * A commit failure is printed, the transaction is rolled back and the failure is rethrown as
     * DbTransactionException. Rollback failures are printed and not rethrown.
     */
    static private void commitTransaction(DbConnection connection) throws DbTransactionException {
        try {
            connection.commit();
        } catch (SQLException ex1) {
            ex1.printStackTrace();
            rollbackTransaction(connection);
            throw new DbTransactionException(ex1.getMessage(), ex1);
        } catch (DbConnectException ex1) {
            ex1.printStackTrace();
            rollbackTransaction(connection);
            throw new DbTransactionException(ex1.getMessage(), ex1);
        }
        
    }

    /**
     * Rollback failures are printed and swallowed, so the exception already being handled is the
     * one that reaches the caller.
     */
    static private void rollbackTransaction(DbConnection connection) {
        try {
            connection.rollback();
        } catch (SQLException ex1) {
            ex1.printStackTrace();
        } catch (DbConnectException ex1) {
            ex1.printStackTrace();
        }
       
    }
}
