package unnamed;

/**
 * A statement that failed in the database. The data layer throws it as DbQueryException, so the
 * libraries that catch QueryException, DbSqlException or DbQueryException all see it.
 */
public class DbSqlException extends QueryException {

    public DbSqlException(String message) {
        super(message);
    }

    public DbSqlException(String message, Throwable cause) {
        super(message, cause);
    }

    public DbSqlException(Throwable cause) {
        super(cause);
    }
}
