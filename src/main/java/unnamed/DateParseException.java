package unnamed;

/** A date that cannot be read; unchecked like the rest of the family. */
public class DateParseException extends RuntimeException {
}
