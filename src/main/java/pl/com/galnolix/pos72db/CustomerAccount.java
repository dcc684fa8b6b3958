package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.Amount;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DbConnection;
import unnamed.DbRecordBase;
import unnamed.DbVendor;
import unnamed.NamedQueryHelper;
import unnamed.SqlParameter;

/**
 * One row of the CustomerAccount table (an account that cards are tied to), keyed by AccountId.
 * Creation and LastUpdate are set by the server: both on insert, LastUpdate on update.
 */
public class CustomerAccount extends DbRecordBase {

    private static final String TABLE = "CustomerAccount";
    private static final String[] KEY = {"AccountId"};
    private static final String[] INSERT_STAMPS = {"Creation", "LastUpdate"};
    private static final String[] UPDATE_STAMPS = {"LastUpdate"};
    private static final String[] COLUMNS = {"AccountId", "CustomerId", "Type", "IsActive", "Name",
        "InitialBalance", "Balance", "ExternalId"};

    public CustomerAccount() {
        this(new DataMap());
    }

    /** The account columns of the row (a CustomerAccount row as another database holds it). */
    public CustomerAccount(DataRecord row) {
        values = new HashMap<String, Object>();
        for (String column : COLUMNS) {
            copyField(column, row);
        }
        copyDateField("LastUpdateBalance", row);
        finishLoad();
    }

    public Integer getAccountId() {
        return getInteger("AccountId");
    }

    public Integer getCustomerId() {
        return getInteger("CustomerId");
    }

    public void setCustomerId(Integer value) {
        setField("CustomerId", value);
    }

    public void setType(Integer value) {
        setField("Type", value);
    }

    public void setActive(int value) {
        setField("IsActive", value);
    }

    public void setName(String value) {
        setField("Name", value);
    }

    public void setInitialBalance(Amount value) {
        setField("InitialBalance", value);
    }

    public void setBalance(Amount value) {
        setField("Balance", value);
    }

    /** Null when there is no such account; activeOnly leaves out inactive ones. */
    public static CustomerAccount findById(DbConnection connection, int accountId, boolean activeOnly,
            boolean commit) {
        ArrayList<SqlParameter> params = NamedQueryHelper.newParams();
        params.add(NamedQueryHelper.param("dAccountId", accountId));
        DataRecord row = NamedQueryHelper.findFirst(connection, "select * from " + TABLE
                + " where AccountId = :dAccountId" + (activeOnly ? " and IsActive = 1" : ""), params, null, commit);
        return row == null ? null : new CustomerAccount(row);
    }

    /** Marks the account changed at the given time, so that it is sent on with the customer. */
    public static void markUpdated(DbConnection connection, int accountId, DateSource when, boolean commit) {
        ArrayList<SqlParameter> params = NamedQueryHelper.newParams();
        params.add(NamedQueryHelper.param("dAccountId", accountId));
        params.add(NamedQueryHelper.param("dLastUpdate", when));
        NamedQueryHelper.executeUpdate(connection, "update " + TABLE
                + " set LastUpdate = :dLastUpdate where AccountId = :dAccountId", params, "", commit);
    }

    /**
     * With checkExisting an existing AccountId row is updated and anything else inserted (under
     * its AccountId when it has one); without it the row is inserted. A new id is written back.
     */
    public void save(boolean checkExisting, boolean keyDb, DbConnection connection, boolean commit) {
        if (checkExisting && getAccountId() != null && findById(connection, getAccountId(), false, false) != null) {
            NamedQueryHelper.executeUpdate(connection, buildUpdateSql(true, TABLE, KEY, UPDATE_STAMPS),
                    collectValues(true), "", commit);
        } else {
            String sql = (connection.getVendor() == DbVendor.MS_SQL_SERVER ? buildIdentityPrefix(TABLE, KEY, true) : "")
                    + buildInsertSql(TABLE, INSERT_STAMPS, KEY)
                    + (connection.getVendor() == DbVendor.MS_SQL_SERVER ? buildIdentitySuffix(TABLE, KEY, true) : "");
            int id = NamedQueryHelper.executeUpdate(connection, sql, collectValues(false),
                    keyDb ? connection.getIdentityQuery() : "", commit);
            if (id != -1) {
                setField("AccountId", id);
            }
        }
        markSaved();
    }
}
