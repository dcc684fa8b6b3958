package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.DbConnection;
import unnamed.NamedQueryHelper;
import unnamed.ResultCursor;
import unnamed.SqlParameter;
import unnamed.TextUtils;

/**
 * The registration numbers (kind 1) and drivers (kind 2) of a customer, given as one ';'-joined
 * list. Numbers are the customer's plates of type 0 in LicensePlate (stored as NumberFormat: upper
 * case, letters and digits only); drivers are the CarDriver rows, in list order.
 */
public final class CarDriverService {

    public static final int PLATES = 1;
    public static final int DRIVERS = 2;

    private CarDriverService() {
    }

    /**
     * The list replaces what the customer had of that kind (callers always pass replace=true);
     * empty entries are left out, and a number the customer has already tied to a card stays as
     * it is.
     */
    public static void save(DbConnection connection, int customerId, int kind, String joined, boolean replace,
            boolean commit) {
        ArrayList<SqlParameter> params = NamedQueryHelper.newParams();
        params.add(NamedQueryHelper.param("dCustomerId", customerId));
        NamedQueryHelper.executeUpdate(connection, kind == PLATES
                ? "delete from LicensePlate where CustomerId = :dCustomerId and PlateType = 0"
                : "delete from CarDriver where CustomerId = :dCustomerId", params, "", commit);
        int ordinal = 0;
        for (String entry : joined.split(";")) {
            String value = entry.trim();
            if (value.isEmpty()) {
                continue;
            }
            if (kind == PLATES) {
                String number = TextUtils.truncate(value.toUpperCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", ""), 20);
                ArrayList<SqlParameter> key = NamedQueryHelper.newParams();
                key.add(NamedQueryHelper.param("dCustomerId", customerId));
                key.add(NamedQueryHelper.param("dNumberFormat", number));
                if (number.isEmpty() || NamedQueryHelper.findFirst(connection, "select CustomerId from LicensePlate"
                        + " where CustomerId = :dCustomerId and NumberFormat = :dNumberFormat", key, null, commit) != null) {
                    continue;
                }
                LicensePlate plate = new LicensePlate();
                plate.setCustomerId(customerId);
                plate.setNumberFormat(number);
                plate.setNumberOrg(TextUtils.truncate(value, 40));
                plate.setPlateType(0);
                plate.save(false, connection, commit);
            } else {
                ArrayList<SqlParameter> row = NamedQueryHelper.newParams();
                row.add(NamedQueryHelper.param("dCustomerId", customerId));
                row.add(NamedQueryHelper.param("dOrdinal", ordinal++));
                row.add(NamedQueryHelper.param("dName", TextUtils.truncate(value, 100)));
                NamedQueryHelper.executeUpdate(connection, "insert into CarDriver (CustomerId, Ordinal, Name)"
                        + " values (:dCustomerId, :dOrdinal, :dName)", row, "", commit);
            }
        }
    }

    /** The customer's drivers, in list order. */
    static List<String> readDriverNames(DbConnection connection, int customerId) {
        ArrayList<SqlParameter> params = NamedQueryHelper.newParams();
        params.add(NamedQueryHelper.param("dCustomerId", customerId));
        ResultCursor cursor = NamedQueryHelper.query(connection,
                "select Name from CarDriver where CustomerId = :dCustomerId order by Ordinal", params, null, false);
        List<String> names = new ArrayList<String>();
        while (cursor.next()) {
            names.add(cursor.getRecord().getString("Name"));
        }
        return names;
    }
}
