/*
 * Wraps a millisecond instant in a mutable value whose calendar fields are read in the JVM's
 * default time zone through a fresh Calendar on each call. dateOnly returns a new value, while
 * adjust rewrites this one and returns it, so every holder of a shared instance sees the shift.
 * Ordering, equality and hash use the milliseconds alone.
 */
package unnamed;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** A date and time value. adjust/addDays change it in place. */
public class DateSource implements Comparable<DateSource> {

    public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private long millis;

    public DateSource(long millis) {
        this.millis = millis;
    }

    public long getTime() {
        return millis;
    }

    public Date toDate() {
        return new Date(millis);
    }

    public Timestamp toTimestamp() {
        return new Timestamp(millis);
    }

    private Calendar calendar() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    public int getYear() {
        return calendar().get(Calendar.YEAR);
    }

    /** Month 1..12. */
    public int getMonth() {
        // Calendar months run from 0, so January (0) is reported as 1.
        return calendar().get(Calendar.MONTH) + 1;
    }

    public int getDay() {
        return calendar().get(Calendar.DAY_OF_MONTH);
    }

    /** The same day at midnight. */
    public DateSource dateOnly() {
        Calendar c = calendar();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return new DateSource(c.getTimeInMillis());
    }

    public DateSource truncate() {
        return dateOnly();
    }

    /** Moves this date by the given number of days. */
    public DateSource adjust(int days) {
        Calendar c = calendar();
        // Adding by calendar day keeps the wall-clock time across daylight-saving changes, so one
        // day is not always 24 hours of milliseconds.
        c.add(Calendar.DAY_OF_MONTH, days);
        millis = c.getTimeInMillis();
        return this;
    }

    public DateSource addDays(int days) {
        return adjust(days);
    }

    public boolean after(DateSource other) {
        return compareTo(other) > 0;
    }

    public String format(String pattern) {
        // A new SimpleDateFormat is built on each call, so no formatter instance is shared between
        // threads.
        return new SimpleDateFormat(pattern).format(toDate());
    }

    /** The date and time as text in DEFAULT_FORMAT. */
    public String asText() {
        return format(DEFAULT_FORMAT);
    }

    public int compare(DateSource other) {
        return compareTo(other);
    }

    @Override
    public int compareTo(DateSource other) {
        return Long.compare(millis, other.millis);
    }

    @Override
    public boolean equals(Object o) {
        // A DateTime and a DateSource with the same milliseconds are equal, since the class itself
        // is not compared.
        return o instanceof DateSource && ((DateSource) o).millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }

    @Override
    public String toString() {
        return format(DEFAULT_FORMAT);
    }
}
