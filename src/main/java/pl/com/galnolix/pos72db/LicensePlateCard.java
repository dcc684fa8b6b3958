/*
 * Stores the links between a customer's registration number and one of its cards as rows of
 * LicensePlateCard, with the three key columns held in the values map that DbRecordBase reads and
 * writes. Callers set the customer, number and card id, then call save. save inserts the row
 * unless checkExisting finds it already stored, and deleteCardLink removes one link by the same
 * three columns. The commit flag goes through to NamedQueryHelper on each statement.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.DbConnection;
import unnamed.DbRecordBase;
import unnamed.NamedQueryHelper;
import unnamed.SqlParameter;

/** One row of the LicensePlateCard table: a customer's registration number tied to one of its cards. */
public class LicensePlateCard extends DbRecordBase {

    private static final String TABLE = "LicensePlateCard";
    /**
     * These three columns together identify a row; the lookup in save, the delete and the insert
     * all match on them.
     */
    private static final String[] KEY = {"CustomerId", "NumberFormat", "CustomerCardId"};

    public LicensePlateCard() {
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

    public int getCardId() {
        return getInteger("CustomerCardId");
    }

    public void setCardId(int value) {
        setField("CustomerCardId", value);
    }

    public static void deleteCardLink(DbConnection connection, int customerId, String numberFormat, int cardId,
            boolean commit) {
        ArrayList<SqlParameter> params = NamedQueryHelper.newParams();
        params.add(NamedQueryHelper.param("dCustomerId", customerId));
        params.add(NamedQueryHelper.param("dNumberFormat", numberFormat));
        params.add(NamedQueryHelper.param("dCustomerCardId", cardId));
        NamedQueryHelper.executeUpdate(connection, "delete from " + TABLE + " where CustomerId = :dCustomerId"
                + " and NumberFormat = :dNumberFormat and CustomerCardId = :dCustomerCardId", params, "", commit);
    }

    /** Inserts the link; with checkExisting only when it is not there yet. */
    public void save(boolean checkExisting, DbConnection connection, boolean commit) {
        if (!checkExisting || NamedQueryHelper.findFirst(connection, "select CustomerId from " + TABLE
                + " where CustomerId = :dCustomerId and NumberFormat = :dNumberFormat"
                + " and CustomerCardId = :dCustomerCardId", collectValues(true), null, false) == null) {
            NamedQueryHelper.executeUpdate(connection, buildInsertSql(TABLE, new String[0], KEY),
                    collectValues(false), "", commit);
        }
        // Reached whether or not a row was inserted, so a link found already stored is marked
        // saved as well.
        markSaved();
    }
}
