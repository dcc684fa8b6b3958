/*
 * Keeps one loyalty-card row as a map of column values held by DbRecordBase, filled column by
 * column from a query row, or from an empty record for a new card, and then changed through the
 * setters. The static finders read one card by its id, or the cards of the customers with an
 * external id. save either updates the row in place or inserts it, reading back a
 * database-generated id when asked. update is also called on its own for a card known to exist.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DbConnection;
import unnamed.DbRecordBase;
import unnamed.DbVendor;
import unnamed.NamedQueryHelper;
import unnamed.ResultCursor;
import unnamed.SqlParameter;

/** One row of the CustomerCard table (a customer's loyalty card), keyed by CustomerCardId. */
public class CustomerCard extends DbRecordBase {

    /**
     * Table name pasted into every statement, so no query here takes the table as a parameter.
     */
    private static final String TABLE = "CustomerCard";
    /**
     * Key column list handed to the base class's insert and update builders.
     */
    private static final String[] KEY = {"CustomerCardId"};
    /**
     * Columns copied as plain values on load; the three date columns are left out here and copied
     * separately with copyDateField.
     */
    private static final String[] COLUMNS = {"CustomerCardId", "CustomerId", "AccountId", "CardCode", "CardType",
        "IsActive", "IsSuspended", "ExternalId", "Owner", "Desc1", "Desc2"};

    public CustomerCard() {
        // A new card is built by the loading constructor from an empty DataMap, so it goes through
        // the same steps as a card read from the database.
        this(new DataMap());
    }

    private CustomerCard(DataRecord row) {
        // A fresh map for each record, filled by the steps below before finishLoad runs last.
        values = new HashMap<String, Object>();
        for (String column : COLUMNS) {
            copyField(column, row);
        }
        // ValidFrom, ValidUntil and Invalidated go through copyDateField instead of copyField.
        copyDateField("ValidFrom", row);
        copyDateField("ValidUntil", row);
        copyDateField("Invalidated", row);
        finishLoad();
    }

    public Integer getCardId() {
        return getInteger("CustomerCardId");
    }

    public void setCardId(Integer value) {
        setField("CustomerCardId", value);
    }

    public Integer getAccountId() {
        return getInteger("AccountId");
    }

    public void setAccountId(Integer value) {
        setField("AccountId", value);
    }

    public String getCardCode() {
        return getString("CardCode");
    }

    public void setCardCode(String value) {
        setField("CardCode", value);
    }

    public void setCardType(int value) {
        setField("CardType", value);
    }

    public void setCustomerId(Integer value) {
        setField("CustomerId", value);
    }

    public void setActive(Integer value) {
        setField("IsActive", value);
    }

    public void setSuspended(Integer value) {
        setField("IsSuspended", value);
    }

    public void setValidFrom(DateSource value) {
        setDateField("ValidFrom", value);
    }

    public void setValidUntil(DateSource value) {
        setDateField("ValidUntil", value);
    }

    public void setInvalidated(DateSource value) {
        setDateField("Invalidated", value);
    }

    public void setOwner(String value) {
        setField("Owner", value);
    }

    public void setDesc1(String value) {
        setField("Desc1", value);
    }

    public void setDesc2(String value) {
        setField("Desc2", value);
    }

    public void setExternalId(String value) {
        setField("ExternalId", value);
    }

    /** Null when there is no such card; activeOnly leaves out inactive ones. */
    public static CustomerCard findById(DbConnection connection, int cardId, boolean activeOnly, boolean commit) {
        ArrayList<SqlParameter> params = NamedQueryHelper.newParams();
        // The id is bound by name to :dCustomerCardId and never enters the SQL text; only the
        // fixed IsActive filter is concatenated.
        params.add(NamedQueryHelper.param("dCustomerCardId", cardId));
        DataRecord row = NamedQueryHelper.findFirst(connection, "select * from " + TABLE
                + " where CustomerCardId = :dCustomerCardId" + (activeOnly ? " and IsActive = 1" : ""), params, null,
                commit);
        // No row from findFirst becomes null for the caller rather than an empty card.
        return row == null ? null : new CustomerCard(row);
    }

    /**
     * The cards of the customers with this ExternalId, in card order: CardCode, and whether the
     * card and its account (none: not) are active as IsActiveCustomerCard, IsActiveCustomerAccount.
     */
    public static ArrayList<DataRecord> findByCustomerExtId(DbConnection connection, String externalId,
            boolean commit) {
        ArrayList<SqlParameter> params = NamedQueryHelper.newParams();
        params.add(NamedQueryHelper.param("dExternalId", externalId));
        // The left join plus coalesce keeps a card whose AccountId matches no account and reports
        // IsActiveCustomerAccount as 0 for it; a customer with no cards gives no rows, so the list
        // comes back empty.
        ResultCursor cursor = NamedQueryHelper.query(connection, "select cc.CardCode,"
                + " cc.IsActive as IsActiveCustomerCard, coalesce(acc.IsActive, 0) as IsActiveCustomerAccount"
                + " from CustomerCard cc join Customer c on c.CustomerId = cc.CustomerId"
                + " left join CustomerAccount acc on acc.AccountId = cc.AccountId"
                + " where c.ExternalId = :dExternalId order by cc.CustomerCardId", params, null, commit);
        ArrayList<DataRecord> result = new ArrayList<DataRecord>();
        // Every row is copied out before returning; an external id shared by two customers gives
        // the cards of both in one list, ordered by card id.
        while (cursor.next()) {
            result.add(cursor.getRecord());
        }
        return result;
    }

    /**
     * With checkExisting an existing CustomerCardId row is updated and anything else inserted
     * (under its CustomerCardId when it has one); without it the row is inserted. A new id is
     * written back.
     */
    public void save(boolean checkExisting, boolean keyDb, DbConnection connection, boolean commit) {
        // The probe also finds inactive cards (activeOnly false) and does not commit; a card with
        // a null id skips it and is inserted.
        if (checkExisting && getCardId() != null && findById(connection, getCardId(), false, false) != null) {
            update(connection, commit);
            return;
        }
        // Only on MS SQL Server is the insert wrapped in the base class's identity prefix and
        // suffix; other vendors run the bare insert.
        String sql = (connection.getVendor() == DbVendor.MS_SQL_SERVER ? buildIdentityPrefix(TABLE, KEY, true) : "")
                + buildInsertSql(TABLE, new String[0], KEY)
                + (connection.getVendor() == DbVendor.MS_SQL_SERVER ? buildIdentitySuffix(TABLE, KEY, true) : "");
        // With keyDb the connection's identity query is passed to read the new id back; otherwise
        // an empty query is passed, and a result of -1 leaves the record's id as it was.
        int id = NamedQueryHelper.executeUpdate(connection, sql, collectValues(false),
                keyDb ? connection.getIdentityQuery() : "", commit);
        if (id != -1) {
            setCardId(id);
        }
        // Reached on the insert path only; the update branch marks the record saved inside update.
        markSaved();
    }

    /** Writes every column of the row with this CustomerCardId. */
    public void update(DbConnection connection, boolean commit) {
        // No stamp columns (the empty array) and an empty identity query, since the row already
        // has its id.
        NamedQueryHelper.executeUpdate(connection, buildUpdateSql(true, TABLE, KEY, new String[0]),
                collectValues(true), "", commit);
        markSaved();
    }
}
