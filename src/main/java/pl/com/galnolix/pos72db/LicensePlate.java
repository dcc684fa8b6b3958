package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import unnamed.DbConnection;
import unnamed.DbRecordBase;
import unnamed.NamedQueryHelper;
import unnamed.SqlParameter;

/**
 * One row of the LicensePlate table: a registration number of a customer, keyed by CustomerId and
 * NumberFormat (the number as stored, NumberOrg as it was written). PlateType 1 is a number tied
 * to a card (LicensePlateCard), 0 one of the customer.
 */
public class LicensePlate extends DbRecordBase {

    private static final String TABLE = "LicensePlate";
    private static final String[] KEY = {"CustomerId", "NumberFormat"};

    public LicensePlate() {
        values = new HashMap<String, Object>();
    }

    public int getCustomerId() {
        return getInteger("CustomerId");
    }

    public void setCustomerId(int value) {
        setField("CustomerId", value);
    }

    public String getNumberFormat() {
        return getString("NumberFormat");
    }

    public void setNumberFormat(String value) {
        setField("NumberFormat", value);
    }

    public String getNumberOrg() {
        return getString("NumberOrg");
    }

    public void setNumberOrg(String value) {
        setField("NumberOrg", value);
    }

    public void setPlateType(int value) {
        setField("PlateType", value);
    }

    /** The same customer and number. */
    public static boolean sameNumber(LicensePlate a, LicensePlate b) {
        return a.getCustomerId() == b.getCustomerId() && Objects.equals(a.getNumberFormat(), b.getNumberFormat());
    }

    /** The same number as written and of the same type. */
    public static boolean sameData(LicensePlate a, LicensePlate b) {
        return Objects.equals(a.getNumberOrg(), b.getNumberOrg())
                && Objects.equals(a.getInteger("PlateType"), b.getInteger("PlateType"));
    }

    public static void deleteByNumber(DbConnection connection, int customerId, String numberFormat, boolean commit) {
        ArrayList<SqlParameter> params = NamedQueryHelper.newParams();
        params.add(NamedQueryHelper.param("dCustomerId", customerId));
        params.add(NamedQueryHelper.param("dNumberFormat", numberFormat));
        NamedQueryHelper.executeUpdate(connection, "delete from " + TABLE
                + " where CustomerId = :dCustomerId and NumberFormat = :dNumberFormat", params, "", commit);
    }

    /** With checkExisting the customer's row of this number is updated when there is one; else it is inserted. */
    public void save(boolean checkExisting, DbConnection connection, boolean commit) {
        if (checkExisting && NamedQueryHelper.findFirst(connection, "select CustomerId from " + TABLE
                + " where CustomerId = :dCustomerId and NumberFormat = :dNumberFormat", collectValues(true), null,
                false) != null) {
            update(connection, commit);
        } else {
            NamedQueryHelper.executeUpdate(connection, buildInsertSql(TABLE, new String[0], KEY),
                    collectValues(false), "", commit);
            markSaved();
        }
    }

    public void update(DbConnection connection, boolean commit) {
        NamedQueryHelper.executeUpdate(connection, buildUpdateSql(false, TABLE, KEY, new String[0]),
                collectValues(false), "", commit);
        markSaved();
    }
}
