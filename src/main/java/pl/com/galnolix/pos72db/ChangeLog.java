package pl.com.galnolix.pos72db;

import java.util.HashMap;

import unnamed.DbConnection;
import unnamed.DbRecordBase;
import unnamed.NamedQueryHelper;

/**
 * One row of the CustomerChangeLog table: a change of a customer that other systems are told of
 * (its Type: status flag set, person type added or removed, consent given), in Sequence order
 * within the SequenceStamp of the write that made it.
 */
public class ChangeLog extends DbRecordBase {

    private static final String TABLE = "CustomerChangeLog";

    public ChangeLog() {
        values = new HashMap<String, Object>();
    }

    public void setCustomerId(Integer value) {
        setField("CustomerId", value);
    }

    public void setType(Integer value) {
        setField("Type", value);
    }

    public void setPersonTypeId(Integer value) {
        setField("PersonTypeId", value);
    }

    public void setConsentId(int value) {
        setField("ConsentId", value);
    }

    public void setStatus(Integer value) {
        setField("Status", value);
    }

    public void setVersion(String value) {
        setField("Version", value);
    }

    public void setSequence(long value) {
        setField("Sequence", value);
    }

    public void setSequenceStamp(String value) {
        setField("SequenceStamp", value);
    }

    public void insert(DbConnection connection) {
        NamedQueryHelper.executeUpdate(connection, buildInsertSql(TABLE, new String[] {"Creation"}, new String[0]),
                collectValues(false), "", false);
        markSaved();
    }
}
