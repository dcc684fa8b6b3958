package unnamed;

/** A calendar date as records of the operator tables give it. */
public class CalendarDate extends DateSource {

    public CalendarDate(long millis) {
        super(millis);
    }

    public boolean after(CalendarDate other) {
        return compareTo(other) > 0;
    }
}
