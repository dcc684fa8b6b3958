/*
 * Holds one CustomerDescription row and reads such rows in bulk through list(). list() takes a
 * where-clause with named parameters and orders rows by customer, type and ordinal. The finders
 * fold those rows into maps with putIfAbsent, so that order makes the lowest Ordinal win for each
 * key. Writes go through insert or update with no server-set columns. save chooses between them by
 * first asking whether the key's row exists.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.DbRecordBase;
import unnamed.NamedQueryHelper;
import unnamed.ResultCursor;
import unnamed.SqlParameter;

/**
 * One row of the CustomerDescription table: a value of a customer (its Type is DescType, its Value
 * the Description), keyed by CustomerId, DescType and Ordinal.
 */
public class CustomerAttribute extends DbRecordBase {

    private static final String TABLE = "CustomerDescription";
    /**
     * Ordinal is part of the key, so one customer can hold several values of the same type.
     */
    private static final String[] KEY = {"CustomerId", "DescType", "Ordinal"};

    public CustomerAttribute() {
        this(new DataMap());
    }

    /** From a CustomerDescription row. */
    public CustomerAttribute(DataRecord row) {
        // Only the three key columns and Description are copied; Description is copied with
        // copyStringField.
        values = new HashMap<String, Object>();
        copyField("CustomerId", row);
        copyField("DescType", row);
        copyField("Ordinal", row);
        copyStringField("Description", row);
        finishLoad();
    }

    public Integer getCustomerId() {
        return getInteger("CustomerId");
    }

    public void setCustomerId(Integer value) {
        setField("CustomerId", value);
    }

    public Integer getType() {
        return getInteger("DescType");
    }

    public void setType(Integer value) {
        setField("DescType", value);
    }

    public void setOrdinal(Integer value) {
        setField("Ordinal", value);
    }

    public String getValue() {
        return getString("Description");
    }

    public void setValue(String value) {
        setField("Description", value);
    }

    /** The customer's values of the given types, by type (of several ordinals the first). */
    public static HashMap<Integer, CustomerAttribute> findByCustomerAndTypes(DbConnection connection, int customerId,
            List<Integer> types, boolean commit) {
        ArrayList<SqlParameter> params = NamedQueryHelper.newParams();
        params.add(NamedQueryHelper.param("dCustomerId", customerId));
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < types.size(); i++) {
            // For types [3, 7] this builds ":dType0, :dType1" and binds dType0=3, dType1=7.
            in.append(i == 0 ? ":dType" : ", :dType").append(i);
            params.add(NamedQueryHelper.param("dType" + i, types.get(i)));
        }
        HashMap<Integer, CustomerAttribute> result = new HashMap<Integer, CustomerAttribute>();
        // An empty type list returns an empty map before any query, since "in ()" would not be
        // valid SQL.
        if (types.isEmpty()) {
            return result;
        }
        for (CustomerAttribute a : list(connection, "CustomerId = :dCustomerId and DescType in (" + in + ")",
                params, commit)) {
            // Rows of one type arrive in Ordinal order, so putIfAbsent keeps the lowest ordinal.
            result.putIfAbsent(a.getType(), a);
        }
        return result;
    }

    /** The values of this type of all customers, by customer (of several ordinals the first). */
    public static HashMap<Integer, CustomerAttribute> findByType(DbConnection connection, int type, boolean commit) {
        ArrayList<SqlParameter> params = NamedQueryHelper.newParams();
        params.add(NamedQueryHelper.param("dDescType", type));
        HashMap<Integer, CustomerAttribute> result = new HashMap<Integer, CustomerAttribute>();
        for (CustomerAttribute a : list(connection, "DescType = :dDescType", params, commit)) {
            // Within each customer the rows are ordered by Ordinal, so the first value of this
            // type is kept.
            result.putIfAbsent(a.getCustomerId(), a);
        }
        return result;
    }

    private static List<CustomerAttribute> list(DbConnection connection, String where,
            ArrayList<SqlParameter> params, boolean commit) {
        // The where text is pasted into the SQL. The finders here pass only fixed text and bind
        // their values as named parameters.
        ResultCursor cursor = NamedQueryHelper.query(connection, "select * from " + TABLE + " where " + where
                + " order by CustomerId, DescType, Ordinal", params, null, commit);
        List<CustomerAttribute> result = new ArrayList<CustomerAttribute>();
        while (cursor.next()) {
            result.add(new CustomerAttribute(cursor.getRecord()));
        }
        return result;
    }

    /** Deletes the customer's values of this type, all ordinals. */
    public static void deleteAttribute(DbConnection connection, int customerId, int type) {
        ArrayList<SqlParameter> params = NamedQueryHelper.newParams();
        params.add(NamedQueryHelper.param("dCustomerId", customerId));
        params.add(NamedQueryHelper.param("dDescType", type));
        NamedQueryHelper.executeUpdate(connection, "delete from " + TABLE
                + " where CustomerId = :dCustomerId and DescType = :dDescType", params, "", false);
    }

    public void insert(DbConnection connection) {
        // The public insert and update pass commit false, leaving the commit to the caller.
        insert(connection, false);
    }

    private void insert(DbConnection connection, boolean commit) {
        // The empty stamp list means no column is filled by the server.
        NamedQueryHelper.executeUpdate(connection, buildInsertSql(TABLE, new String[0], KEY), collectValues(false),
                "", commit);
        markSaved();
    }

    public void update(DbConnection connection) {
        update(connection, false);
    }

    private void update(DbConnection connection, boolean commit) {
        // KEY is the where-clause, so only the row with this CustomerId, DescType and Ordinal is
        // rewritten.
        NamedQueryHelper.executeUpdate(connection, buildUpdateSql(true, TABLE, KEY, new String[0]),
                collectValues(true), "", commit);
        markSaved();
    }

    /** With checkExisting the row of this key is updated when there is one; else it is inserted. */
    public void save(boolean checkExisting, DbConnection connection, boolean commit) {
        // The probe binds the record's collected values as the named parameters. When
        // checkExisting is false, save always inserts.
        if (checkExisting && NamedQueryHelper.findFirst(connection, "select CustomerId from " + TABLE
                + " where CustomerId = :dCustomerId and DescType = :dDescType and Ordinal = :dOrdinal",
                collectValues(true), null, false) != null) {
            update(connection, commit);
        } else {
            insert(connection, commit);
        }
    }
}
