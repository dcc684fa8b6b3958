/*
 * Reads and writes customer bank accounts as records. find loads the first matching row by id or
 * external id and copies the known columns into a new object, and the setters change single
 * fields. save then either updates the row by its key or inserts it, taking a generated id back.
 * The base class builds the update and insert SQL from TABLE and KEY, with extra wrapping on MS
 * SQL Server.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.DbRecordBase;
import unnamed.DbVendor;
import unnamed.NamedQueryHelper;
import unnamed.SqlParameter;

/** One row of the CustomerBankAccount table: a bank account of a customer, keyed by BankAccountId. */
public class BankAccount extends DbRecordBase {

    private static final String TABLE = "CustomerBankAccount";
    private static final String[] KEY = {"BankAccountId"};
    /**
     * The columns copied from a loaded row; a column not listed here is not carried into the
     * object.
     */
    private static final String[] COLUMNS = {"BankAccountId", "CustomerId", "Number", "OriginalNumber", "Suffix",
        "Name", "IsDefault", "OnVatList", "BankId", "CurrencyId", "Type", "IsActive", "ExternalId"};

    /**
     * Goes through the loading constructor with an empty DataMap, so a new account starts from a
     * row with no fields.
     */
    public BankAccount() {
        this(new DataMap());
    }

    private BankAccount(DataRecord row) {
        values = new HashMap<String, Object>();
        for (String column : COLUMNS) {
            copyField(column, row);
        }
        finishLoad();
    }

    public void setId(Integer value) {
        setField("BankAccountId", value);
    }

    public String getNumber() {
        return getString("Number");
    }

    public void setNumber(String value) {
        setField("Number", value);
    }

    public void setOriginalNumber(String value) {
        setField("OriginalNumber", value);
    }

    public void setSuffix(String value) {
        setField("Suffix", value);
    }

    public void setName(String value) {
        setField("Name", value);
    }

    public void setDefault(Integer value) {
        setField("IsDefault", value);
    }

    /** Whether the account is on the tax office's list of VAT payers' accounts. */
    public void setOnVatList(Integer value) {
        setField("OnVatList", value);
    }

    public void setBankId(Integer value) {
        setField("BankId", value);
    }

    public void setCurrencyId(int value) {
        setField("CurrencyId", value);
    }

    public void setCustomerId(Integer value) {
        setField("CustomerId", value);
    }

    public void setType(Integer value) {
        setField("Type", value);
    }

    public void setActive(Integer value) {
        setField("IsActive", value);
    }

    public void setExternalId(String value) {
        setField("ExternalId", value);
    }

    public static BankAccount findById(DbConnection connection, int id, boolean commit) {
        return find(connection, "BankAccountId = :dKey", id, commit);
    }

    public static BankAccount findByExternalId(DbConnection connection, String externalId, boolean commit) {
        return find(connection, "ExternalId = :dKey", externalId, commit);
    }

    private static BankAccount find(DbConnection connection, String where, Object key, boolean commit) {
        ArrayList<SqlParameter> params = NamedQueryHelper.newParams();
        params.add(NamedQueryHelper.param("dKey", key));
        // Ordered by BankAccountId so that when several rows match, for example two with the same
        // ExternalId, the one with the lowest id is returned; null when none matches.
        DataRecord row = NamedQueryHelper.findFirst(connection, "select * from " + TABLE + " where " + where
                + " order by BankAccountId", params, null, commit);
        return row == null ? null : new BankAccount(row);
    }

    /**
     * With checkExisting an existing BankAccountId row is updated and anything else inserted (under
     * its BankAccountId when it has one); without it the row is inserted.
     */
    public void save(boolean checkExisting, DbConnection connection, boolean commit) {
        Integer id = getInteger("BankAccountId");
        // The existence check runs with commit false. With checkExisting true, id 12 and row 12
        // present, the row is updated; a null id or a missing row falls through to the insert.
        if (checkExisting && id != null && findById(connection, id, false) != null) {
            NamedQueryHelper.executeUpdate(connection, buildUpdateSql(true, TABLE, KEY, new String[0]),
                    collectValues(true), "", commit);
        } else {
            // Only MS SQL Server gets the identity prefix and suffix around the insert; other
            // vendors run the bare insert.
            String sql = (connection.getVendor() == DbVendor.MS_SQL_SERVER ? buildIdentityPrefix(TABLE, KEY, true) : "")
                    + buildInsertSql(TABLE, new String[0], KEY)
                    + (connection.getVendor() == DbVendor.MS_SQL_SERVER ? buildIdentitySuffix(TABLE, KEY, true) : "");
            int newId = NamedQueryHelper.executeUpdate(connection, sql, collectValues(false), "", commit);
            // -1 means no generated id came back, so the id already set is kept; a result of 57
            // would become BankAccountId 57.
            if (newId != -1) {
                setId(newId);
            }
        }
        markSaved();
    }
}
