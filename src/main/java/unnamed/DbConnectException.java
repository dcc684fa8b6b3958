package unnamed;

/** Error of the data layer; unchecked like the rest of the family. */
public class DbConnectException extends RuntimeException {

    public DbConnectException(String message) {
        super(message);
    }

    public DbConnectException(String message, Throwable cause) {
        super(message, cause);
    }

    public DbConnectException(Throwable cause) {
        super(cause);
    }
}
