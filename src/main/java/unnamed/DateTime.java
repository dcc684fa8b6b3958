package unnamed;

import java.sql.Timestamp;
import java.util.Date;

/** A date and time as the database stores it. */
public class DateTime extends DateSource {

    public DateTime(long millis) {
        super(millis);
    }

    /** The value to put into a record: a java.util.Date. */
    public Object getValue() {
        return toDate();
    }

    @Override
    public Timestamp toTimestamp() {
        return super.toTimestamp();
    }

    public Date getDate() {
        return toDate();
    }
}
