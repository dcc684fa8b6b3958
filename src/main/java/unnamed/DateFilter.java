package unnamed;

/**
 * A date filter given as text: "yyyy-MM-dd" for that day, "yyyy-MM-dd;yyyy-MM-dd" for the days
 * from the first to the second; null or blank for no filter.
 */
public class DateFilter {

    private DateSource from;
    private DateSource to;

    public DateFilter(String text) {
        if (text != null && !text.isBlank()) {
            String[] days = text.split(";");
            from = DateUtils.parse("yyyy-MM-dd", days[0].trim());
            to = DateUtils.parse("yyyy-MM-dd", days[days.length - 1].trim()).addDays(1);
        }
    }

    /** The first moment in the filter, or null. */
    public DateSource getFrom() {
        return from;
    }

    /** The first moment after the filter, or null. */
    public DateSource getTo() {
        return to;
    }
}
