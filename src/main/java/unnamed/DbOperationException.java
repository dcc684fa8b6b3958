package unnamed;

/** Error of the data layer; unchecked like the rest of the family. */
public class DbOperationException extends RuntimeException {

    public DbOperationException(String message) {
        super(message);
    }

    public DbOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    public DbOperationException(Throwable cause) {
        super(cause);
    }
}
