package unnamed;

/** A setting that the settings file lacks or that does not have the form asked for. */
public class IniReadException extends RuntimeException {

    public IniReadException(String message) {
        super(message);
    }

    public IniReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
