/*
 * Reads, inserts and deletes the rows of CustomerPersonType that tie a customer to person types.
 * findByCustomerId builds one link per stored row, and sameKey compares two links by both key
 * columns. delete and insert each change a single row. No statement here commits, because false is
 * passed as the commit flag each time.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.DbRecordBase;
import unnamed.NamedQueryHelper;
import unnamed.ResultCursor;
import unnamed.SqlParameter;

/** One row of the CustomerPersonType table: a customer is a person of this type. */
public class PersonTypeLink extends DbRecordBase {

    private static final String TABLE = "CustomerPersonType";
    private static final String[] KEY = {"CustomerId", "PersonTypeId"};

    public PersonTypeLink() {
        values = new HashMap<String, Object>();
    }

    public Integer getCustomerId() {
        return getInteger("CustomerId");
    }

    public void setCustomerId(Integer value) {
        setField("CustomerId", value);
    }

    public Integer getPersonTypeId() {
        return getInteger("PersonTypeId");
    }

    public void setPersonTypeId(Integer value) {
        setField("PersonTypeId", value);
    }

    /**
     * Objects.equals makes this null-safe: two links with null CustomerId and equal PersonTypeId
     * count as the same.
     */
    public static boolean sameKey(PersonTypeLink a, PersonTypeLink b) {
        return Objects.equals(a.getCustomerId(), b.getCustomerId())
                && Objects.equals(a.getPersonTypeId(), b.getPersonTypeId());
    }

    /** The customer's links; the list may be changed. */
    public static List<PersonTypeLink> findByCustomerId(DbConnection connection, int customerId) {
        ArrayList<SqlParameter> params = NamedQueryHelper.newParams();
        params.add(NamedQueryHelper.param("dCustomerId", customerId));
        // Rows come ordered by PersonTypeId, so the list is in ascending type order.
        ResultCursor cursor = NamedQueryHelper.query(connection, "select * from " + TABLE
                + " where CustomerId = :dCustomerId order by PersonTypeId", params, null, false);
        List<PersonTypeLink> result = new ArrayList<PersonTypeLink>();
        while (cursor.next()) {
            DataRecord row = cursor.getRecord();
            PersonTypeLink link = new PersonTypeLink();
            // Only the two key columns are copied; any other column of the table is dropped.
            link.setCustomerId(row.getInteger("CustomerId"));
            link.setPersonTypeId(row.getInteger("PersonTypeId"));
            result.add(link);
        }
        return result;
    }

    public static void delete(DbConnection connection, Integer customerId, Integer personTypeId) {
        ArrayList<SqlParameter> params = NamedQueryHelper.newParams();
        params.add(NamedQueryHelper.param("dCustomerId", customerId));
        params.add(NamedQueryHelper.param("dPersonTypeId", personTypeId));
        NamedQueryHelper.executeUpdate(connection, "delete from " + TABLE
                + " where CustomerId = :dCustomerId and PersonTypeId = :dPersonTypeId", params, "", false);
    }

    public void insert(DbConnection connection) {
        // Passes an empty second column array to buildInsertSql, where Operator passes its audit
        // columns, so only the key columns are listed.
        NamedQueryHelper.executeUpdate(connection, buildInsertSql(TABLE, new String[0], KEY), collectValues(false),
                "", false);
        markSaved();
    }
}
