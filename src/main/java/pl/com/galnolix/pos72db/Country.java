/*
 * Maps rows of the Country table, keyed by the single CountryId column. Each lookup builds a
 * named-parameter query, wraps the found row in a Country, and turns any Throwable into a
 * PersistenceException. Each lookup also commits in finally when dbCommit is set. save either
 * updates a known key or inserts; on SQL Server the insert is wrapped in identity-insert SQL from
 * the inherited helpers, and a generated key is written back into CountryId. listAll and
 * queryUpdatedSince return many rows, as a filled list or as an open cursor.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DbConnection;
import unnamed.DbEntity;
import unnamed.DbType;
import unnamed.NamedQueryHelper;
import unnamed.PersistenceException;
import unnamed.ResultCursor;

public class Country extends DbEntity implements Cloneable {

    /**
     * The key is static and shared by all instances; the audit and timestamp arrays below belong
     * to each instance.
     */
    private static String[] keyColumns = {
        "CountryId"
    };
    /**
     * Passed to buildInsertSql on both insert paths in save, where Consent passes its timestamp
     * columns instead.
     */
    private String[] auditColumns = {
        "LastUpdate",
        "Creation"
    };
    /**
     * Used only by the update branch of save.
     */
    private String[] timestampColumns = {
        "LastUpdate"
    };
    private static String tableName = "Country";

    public Country() {
        super();
        fillFromRow(new DataMap());
    }

    public Country(DataRecord row) {
        super();
        fillFromRow(row);
    }

    public void setCountryId(Integer value) {
        setValue("CountryId", value);
    }

    public Integer getCountryId() {
        return getInteger("CountryId");
    }

    public void setCurrencyId(Integer value) {
        setValue("CurrencyId", value);
    }

    public void setCode(String value) {
        setValue("Code", value);
    }

    public String getCode() {
        return getString("Code");
    }

    public void setName(String value) {
        setValue("Name", value);
    }

    public String getName() {
        return getString("Name");
    }

    public void setExternalId(String value) {
        setValue("ExternalId", value);
    }

    public String getExternalId() {
        return getString("ExternalId");
    }

    public void setIsActive(Integer value) {
        setValue("IsActive", value);
    }


    //Fields with definitions + setValue from row
    private void fillFromRow(DataRecord row) {
        // A fresh map is assigned before any read call, so each constructor starts from an empty
        // field set. Every column here uses the two-argument read.
        this.fields = new HashMap();

        this.readInteger("CountryId", row);
        this.readInteger("CurrencyId", row);

        this.readString("Code", row);
        this.readString("Name", row);
        this.readInteger("IsActive", row);

        this.readDate("Creation", row);
        this.readDate("LastUpdate", row);
        this.readString("ExternalId", row);

        // initFields runs only after every column is registered.
        super.initFields();
    }

    /**
     * Returns null when no row matches. queryOne is told not to commit, because the commit is
     * handled in finally.
     */
    public static Country findById(DbConnection dbConnection, int id, boolean dbCommit) throws PersistenceException {
        ArrayList params;
        String sql;
        Country result = null;
        try {
            params = NamedQueryHelper.newParams();
            sql = "select * from " + tableName + " where CountryId = :dCountryId";
            params.add(NamedQueryHelper.param("dCountryId", id));
            DataRecord record = NamedQueryHelper.queryOne(dbConnection, sql, params, null, false);
            if (record != null) {
                result = new Country(record);
            }
            return result;

        } catch (Throwable exc) {
            // Catching Throwable means runtime errors and Errors also come out as
            // PersistenceException, keeping the original as the cause.
            throw new PersistenceException(exc.getMessage(), exc);
        } finally {
            if (dbCommit) {
                // An SQLException thrown from this commit in finally replaces any exception
                // already in flight.
                try { dbConnection.commit(); } catch (java.sql.SQLException e) { throw new PersistenceException(e.getMessage(), e); }
            }
        }
    }

    /**
     * Same pattern as findById, matched on ExternalId, and it returns null when nothing matches.
     */
    public static Country findByExternalId(DbConnection dbConnection, String extId, boolean dbCommit) throws PersistenceException {
        ArrayList params;
        String sql;
        Country result = null;
        try {
            params = NamedQueryHelper.newParams();
            sql = "select * from " + tableName + " where ExternalId = :dExtId";
            params.add(NamedQueryHelper.param("dExtId", extId));
            DataRecord record = NamedQueryHelper.queryOne(dbConnection, sql, params, null, false);
            if (record != null) {
                result = new Country(record);
            }

            return result;

        } catch (Throwable exc) {
            throw new PersistenceException(exc.getMessage(), exc);
        } finally {
            if (dbCommit) {
                try { dbConnection.commit(); } catch (java.sql.SQLException e) { throw new PersistenceException(e.getMessage(), e); }
            }
        }
    }


    public static Country findByCode(DbConnection dbConnection, String code, boolean dbCommit) throws PersistenceException {
        ArrayList params;
        String sql;
        Country result = null;
        try {
            params = NamedQueryHelper.newParams();
            // Among rows that share a code, rows with IsActive 1 sort before rows with 0.
            sql = "select * from " + tableName + " where Code = :dCode order by IsActive desc";
            params.add(NamedQueryHelper.param("dCode", code));
            DataRecord record = NamedQueryHelper.queryOne(dbConnection, sql, params, null, false);
            if (record != null) {
                result = new Country(record);
            }

            return result;

        } catch (Throwable exc) {
            throw new PersistenceException(exc.getMessage(), exc);
        } finally {
            if (dbCommit) {
                try { dbConnection.commit(); } catch (java.sql.SQLException e) { throw new PersistenceException(e.getMessage(), e); }
            }
        }
    }


    /**
     * @param onlyActive - wybierać tylko aktywne
     */
    public static ArrayList<Country> listAll(DbConnection dbConnection, boolean onlyActive, boolean dbCommit) throws PersistenceException {
        // The list is empty rather than null when no rows match. Rows come in CountryId order,
        // filtered to IsActive=1 only when onlyActive is set.
        ArrayList<Country> result = new ArrayList<Country>();
        Country country;
        String sql;
        ArrayList params;
        try {
            params = NamedQueryHelper.newParams();
            sql = "select * from " + tableName;
            if (onlyActive) {
                sql += " where IsActive=1 ";
            }
            sql += " order by CountryId";
            ResultCursor resultCursor =
                    NamedQueryHelper.query(dbConnection, sql, params, null, false);
            // The inner finally closes the cursor even when building a Country from a row throws.
            try {
                while (resultCursor.next()) {
                    country = new Country(resultCursor.current());
                    result.add(country);
                }
            } finally {
                resultCursor.close();
            }
            return result;
        } catch (Throwable exc) {
            throw new PersistenceException(exc.getMessage(), exc);
        } finally {
            if (dbCommit) {
                try { dbConnection.commit(); } catch (java.sql.SQLException e) { throw new PersistenceException(e.getMessage(), e); }
            }
        }
    }


    /**
     * The cursor is returned open, so the caller must close it. dbCommit goes to the query call
     * itself instead of a commit in finally, and the table name is written literally in the SQL.
     */
    public static ResultCursor queryUpdatedSince(
            DbConnection dbConnection,
            boolean onlyActive,
            DateSource lastUpdateDateTime,
            boolean dbCommit) throws PersistenceException {
        String sql;
        ArrayList params;
        ResultCursor resultCursor = null;
        try {

            //Fetch the record
            params = NamedQueryHelper.newParams();
            params.add(NamedQueryHelper.param("dLastUpdate", lastUpdateDateTime));
            sql = "select * from Country where LastUpdate>=:dLastUpdate";
            if (onlyActive) {
                sql += " and IsActive=1 ";
            }
            sql += " order by CountryId";

            //Execute
            resultCursor =
                    NamedQueryHelper.query(dbConnection, sql, params, null, dbCommit);

        } catch (Throwable exc) {
            throw new PersistenceException(exc.getMessage(), exc);
        }

        return resultCursor;
    }

    public static int countSinceLastUpdate(
            DbConnection dbConnection,
            DateSource lastUpdateDateTime,
            boolean dbCommit) throws PersistenceException {
        int result;
        String sql;
        ArrayList params;
        // The connection info is read before the try so the catch can put it into its message.
        String connectionInfo = dbConnection.getConnectionInfo();
        try {

            //Fetch the record
            params = NamedQueryHelper.newParams();
            params.add(NamedQueryHelper.param("dLastUpdate", lastUpdateDateTime));
            sql = "select Count(*) as Ile from Country where LastUpdate>=:dLastUpdate";

            //Execute
            DataRecord record =
                    NamedQueryHelper.queryOne(dbConnection, sql, params, null, false);
            // The count is read through the Ile alias given in the select.
            result = record.getInt("Ile");

        } catch (Throwable exc) {
            // The failure becomes a fixed message, and the original exception is neither attached
            // nor included.
            throw new PersistenceException(
                    "[Pos72Country.countSinceLastUpdate]"
                    + connectionInfo
                    + "Wystąpił błąd przy odczycie ilości krajow z bazy");
        } finally {
            if (dbCommit) {
                try { dbConnection.commit(); } catch (java.sql.SQLException e) { throw new PersistenceException(e.getMessage(), e); }
            }
        }

        return result;
    }


    /**
     * Save the bean to the database.
     */
    public void save(boolean forceCompoundPrimaryKey, DbConnection dbConnection, boolean dbCommit) throws PersistenceException {
        try {
            if (forceCompoundPrimaryKey) {

                //check contains keys
                boolean contains = false;
                // The parameters are built from the key columns only; the update below binds every
                // value.
                ArrayList whereParams = this.buildParams(true, keyColumns);
                String sql = "select CountryId from " + tableName + " where CountryId = :dCountryId";
                DataRecord record = NamedQueryHelper.queryOne(dbConnection, sql, whereParams, null, false);
                if (record != null) {
                    contains = true;
                }

                if (contains) {
                    //issue an SQL update
                    sql = buildUpdateSql(true, tableName, keyColumns, timestampColumns);
                    // The update binds the full value list, while the existence check above bound
                    // only the key parameters.
                    NamedQueryHelper.execute(dbConnection, sql, this.buildValues(true), "", false);

                } else {
                    //issue an SQL insert
                    String insertIdentity = "";
                    if (dbConnection.getDbType() == DbType.MS_SQL_SERVER) {
                        insertIdentity = buildIdentityInsert(tableName, keyColumns, true);
                    }

                    boolean isNew = super.isNew(tableName, keyColumns);
                    // On other databases insertIdentity stays empty, so the statement is the plain
                    // insert with no suffix. On SQL Server it becomes prefix, insert and suffix,
                    // because the suffix is added only when the prefix is not empty.
                    sql = insertIdentity + buildInsertSql(tableName, auditColumns, keyColumns)
                            + (insertIdentity.isEmpty() ? "" : buildIdentitySuffix(tableName, keyColumns, true));
                    ArrayList params = this.buildValues(false);
                    int aiValue = NamedQueryHelper.execute(dbConnection, sql, params, (isNew ? dbConnection.getIdentityQuery() : ""), false);
                    // Any result other than -1 is written into CountryId, so the instance carries
                    // the key the database assigned.
                    if (aiValue != -1) {
                        setCountryId(aiValue);
                    }
                }
            } else {
                //issue an SQL insert
                String insertIdentity = "";
                if (dbConnection.getDbType() == DbType.MS_SQL_SERVER) {
                    insertIdentity = buildIdentityInsert(tableName, keyColumns, true);
                }

                boolean isNew = super.isNew(tableName, keyColumns);
                String sql = insertIdentity + buildInsertSql(tableName, auditColumns, keyColumns)
                        + (insertIdentity.isEmpty() ? "" : buildIdentitySuffix(tableName, keyColumns, true));
                ArrayList params = this.buildValues(false);
                int aiValue = NamedQueryHelper.execute(dbConnection, sql, params, (isNew ? dbConnection.getIdentityQuery() : ""), false);
                if (aiValue != -1) {
                    setCountryId(aiValue);
                }
            }

            // Reached only when no exception was thrown, so a failed save leaves the instance
            // unmarked.
            markSaved();
        } finally {
            if (dbCommit) {
                try { dbConnection.commit(); } catch (java.sql.SQLException e) { throw new PersistenceException(e.getMessage(), e); }
            }
        }
    }

    /**
     * Make a copy without saving
     */
    @Override
    public Object clone() {
        // Copies the field values into a fresh instance without touching the database.
        Country cloned = new Country();
        super.copyFields(cloned.fields);
        return cloned;
    }
}
