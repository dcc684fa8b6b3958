package unnamed;

/** Error of the data layer; unchecked like the rest of the family. */
public class DbAccessException extends RuntimeException {

    public DbAccessException(String message) {
        super(message);
    }

    public DbAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public DbAccessException(Throwable cause) {
        super(cause);
    }
}
