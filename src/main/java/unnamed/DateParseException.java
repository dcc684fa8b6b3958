package unnamed;

/** A date that cannot be read or worked out. */
public class DateParseException extends RuntimeException {

    public DateParseException(String message) {
        super(message);
    }
}
