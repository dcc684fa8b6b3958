/*
 * Maps rows of the ConsentText table, where one consent text is stored as several rows keyed by
 * ConsentId, Version and Ordinal. Each constructor runs fillFromRow, which registers the six
 * columns before initFields, and the setters then change those values. save, insert and update
 * turn the values into SQL through the inherited builders and NamedQueryHelper. The static helpers
 * read the table directly: loadText joins the Text pieces of one version in order,
 * findByExternalId returns one row, and the LastUpdate queries count the rows changed since a time
 * or return a cursor over them.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;

import lombok.SneakyThrows;
import unnamed.DataAccessException;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DbConnection;
import unnamed.DbEntity;
import unnamed.DbSessionFactory;
import unnamed.NamedQueryHelper;
import unnamed.PersistenceException;
import unnamed.ResultCursor;

public class Consent extends DbEntity implements Cloneable {

    //Allow cloning + factory for a new pristine instance
    public Consent() {
        super();
        // An empty DataMap still goes through fillFromRow, so a new instance has the same
        // registered field set as a loaded one; clone relies on this to get a map to copy into.
        fillFromRow(new DataMap());
    }

    //Fill from row
    public Consent(DataRecord row) {
        super();
        fillFromRow(row);
    }

    public void setConsentId(Integer value) {
        setValue("ConsentId", value);
    }

    public void setVersion(String value) {
        setValue("Version", value);
    }

    public void setOrdinal(Integer value) {
        setValue("Ordinal", value);
    }

    public void setText(String value) {
        setValue("Text", value);
    }

    public void setLastUpdate(DateSource value) {
        setDateValue("LastUpdate", value);
    }

    public void setExternalId(String value) {
        setValue("ExternalId", value);
    }

    //Fields with definitions + setValue from row
    private void fillFromRow(DataRecord row) {
        // A fresh map is assigned before any read call, so each constructor starts from an empty
        // field set.
        this.fields = new HashMap();
        this.readInteger("ConsentId", row, false);
        this.readString("Version", row, false);
        this.readInteger("Ordinal", row, false);
        this.readString("Text", row, false);
        this.readDate("LastUpdate", row, false);
        // ExternalId is the only column given true as the third argument, and it is also the only
        // column ConsentMapper lets stay null.
        this.readString("ExternalId", row, true);
        // initFields runs only after every column is registered, so it sees the complete field
        // set.
        super.initFields();
    }

    /**
     * These three columns form the compound key. They feed the WHERE clause of both update paths
     * and are passed to buildInsertSql.
     */
    private static String[] keyColumns = {
        "ConsentId",
        "Version",
        "Ordinal"
    };
    private static String[] timestampColumns = {
        "LastUpdate"
    };
    private static String tableName = "ConsentText";

    /**
     * SneakyThrows lets checked exceptions leave this method without a throws clause, so callers
     * get the DataAccessException or any other checked exception unchecked.
     */
    @SneakyThrows
    public static String loadText(DbConnection connection, int consentId, String version) {
        StringBuilder text = new StringBuilder();
        ResultCursor resultCursor = null;
        try {
            // ORDER BY Ordinal sets the concatenation order. For example, rows with ordinals 1, 2
            // and 3 holding "Ab", "c" and "d" give "Abcd". When no row matches, the result is an
            // empty string.
            String sql = "SELECT * FROM " + tableName + " WHERE ConsentId = :dConsentId AND Version =:dVersion ORDER BY Ordinal";
            ArrayList params = NamedQueryHelper.newParams();
            params.add(NamedQueryHelper.param("dConsentId", consentId));
            params.add(NamedQueryHelper.param("dVersion", version));
            resultCursor = NamedQueryHelper.query(connection, sql, params, null, false);
            while (resultCursor.next()) {
                text.append(resultCursor.current().getString("Text"));
            }
            resultCursor.close();
        } catch (PersistenceException ex) {
            // Only the message of the PersistenceException is carried into the
            // DataAccessException.
            throw new DataAccessException(ex.getMessage());
        } finally {
            if (resultCursor != null) {
                resultCursor.close();
            }
        }
        return text.toString();
    }

    /**
     * Returns null when no row matches. The commit flag goes straight to queryOne, and exceptions
     * are not caught here.
     */
    public static Consent findByExternalId(DbConnection connection, String externalId, boolean commit) {
        Consent result = null;

        String sql = "SELECT * FROM " + tableName + " WHERE ExternalId = :dExternalId";
        ArrayList params = NamedQueryHelper.newParams();
        params.add(NamedQueryHelper.param("dExternalId", externalId));
        DataRecord record = NamedQueryHelper.queryOne(connection, sql, params, null, commit);
        if (record != null) {
            result = new Consent(record);
        }

        return result;
    }

    /**
     * When forceCompoundPrimaryKey is true, an existence check on all three key columns chooses
     * between an update and an insert. Otherwise an insert is always issued, and isNew only
     * decides whether the identity query is sent. markSaved is reached only when no exception was
     * thrown.
     */
    public void save(boolean forceCompoundPrimaryKey, DbConnection connection, boolean commit) throws PersistenceException {
        try {
            if (forceCompoundPrimaryKey) {
                //check contains keys
                boolean contains = false;
                // The same key-based parameter list serves both the existence select and the
                // update that may follow.
                ArrayList whereParams = buildValues(true);
                String sql = "select ConsentId from " + tableName + " where ConsentId = :dConsentId and Version=:dVersion and Ordinal=:dOrdinal";
                DataRecord record = NamedQueryHelper.queryOne(connection, sql, whereParams, null, false);
                if (record != null) {
                    contains = true;
                }

                if (contains) {
                    //issue an SQL update
                    sql = buildUpdateSql(true, tableName, keyColumns, new String[0]);
                    NamedQueryHelper.execute(connection, sql, whereParams, "", false);
                } else {
                    //issue an SQL insert
                    sql = buildInsertSql(tableName, timestampColumns, keyColumns);
                    ArrayList params = buildValues(false);
                    NamedQueryHelper.execute(connection, sql, params, "", false);

                }
            } else {
                boolean isNew = super.isNew(tableName, keyColumns);
                String sql = buildInsertSql(tableName, timestampColumns, keyColumns);
                ArrayList params = buildValues(false);
                // The value returned by execute is discarded here, unlike in Country.save, so no
                // generated key is copied back.
                NamedQueryHelper.execute(connection, sql, params, (isNew ? connection.getIdentityQuery() : ""), false);
            }
            super.markSaved();
        } finally {
            // The commit sits in finally, so it also runs after a failed statement. An
            // SQLException from the commit replaces any exception already in flight.
            if (commit) {
                try { connection.commit(); } catch (java.sql.SQLException e) { throw new PersistenceException(e.getMessage(), e); }
            }
        }
    }

    public void insert(DbConnection connection) throws PersistenceException {
        // Uses buildFullInsertSql with no key exclusion. There is no existence check, commit or
        // markSaved, so the caller handles the transaction.
        String sql = buildFullInsertSql(tableName, timestampColumns);
        ArrayList params = buildValues(false);
        NamedQueryHelper.execute(connection, sql, params, "", false);
    }

    public void update(DbConnection connection) throws PersistenceException {
        ArrayList whereParams = buildValues(true);
        // Country.save passes timestampColumns in this position, while this call passes an empty
        // array. No commit is made here.
        String sql = buildUpdateSql(true, tableName, keyColumns, new String[0]);
        NamedQueryHelper.execute(connection, sql, whereParams, "", false);
    }

    public static int countSinceLastUpdate(DbConnection connection, DateSource dateTime) throws PersistenceException {
        try {
            // Uses a positional parameter through DbSessionFactory. columnMap maps the Count name
            // onto the Ile alias of the select, which is why the Count value is then read.
            return DbSessionFactory.queryRecord(connection, "Select Count(*) as Ile From ConsentText Where LastUpdate >= ?", DbSessionFactory.dateParam(dateTime), DbSessionFactory.columnMap("Count", "Ile"), "", false).getInt("Count");
        } catch (DataAccessException ex) {
            // Both exception types end in the same PersistenceException text: the method tag, then
            // the connection info, then a fixed message. The original exception is not attached.
            throw new PersistenceException(
                    "[consentCountSinceLastUpdate]"
                    + connection.getConnectionInfo()
                    + "Wystąpił błąd przy odczycie ilości tekstów zgód w bazie");
        } catch (PersistenceException ex) {
            throw new PersistenceException(
                    "[consentCountSinceLastUpdate]"
                    + connection.getConnectionInfo()
                    + "Wystąpił błąd przy odczycie ilości tekstów zgód w bazie");
        }
    }

    public static ResultCursor findSinceLastUpdate(DbConnection connection, DateSource lastUpdateDateTime) throws PersistenceException {
        String sql = "select * from " + tableName + " where LastUpdate >= :dLastUpdate";
        ArrayList params = NamedQueryHelper.newParams();
        params.add(NamedQueryHelper.param("dLastUpdate", lastUpdateDateTime));
        // The cursor is returned open and its rows are shaped by ConsentMapper, so the caller must
        // close it.
        ResultCursor resultCursor = NamedQueryHelper.query(connection, sql, params, new ConsentMapper(), false);
        return resultCursor;
    }

    public static String formatKey(Integer consentId, String version, Integer ordinal) {
        // For example, (5, "v2", 3) gives "5;v2;3". A null consentId or ordinal throws a
        // NullPointerException, and a null version appears as "null".
        return consentId.toString() + ";" + version + ";" + ordinal.toString();
    }

    /**
     * Make a copy without saving
     */
    @Override
    public Object clone() {
        // Copies the field values into a fresh instance without touching the database.
        Consent cloned = new Consent();
        super.copyFields(cloned.fields);
        return cloned;
    }

}
