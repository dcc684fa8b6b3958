package unnamed;

/** Error of the data layer; unchecked like the rest of the family. */
public class DbQueryException extends DbSqlException {

    public DbQueryException(String message) {
        super(message);
    }

    public DbQueryException(String message, Throwable cause) {
        super(message, cause);
    }

    public DbQueryException(Throwable cause) {
        super(cause);
    }
}
