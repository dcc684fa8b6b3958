/*
 * Creates DateSource values from the clock, from text, from calendar parts and from other date
 * objects. The parsers use strict SimpleDateFormat patterns and report bad input as
 * DataFormatException. Several methods are aliases, and toDateTime reuses toDate and copies the
 * result's milliseconds into a DateTime.
 */
package unnamed;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Creating, parsing and converting DateSource values. */
public final class DateUtils {

    private DateUtils() {
    }

    public static DateSource now() {
        return new DateSource(System.currentTimeMillis());
    }

    public static StopWatch newStopWatch() {
        return new StopWatch();
    }

    public static DateSource today() {
        return now().dateOnly();
    }

    /** Parses text in the given SimpleDateFormat pattern; DataFormatException when it doesn't match. */
    public static DateSource parse(String pattern, String text) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Non-lenient parsing rejects a day or month out of range instead of rolling it over into
        // the next month.
        format.setLenient(false);
        try {
            return new DateSource(format.parse(text).getTime());
        } catch (ParseException | NullPointerException e) {
            throw new DataFormatException("Niepoprawna data '" + text + "' (format " + pattern + ")", e);
        }
    }

    /** Parses yyyy-MM-dd, with HH:mm or HH:mm:ss after it. */
    public static DateSource parse(String text) {
        String t = text == null ? null : text.trim();
        // The pattern is chosen by trimmed length: more than 16 characters means seconds, 11 to 16
        // means minutes, anything else is date only. A 16-character text with hours and minutes
        // therefore takes yyyy-MM-dd HH:mm, and a null text reaches the date-only pattern and
        // throws there.
        String pattern = t != null && t.length() > 16 ? "yyyy-MM-dd HH:mm:ss"
                : t != null && t.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
        return parse(pattern, t);
    }

    public static DateSource of(int year, int month, int day) {
        return of(year, month, day, 0, 0, 0);
    }

    public static DateSource of(int year, int month, int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        // Clearing first zeroes the milliseconds, which getInstance would otherwise take from the
        // current time.
        c.clear();
        // The 1-based month of the parameters is shifted to Calendar's 0-based months.
        c.set(year, month - 1, day, hour, minute, second);
        return new DateSource(c.getTimeInMillis());
    }

    public static DateSource date(int year, int month, int day) {
        return of(year, month, day);
    }

    public static DateSource of(Timestamp timestamp) {
        return fromDate(timestamp);
    }

    public static DateSource fromDate(Date date) {
        return date == null ? null : new DateSource(date.getTime());
    }

    public static DateSource fromMillis(long millis) {
        return new DateSource(millis);
    }

    public static DateSource toDate(long millis) {
        return fromMillis(millis);
    }

    /** A DateSource from a Date, a DateSource or a Number of milliseconds. */
    public static DateSource toDate(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof DateSource) {
            return (DateSource) value;
        } else if (value instanceof Date) {
            return fromDate((Date) value);
        } else if (value instanceof Number) {
            return fromMillis(((Number) value).longValue());
        }
        // Text is not parsed here; a String throws like any other unsupported type.
        throw new DataFormatException("To nie jest data: " + value);
    }

    public static DateSource toDateSource(Object value) {
        return toDate(value);
    }

    public static DateTime toDateTime(Object value) {
        DateSource date = toDate(value);
        return date == null ? null : new DateTime(date.getTime());
    }
}
