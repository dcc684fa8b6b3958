package unnamed;

/** Error of the data layer; unchecked like the rest of the family. */
public class DbTransactionException extends RuntimeException {

    public DbTransactionException(String message) {
        super(message);
    }

    public DbTransactionException(String message, Throwable cause) {
        super(message, cause);
    }

    public DbTransactionException(Throwable cause) {
        super(cause);
    }
}
