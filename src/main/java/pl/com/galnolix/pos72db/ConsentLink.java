/*
 * Maps one ConsentStatus row onto the name-to-value map inherited from DbRecordBase. Rows are read
 * back with findByCustomerId and written with insert or update. The constructor creates every
 * column, LastUpdate included, as null. stamps() then decides for each write whether LastUpdate is
 * left to the server. Both writes call markSaved once their statement has run.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DbConnection;
import unnamed.DbRecordBase;
import unnamed.NamedQueryHelper;
import unnamed.ResultCursor;
import unnamed.SqlParameter;

/**
 * One row of the ConsentStatus table: a customer's answer (Status) to a consent in some Version,
 * keyed by CustomerId and ConsentId. A row written without a LastUpdate gets the server's time.
 */
public class ConsentLink extends DbRecordBase {

    /**
     * KEY is passed to both SQL builders as the identity of the row, so update rewrites the one
     * row of this customer and consent.
     */
    private static final String TABLE = "ConsentStatus";
    private static final String[] KEY = {"CustomerId", "ConsentId"};
    /**
     * LastUpdate is kept out of COLUMNS so that the constructor and findByCustomerId can treat it
     * apart, as the date column that stamps() inspects.
     */
    private static final String[] COLUMNS = {"CustomerId", "ConsentId", "Version", "Status", "ExternalId",
        "OperationDateStr", "Sequence", "SequenceStamp"};

    public ConsentLink() {
        // The inherited values map is created here, so every setField below, and later stamps(),
        // finds a live map.
        values = new HashMap<String, Object>();
        for (String column : COLUMNS) {
            setField(column, null);
        }
        // LastUpdate starts as null, so stamps() hands it to the server unless setLastUpdate is
        // called before writing.
        setField("LastUpdate", null);
    }

    public void setCustomerId(Integer value) {
        setField("CustomerId", value);
    }

    public void setConsentId(Integer value) {
        setField("ConsentId", value);
    }

    public void setVersion(String value) {
        setField("Version", value);
    }

    public void setStatus(Integer value) {
        setField("Status", value);
    }

    public String getExternalId() {
        return getString("ExternalId");
    }

    public void setExternalId(String value) {
        setField("ExternalId", value);
    }

    /** When the customer answered, as the system that took the answer wrote it. */
    public void setOperationDate(String value) {
        setField("OperationDateStr", value);
    }

    public void setSequence(long value) {
        setField("Sequence", value);
    }

    public void setSequenceStamp(String value) {
        setField("SequenceStamp", value);
    }

    public void setLastUpdate(DateSource value) {
        setDateField("LastUpdate", value);
    }

    /** The same customer and consent. */
    public static boolean sameConsent(ConsentLink a, ConsentLink b) {
        // Objects.equals makes two null ids count as equal. Neither a nor b may itself be null.
        return Objects.equals(a.getInteger("CustomerId"), b.getInteger("CustomerId"))
                && Objects.equals(a.getInteger("ConsentId"), b.getInteger("ConsentId"));
    }

    public static ArrayList<ConsentLink> findByCustomerId(DbConnection connection, int customerId) {
        ArrayList<SqlParameter> params = NamedQueryHelper.newParams();
        params.add(NamedQueryHelper.param("dCustomerId", customerId));
        // Rows come back ordered by ConsentId, so the returned list follows consent order for this
        // customer.
        ResultCursor cursor = NamedQueryHelper.query(connection, "select * from " + TABLE
                + " where CustomerId = :dCustomerId order by ConsentId", params, null, false);
        ArrayList<ConsentLink> result = new ArrayList<ConsentLink>();
        while (cursor.next()) {
            DataRecord row = cursor.getRecord();
            ConsentLink link = new ConsentLink();
            // Only the COLUMNS names and LastUpdate are copied from the row; any other column that
            // select * returns is dropped.
            for (String column : COLUMNS) {
                link.setField(column, row.getValue(column));
            }
            link.setField("LastUpdate", row.getValue("LastUpdate"));
            result.add(link);
        }
        return result;
    }

    public void insert(DbConnection connection) {
        // stamps() is given as the stamp list, so a row with no LastUpdate is written with the
        // server's time, as the class comment says.
        NamedQueryHelper.executeUpdate(connection, buildInsertSql(TABLE, stamps(), KEY), collectValues(false), "",
                false);
        markSaved();
    }

    /** Writes every column of the row of this customer and consent. */
    public void update(DbConnection connection) {
        // KEY is the where-clause of the update, and stamps() again leaves an unset LastUpdate to
        // the server.
        NamedQueryHelper.executeUpdate(connection, buildUpdateSql(true, TABLE, KEY, stamps()), collectValues(true),
                "", false);
        markSaved();
    }

    private String[] stamps() {
        // A new link with no setLastUpdate call gives {"LastUpdate"}, stamped by the server. After
        // setLastUpdate(d) the value is non-null and the array is empty.
        return values.get("LastUpdate") == null ? new String[] {"LastUpdate"} : new String[0];
    }
}
