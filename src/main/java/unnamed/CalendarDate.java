package unnamed;

/** A calendar date as records of the operator tables give it (DbRecord.getDate). */
public class CalendarDate extends java.util.Date {

    public CalendarDate(long millis) {
        super(millis);
    }
}
