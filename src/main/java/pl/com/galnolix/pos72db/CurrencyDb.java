/*
 * Static entry points the synchronisation uses for currencies: a count and a cursor of rows
 * changed since a date, and the saving of one record. The count is a query of its own. Reading and
 * writing go to CurrencyDbController. QueryException and DbOperationException are rethrown as
 * DbAccessException, and the cause is kept. The private constructor allows no instances.
 */
package pl.com.galnolix.pos72db;

import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.DataSource2;
import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.SyncSettings;
import unnamed.DataRecord;
import unnamed.DataUtils;
import unnamed.DateSource;
import unnamed.DbAccessException;
import unnamed.DbConnection;
import unnamed.DbOperationException;
import unnamed.DbSessionFactory;
import unnamed.IdConverter;
import unnamed.QueryException;
import unnamed.ResultCursor;

/** The currencies as the synchronisation reads and writes them; the work is CurrencyDbController's. */
public final class CurrencyDb {

    private CurrencyDb() {
    }

    public static int countSinceLastUpdate(DbConnection c, DateSource since) throws DbAccessException {
        try {
            // The COUNT is aliased Ile and read back under that name. Since >= is used, a row
            // stamped exactly at since is counted, matching the >= of the read that follows.
            return DbSessionFactory.findFirst(c, "SELECT COUNT(*) AS Ile FROM Currency WHERE LastUpdate >= ?",
                    DbSessionFactory.params(since), null, false).getInt("Ile");
        } catch (QueryException e) {
            throw new DbAccessException("[CurrencyDb.countSinceLastUpdate]" + c.getConnectionInfo()
                    + " Wystąpił błąd przy odczycie ilości walut", e);
        }
    }

    public static ResultCursor findSinceLastUpdate(IdConverter converter, DbConnection c, boolean autoCommit,
            DateSource since) throws DbAccessException {
        try {
            // The converter is handed on to the row mapper, which turns stored ints into ids.
            return CurrencyDbController.readSince(converter, c, autoCommit, since);
        } catch (DbOperationException e) {
            throw new DbAccessException(e.getMessage(), e);
        }
    }

    /**
     * Writes the currency read from the other database (otherSide) in the mode given, under its
     * id.
     */
    public static void save(DataRecord currency, DbConnection c, DataSource2 otherSide, WriteMode mode,
            SyncSettings settings, boolean autoCommit) throws DbAccessException {
        try {
            // lastIdSql is empty and identityInsert is true, so when the mode inserts under the
            // record's id, IDENTITY_INSERT is switched on around the insert.
            CurrencyDbController.write(DataUtils.toDataMap(currency), c, "", mode, true, autoCommit);
        } catch (DbOperationException e) {
            throw new DbAccessException(e.getMessage(), e);
        }
    }
}
