package unnamed;

/** Error of the data layer; unchecked like the rest of the family. */
public class ConfigException extends RuntimeException {

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConfigException(Throwable cause) {
        super(cause);
    }

    /** A message with the detail (a key, a file) it is about. */
    public ConfigException(String message, String detail) {
        super(detail == null || detail.isEmpty() ? message : message + ": " + detail);
    }
}
