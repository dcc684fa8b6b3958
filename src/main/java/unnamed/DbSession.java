package unnamed;

/** An open database session: its connection and description. */
public class DbSession {

    private final DbConnection connection;

    public DbSession(DbConnection connection) {
        this.connection = connection;
    }

    public DbConnection getConnection() {
        return connection;
    }

    public void close() {
        connection.close();
    }

    public void closeSession() {
        close();
    }
}
