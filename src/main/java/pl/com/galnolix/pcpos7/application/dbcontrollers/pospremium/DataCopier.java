/*
 * Copies rows from a primary connection into a target (difference) connection, one table per
 * method. Each copy method opens a cursor on the source, writes each record to the target, closes
 * the cursor, and in a finally block commits the target only when possibleCommits is true, so a
 * caller can group several copies into one transaction by passing false. Pos and PosGroup rows are
 * written only when isRecordNewer finds no later LastUpdate on the target. Buy documents and
 * products resume after the target's last marker. recoverDatabase and copyCurrentData run
 * whole-database work on the controller's primary, secondary and tertiary sources.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;

import pl.com.galnolix.pos72db.DbTableCopier;
import pl.com.galnolix.pos72db.PosConfigDb;
import pl.com.galnolix.pos72db.PosRepository;
import pl.com.galnolix.pos72db.RecordCopier;
import pl.com.galnolix.pos72db.WriteMode;
import unnamed.ConfigException;
import unnamed.CommitException;
import unnamed.DatabaseType;
import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.DbQueryException;
import unnamed.DbSessionFactory;
import unnamed.DbSettings;
import unnamed.DbTransactionException;
import unnamed.DocumentKind;
import unnamed.DocumentTransfer;
import unnamed.DocumentTransferException;
import unnamed.OperationCancelledException;
import unnamed.ObjectId;
import unnamed.ResultCursor;
import unnamed.RowMapper;
import unnamed.SqlParameter;

public class DataCopier {

    /**
     * Kopiowanie operatorów z bazy źródłowej do docelowej
     */
    static void copyOperators(DbConnection primaryConnection, DbConnection differenceConnection, String whomp, boolean exceptionIfKeysDontMatch, boolean possibleCommits) throws ConfigException, DbTransactionException, java.sql.SQLException {
        try {
            ResultCursor cursor;
            // Operators are written with WriteMode.REGENERATEDATABASE and no timestamp check, so
            // every source operator is written on each run.
            cursor = PremiumOperatorDb.listOperators(primaryConnection, false, false);
            while (cursor.next()) {
                RecordCopier.copyRecord(differenceConnection, cursor.getRecord(), whomp, WriteMode.REGENERATEDATABASE, exceptionIfKeysDontMatch, false);
            }
            cursor.close();
        } catch (DbQueryException ex) {
            // Query errors become ConfigException and commit errors become DbTransactionException,
            // so callers see only the declared exception types.
            throw new ConfigException(ex.getMessage(), ex);
        } catch (CommitException ex) {
            throw new DbTransactionException(ex.getMessage(), ex);
        } finally {
            // The commit sits in finally, so it also runs when the loop threw; rows written before
            // the failure are committed when possibleCommits is true.
            if (possibleCommits) {
                differenceConnection.commit();
            }
        }

    }

    /**
     * Kopiowanie tylko dokumentów BuyDocument
     */
    static void copyDocuments(DbConnection primaryConnection,
            DbConnection differenceConnection,
            String whomp, boolean exceptionIfKeysDontMatch,
            boolean possibleCommits)
            throws ConfigException,
            DbTransactionException,
            DbQueryException, java.sql.SQLException {
        try {
            // The target's last buy-document marker is read first and passed as the lower bound,
            // so only source documents after it are fetched; a repeated run finds nothing new to
            // copy.
            ResultCursor primaryCursor = DbHelper.readBuyDocumentsAfter(primaryConnection, DbHelper.getLastBuyDocumentMarker(differenceConnection, false), false);
            while (primaryCursor.next()) {
                DbHelper.writeBuyDocument(differenceConnection, primaryCursor.getRecord(),
                        exceptionIfKeysDontMatch, false, false);
            }
            primaryCursor.close();
        } finally {
            if (possibleCommits) {
                differenceConnection.commit();
            }
        }
    }

    /**
     * Kopiowanie tylko koszyków BuyProduct
     */
    static void copyDocumentItems(DbConnection primaryConnection,
            DbConnection differenceConnection,
            String whomp, boolean exceptionIfKeysDontMatch,
            boolean possibleCommits)
            throws ConfigException,
            DbTransactionException,
            DbQueryException, java.sql.SQLException {
        try {
            // Uses the same marker pattern as copyDocuments, applied to BuyProduct rows and their
            // own marker.
            ResultCursor cursor = DbHelper.readBuyProductsAfter(primaryConnection, DbHelper.getLastBuyProductMarker(differenceConnection, false), false);
            while (cursor.next()) {
                DbHelper.writeBuyProduct(differenceConnection, cursor.getRecord(),
                        exceptionIfKeysDontMatch, false, false);
            }
            cursor.close();
        } finally {
            if (possibleCommits) {
                differenceConnection.commit();
            }
        }
    }

    /**
     * Kopiowanie kas z bazy źródłowej do docelowej
     */
    static void copyPosTerminals(DbConnection primaryConnection,
            DbConnection differenceConnection, String whomp,
            boolean exceptionIfKeysDontMatch, boolean possibleCommits)
            throws DbQueryException, CommitException, java.sql.SQLException {
        try {
            DataRecord record;
            ResultCursor cursor;
            cursor = PosRepository.listPos(primaryConnection, false, false, false);
            ArrayList<SqlParameter> params;
            while (cursor.next()) {
                record = cursor.getRecord();
                params = new ArrayList<>();
                // Parameter 1 is the record's PrinterId, encoded by the application id codec, and
                // parameter 2 is its LastUpdate; they fill the two placeholders of the query below
                // in order.
                params.add(DbSessionFactory.param(1, ApplicationContext.getIdCodec().encode(record.getId("PrinterId"))));
                params.add(DbSessionFactory.param(2, record.getTimestamp("LastUpdate")));

                // The source row is written only when the target has no matching row with a
                // strictly later LastUpdate. With a target time of 11:00 and a source time of
                // 10:00 the row is skipped. With a target time of 09:00, an equal time or no row,
                // it is written.
                if (!isRecordNewer(differenceConnection, "SELECT 1 FROM Pos WHERE PosId= ? AND LastUpdate > ? ", params, false)) {
                    PosRepository.savePos(differenceConnection, record, whomp,
                            WriteMode.REGENERATEDATABASE, exceptionIfKeysDontMatch, false);
                }
            }
            cursor.close();
        } finally {
            if (possibleCommits) {
                differenceConnection.commit();
            }
        }
    }

    /**
     * Kopiowanie grup kas z bazy źródłowej do docelowej
     */
    static void copyPosGroups(DbConnection primaryConnection,
            DbConnection differenceConnection, String whomp,
            boolean exceptionIfKeysDontMatch, boolean possibleCommits)
            throws ConfigException, DbTransactionException, java.sql.SQLException {
        try {
            DataRecord record;
            ResultCursor cursor;
            cursor = PosConfigDbController.readPosGroups(primaryConnection, false, false);
            ArrayList<SqlParameter> params;
            while (cursor.next()) {
                record = cursor.getRecord();
                params = new ArrayList<>();
                // The PosGroupId is encoded the same way as the terminal id above, so the target
                // query can match it.
                params.add(DbSessionFactory.param(1, ApplicationContext.getIdCodec().encode(record.getId("PosGroupId"))));
                params.add(DbSessionFactory.param(2, record.getTimestamp("LastUpdate")));

                // Applies the same strict-greater test as for terminals: equal timestamps still
                // lead to an overwrite.
                if (!isRecordNewer(differenceConnection, "SELECT 1 FROM PosGroup WHERE PosGroupId= ? AND LastUpdate > ? ", params, false)) {
                    PosConfigDbController.writePosGroup(differenceConnection, record, whomp, WriteMode.REGENERATEDATABASE, exceptionIfKeysDontMatch, false);
                }
            }
            cursor.close();
        } finally {
            if (possibleCommits) {
                differenceConnection.commit();
            }
        }
    }

    /**
     * Zwraca true, gdy zapytanie w bazie docelowej znajdzie rekord
     */
    static boolean isRecordNewer(DbConnection connection, String query, ArrayList<SqlParameter> params, boolean possibleCommits) {
        // Returns true when the query finds a row (the target's copy is newer). Returns false when
        // it finds none or throws DbQueryException.
        try {
            // A null RowMapper is passed because only the presence of a first row matters, not its
            // contents.
            return DbSessionFactory.query(connection, query, params, (RowMapper) null,
                    "Blad podczas sprawdzania czy jest mlodszy", possibleCommits).next();
        } catch (DbQueryException sqlExc) {
            // Callers negate the result, so a failed check leads to the source record being
            // written.
            return false;
        }
    }

    /**
     * Odzyskiwanie bazy danych
     */
    static void recoverDatabase(DbSettings dbSettings, PosPremiumDbController dbController, ObjectId lastPos) throws ConfigException {
        try {
            // The target tables are prepared before any recovery thread starts; a query failure
            // aborts with ConfigException before anything else runs.
            DbTableCopier.prepareTables(dbController.getSecondarySource().getConnection(), true);
        } catch (DbQueryException ex) {
            throw new ConfigException("Operacja przerwana", ex);
        }

        // With null settings, only the table preparation above is done.
        if (dbSettings != null) {
            PendingJobHandler pjh = PendingJobHandler.create(dbController, false, dbSettings, lastPos);

            Thread pendingThread = new Thread(pjh, "Odzyskiwanie danych");
            // The worker runs one step below normal priority.
            pendingThread.setPriority(Thread.NORM_PRIORITY - 1);
            pendingThread.start();

            // Oczekiwanie na zakończenie wątku odzyskiwania
            try {
                // Blocks the calling thread until dbSettings reports completion. Cancellation
                // becomes ConfigException without its cause.
                dbSettings.awaitCompletion();
            } catch (OperationCancelledException ex) {
                throw new ConfigException("Operacja przerwana");
            }

            // Errors from the worker thread reach this thread only through pjh.failure, which is
            // checked and rethrown after the wait.
            if (pjh.failure != null) {
                throw pjh.failure;
            }
        }
    }

    /**
     * Kopiowanie bieżących danych
     */
    static void copyCurrentData(PosPremiumDbController dbController,
            String whomp, boolean exceptionIfKeysDontMatch,
            boolean possibleCommits, boolean iConnectAlways)
            throws DocumentTransferException, ConfigException {
        // Both database-type flags come from the tertiary source and are passed to the transfers
        // below.
        boolean isPg = false;
        boolean isMsSql = false;

        // PostgreSQL
        if (dbController.getTertiarySource().getDatabaseType() == DatabaseType.POSTGRESQL) {
            isPg = true;
        }

        // MS SQL Server
        if (dbController.getTertiarySource().getDatabaseType() == DatabaseType.MS_SQL_SERVER) {
            isMsSql = true;
        }

        ObjectId selectedDocument = null;
        // An active controller copies its selected document; otherwise the default document is
        // used.
        if (dbController.getActive()) {
            selectedDocument = dbController.getSelectedDocument();
        } else {
            selectedDocument = dbController.getDefaultDocument();
        }

        try {
            // Tables on the secondary connection are prepared before any data is written to it.
            DbTableCopier.prepareTables(dbController.getSecondarySource().getConnection(), true);
        } catch (DbQueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }

        // Session data is copied first, then receipts, both with the primary connection as the
        // first argument and the secondary as the second.
        DocumentTransfer.copySessionData(dbController.getPrimarySource().getConnection(), dbController.getSecondarySource().getConnection(),
                selectedDocument, dbController.getWhomp(), ApplicationContext.getIdCodec(), isPg, isMsSql, true, false, iConnectAlways);

        // Paragony
        DocumentTransfer.copyDocumentsOfKind(dbController.getPrimarySource().getConnection(),
                dbController.getSecondarySource().getConnection(), DocumentKind.RECEIPT,
                ApplicationContext.getIdCodec(), isPg, isMsSql, true);

        try {
            // The argument order is reversed here: the secondary connection comes first and the
            // primary second. Groups are handled before terminals.
            PosConfigDb.copyPosGroups(dbController.getSecondarySource().getConnection(), dbController.getPrimarySource().getConnection(), true, true);
            PosConfigDb.copyPos(dbController.getSecondarySource().getConnection(), dbController.getPrimarySource().getConnection(), true, true);
        } catch (DbQueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }

    }
}
