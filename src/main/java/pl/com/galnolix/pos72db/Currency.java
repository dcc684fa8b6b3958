/*
 * Maps rows of the Currency table. findByExternalId is its only lookup, and fillFromRow registers
 * the eleven columns before initFields. The lookup returns null when nothing matches. It rethrows
 * a PersistenceException wrapped in a plain Exception and commits in finally when dbCommit is set.
 * getId reads the same CurrencyId value as getCurrencyId.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.DbEntity;
import unnamed.NamedQueryHelper;
import unnamed.PersistenceException;

public class Currency extends DbEntity implements Cloneable {

    private String[] keyColumns = {
        "CurrencyId"
    };
    private String[] auditColumns = {
        "LastUpdate",
        "Creation"
    };
    private String[] timestampColumns = {
        "LastUpdate"
    };
    private static String tableName = "Currency";

    /**
     * Only PersistenceException is caught and wrapped; other exceptions pass through unchanged.
     */
    public static Currency findByExternalId(DbConnection dbConnection, String extId, boolean dbCommit) throws Exception {
        ArrayList params;
        String sql;
        Currency result = null;
        try {
            sql = "select * from " + tableName + " where ExternalId = :dExtId";
            params = NamedQueryHelper.newParams();
            params.add(NamedQueryHelper.param("dExtId", extId));
            DataRecord record = NamedQueryHelper.queryOne(dbConnection, sql, params, null, false);
            if (record == null) {
                return null;
            }

            result = new Currency(record);

            return result;

        } catch (PersistenceException exc) {
            throw new Exception(exc.getMessage(), exc);
        } finally {
            if (dbCommit) {
                // The method declares Exception, so an SQLException from this commit leaves it
                // directly and replaces any exception already in flight.
                dbConnection.commit();
            }
        }
    }

    public Currency() {
        super();
        fillFromRow(new DataMap());
    }

    public Currency(DataRecord row) {
        super();
        fillFromRow(row);
    }

    public Integer getCurrencyId() {
        return getInteger("CurrencyId");
    }

    public Integer getId() {
        return getCurrencyId();
    }

    //Fields with definitions + setValue from row
    private void fillFromRow(DataRecord row) {
        // A fresh map is assigned before any read call. The columns mix the two-argument read with
        // the form given false as a third argument.
        this.fields = new HashMap();

        this.readInteger("CurrencyId", row);
        this.readInteger("IsActive", row, false);
        this.readString("Name", row, false);
        this.readString("Code", row, false);
        this.readDecimal("Rate", row, false);
        this.readInteger("IsPayoutAllowed", row);
        this.readInteger("IsDefault", row);
        this.readString("ExternalId", row);
        this.readDate("Creation", row, false);
        this.readDate("LastUpdate", row, false);
        this.readInteger("HideOnPos", row);

        // initFields runs only after every column is registered.
        super.initFields();
    }

    /**
     * Make a copy without saving
     */
    @Override
    public Object clone() {
        // Copies the field values into a fresh instance without touching the database.
        Currency cloned = new Currency();
        super.copyFields(cloned.fields);
        return cloned;
    }

}
