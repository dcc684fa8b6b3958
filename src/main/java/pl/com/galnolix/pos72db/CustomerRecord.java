/*
 * Holds one customer row as a column-value map, loaded from any record that carries the customer
 * columns and edited through setters, some of which write to a column with a different name. The
 * lookups by id and by external id share one private query that returns the matching row with the
 * highest CustomerId. save either updates the row found under the record's CustomerId or inserts
 * it, and the Creation and LastUpdate stamps are left to the base class's SQL builders.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.Amount;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.DbRecordBase;
import unnamed.DbVendor;
import unnamed.NamedQueryHelper;
import unnamed.ResultCursor;
import unnamed.SqlParameter;

/**
 * One row of the Customer table, keyed by CustomerId. Creation and LastUpdate are set by the
 * server: both on insert, LastUpdate on update.
 */
public class CustomerRecord extends DbRecordBase {

    /**
     * Table name concatenated into each statement.
     */
    private static final String TABLE = "Customer";
    private static final String[] KEY = {"CustomerId"};
    /**
     * Both stamps go to the insert builder, so a new row gets Creation and LastUpdate together.
     */
    private static final String[] INSERT_STAMPS = {"Creation", "LastUpdate"};
    /**
     * The update builder gets only LastUpdate, so a stored Creation keeps its value.
     */
    private static final String[] UPDATE_STAMPS = {"LastUpdate"};
    /**
     * Columns copied as plain values on load; the two stamp columns are dates and are loaded
     * separately.
     */
    private static final String[] COLUMNS = {"CustomerId", "ExternalId", "IsActive", "Name", "AbbrevName", "Town",
        "PostalCode", "Street", "House", "Apartment", "Poczta", "Powiat", "Wojewodztwo", "Gmina", "Phone", "Email",
        "Nip", "BankName", "BankAccount", "LevelNumber", "DiscountRate", "LoyaltyPoints", "IsRetail", "IsCustomer",
        "IsManufacturer", "IsSupplier", "IsShop", "IsCentralStore", "IsPerson", "DefaultPaymentForm",
        "DefaultPriceLevel", "DefaultPaymentTerm", "ShopNumber", "CountryId", "NameOnTransfer1", "NameOnTransfer2",
        "StatusFlag", "SyncLastUpdate"};

    public CustomerRecord() {
        // A new customer is built by the loading constructor from an empty DataMap.
        this(new DataMap());
    }

    /** The columns of the row that it has (a customer row, or a record carrying its columns). */
    public CustomerRecord(DataRecord row) {
        // Replaces the map, so the record holds only what is copied below before finishLoad closes
        // the load.
        values = new HashMap<String, Object>();
        for (String column : COLUMNS) {
            copyField(column, row);
        }
        copyDateField("Creation", row);
        copyDateField("LastUpdate", row);
        finishLoad();
    }

    /** A copy that is not saved. */
    public CustomerRecord copy() {
        // The copy gets a fresh record's map filled from this one's values; it keeps the same
        // CustomerId, so saving it with checkExisting updates the original's row.
        CustomerRecord copy = new CustomerRecord();
        copyValuesTo(copy.values);
        return copy;
    }

    public Integer getCustomerId() {
        return getInteger("CustomerId");
    }

    public void setCustomerId(int value) {
        setField("CustomerId", value);
    }

    public String getExternalId() {
        return getString("ExternalId");
    }

    public void setExternalId(String value) {
        setField("ExternalId", value);
    }

    public Integer getStatusFlag() {
        return getInteger("StatusFlag");
    }

    public DateSource getLastUpdate() {
        // Read straight from the map and converted with DateUtils rather than through a typed
        // getter.
        return DateUtils.toDateSource(values.get("LastUpdate"));
    }

    public void setActive(Integer value) {
        setField("IsActive", value);
    }

    public void setName(String value) {
        setField("Name", value);
    }

    public void setAbbrevName(String value) {
        setField("AbbrevName", value);
    }

    /**
     * Some setter names differ from the columns they write: City writes Town, ZipCode writes
     * PostalCode, and DiscountLevel below writes LevelNumber.
     */
    public void setCity(String value) {
        setField("Town", value);
    }

    public void setZipCode(String value) {
        setField("PostalCode", value);
    }

    public void setStreet(String value) {
        setField("Street", value);
    }

    public void setHouse(String value) {
        setField("House", value);
    }

    public void setApartment(String value) {
        setField("Apartment", value);
    }

    public void setPoczta(String value) {
        setField("Poczta", value);
    }

    public void setPowiat(String value) {
        setField("Powiat", value);
    }

    public void setWojewodztwo(String value) {
        setField("Wojewodztwo", value);
    }

    public void setGmina(String value) {
        setField("Gmina", value);
    }

    public void setPhone(String value) {
        setField("Phone", value);
    }

    public void setEmail(String value) {
        setField("Email", value);
    }

    public void setNip(String value) {
        setField("Nip", value);
    }

    public void setBankName(String value) {
        setField("BankName", value);
    }

    public void setBankAccount(String value) {
        setField("BankAccount", value);
    }

    public void setDiscountLevel(Integer value) {
        setField("LevelNumber", value);
    }

    public void setDiscountRate(Amount value) {
        setField("DiscountRate", value);
    }

    public void setLoyaltyPoints(Amount value) {
        setField("LoyaltyPoints", value);
    }

    public void setRetail(Integer value) {
        setField("IsRetail", value);
    }

    public void setCustomer(Integer value) {
        setField("IsCustomer", value);
    }

    public void setManufacturer(Integer value) {
        setField("IsManufacturer", value);
    }

    public void setSupplier(Integer value) {
        setField("IsSupplier", value);
    }

    public void setShop(Integer value) {
        setField("IsShop", value);
    }

    public void setCentralStore(Integer value) {
        setField("IsCentralStore", value);
    }

    public void setIsPerson(Integer value) {
        setField("IsPerson", value);
    }

    public void setDefaultPaymentForm(Integer value) {
        setField("DefaultPaymentForm", value);
    }

    public void setDefaultPriceLevel(Integer value) {
        setField("DefaultPriceLevel", value);
    }

    public void setDefaultPaymentTerm(Integer value) {
        setField("DefaultPaymentTerm", value);
    }

    public void setShopNumber(Integer value) {
        setField("ShopNumber", value);
    }

    public void setCountryId(Integer value) {
        setField("CountryId", value);
    }

    public void setNameOnTransfer1(String value) {
        setField("NameOnTransfer1", value);
    }

    public void setNameOnTransfer2(String value) {
        setField("NameOnTransfer2", value);
    }

    /** Null when there is no such customer; activeOnly leaves out inactive ones. */
    public static CustomerRecord findById(DbConnection connection, int customerId, boolean activeOnly,
            boolean commit) {
        // The id is bound as :dCustomerId; only the WHERE fragment is fixed text.
        return find(connection, "CustomerId = :dCustomerId", NamedQueryHelper.param("dCustomerId", customerId),
                activeOnly, commit);
    }

    /** The customer with the highest id of those with this ExternalId, or null. */
    public static CustomerRecord findByExternalId(DbConnection connection, String externalId, boolean activeOnly,
            boolean commit) {
        // Several customers may share an external id, and find's descending order puts the highest
        // id first, so ids 7 and 12 give customer 12.
        return find(connection, "ExternalId = :dExternalId", NamedQueryHelper.param("dExternalId", externalId),
                activeOnly, commit);
    }

    public static Integer findIdByExternalId(DbConnection connection, String externalId, boolean commit) {
        // Inactive customers count here, since activeOnly is false.
        CustomerRecord found = findByExternalId(connection, externalId, false, commit);
        return found == null ? null : found.getCustomerId();
    }

    /** {CustomerId, ExternalId} of the customers with these external ids, by external id. */
    public static HashMap<String, DataRecord> findByExternalIds(DbConnection connection, ArrayList<String> externalIds,
            boolean commit) {
        // External ids with no customer get no entry, and an id repeated in the list is looked up
        // again but still ends up as a single key.
        HashMap<String, DataRecord> result = new HashMap<String, DataRecord>();
        for (String externalId : externalIds) {
            // One query per external id, each made through findByExternalId.
            CustomerRecord found = findByExternalId(connection, externalId, false, commit);
            if (found != null) {
                result.put(externalId, new DataMap().put("CustomerId", found.getCustomerId())
                        .put("ExternalId", externalId));
            }
        }
        return result;
    }

    private static CustomerRecord find(DbConnection connection, String where, SqlParameter param, boolean activeOnly,
            boolean commit) {
        ArrayList<SqlParameter> params = NamedQueryHelper.newParams();
        params.add(param);
        // Only the caller's fixed fragment and the IsActive filter are pasted in; the value
        // travels in param.
        String sql = "select * from " + TABLE + " where " + where + (activeOnly ? " and IsActive = 1" : "")
                + " order by CustomerId desc";
        ResultCursor cursor = NamedQueryHelper.query(connection, sql, params, null, commit);
        // Only the first row is read, and no row gives null.
        return cursor.next() ? new CustomerRecord(cursor.getRecord()) : null;
    }

    /**
     * With checkExisting an existing CustomerId row is updated and anything else inserted (under
     * its CustomerId when it has one); without it the row is inserted. A new id is written back.
     */
    public void save(boolean checkExisting, boolean keyDb, DbConnection connection, boolean commit) {
        // Without checkExisting, or with no CustomerId yet, found stays false and the row is
        // inserted.
        boolean found = false;
        if (checkExisting && getCustomerId() != null) {
            // The probe takes its :dCustomerId from the record's collected values and only tests
            // whether a row comes back.
            found = NamedQueryHelper.findFirst(connection, "select CustomerId from " + TABLE
                    + " where CustomerId = :dCustomerId", collectValues(true), null, false) != null;
        }
        if (found) {
            // Removing Creation keeps the loaded creation stamp out of the update's values; after
            // save the record no longer holds it.
            values.remove("Creation");
            // Update with LastUpdate as its only stamp.
            NamedQueryHelper.executeUpdate(connection, buildUpdateSql(true, TABLE, KEY, UPDATE_STAMPS),
                    collectValues(true), "", false);
        } else {
            // Insert with both stamps, wrapped in the identity prefix and suffix on MS SQL Server
            // only.
            String sql = (connection.getVendor() == DbVendor.MS_SQL_SERVER ? buildIdentityPrefix(TABLE, KEY, true) : "")
                    + buildInsertSql(TABLE, INSERT_STAMPS, KEY)
                    + (connection.getVendor() == DbVendor.MS_SQL_SERVER ? buildIdentitySuffix(TABLE, KEY, true) : "");
            // With keyDb the identity query reads the generated id back; otherwise an empty query
            // is passed, and a result of -1 leaves the record's id as it was.
            int id = NamedQueryHelper.executeUpdate(connection, sql, collectValues(false),
                    keyDb ? connection.getIdentityQuery() : "", false);
            if (id != -1) {
                setCustomerId(id);
            }
        }
        // Both branches end here, so the record is marked saved whichever statement ran.
        markSaved();
    }
}
