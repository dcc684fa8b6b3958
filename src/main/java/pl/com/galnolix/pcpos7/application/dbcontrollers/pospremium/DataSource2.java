package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.Connection;
import java.sql.SQLException;

import unnamed.ConfigException;
import unnamed.DatabaseType;
import unnamed.DbConnectException;
import unnamed.DbConnection;
import unnamed.DbSessionFactory;

/**
 * The connections of a controller to its database: each getConnection opens one through the
 * ConnectionProvider, labelled with the source's name. After close it gives none.
 */
public class DataSource2 {

    private final int maxCursors;
    private final String sourceName;
    private int testTimeout;
    private ConnectionProvider provider;
    private boolean closed;

    private DataSource2(int maxCursors, String sourceName) {
        this.maxCursors = maxCursors;
        this.sourceName = sourceName;
    }

    /** A source named userFrom whose sessions take maxCursors. */
    public static DataSource2 create(unnamed.IdConverter converter, int maxCursors, boolean integratedSecurity,
            String userFrom, int resourceTimeout) {
        return new DataSource2(maxCursors, userFrom);
    }

    /** Seconds the database may take to answer the check of connect. */
    public void setTestTimeout(int seconds) {
        testTimeout = seconds;
    }

    public void setConnectionProvider(ConnectionProvider connectionProvider) {
        provider = connectionProvider;
    }

    /** Checks that the database can be reached and answers in the test timeout. */
    public void connect() throws Exception {
        try (Connection c = provider.open()) {
            if (!c.isValid(testTimeout)) {
                throw new DbConnectException("Baza " + sourceName + " nie odpowiada");
            }
        }
    }

    public DbConnection getConnection() throws ConfigException {
        if (closed) {
            throw new ConfigException("Źródło danych " + sourceName + " zostało zamknięte");
        }
        try {
            Connection jdbc = provider.open();
            try {
                return DbSessionFactory.createSession(jdbc, maxCursors, sourceName, 1, null).getConnection();
            } catch (Throwable t) {
                try {
                    jdbc.close();
                } catch (SQLException closeFailure) {
                    t.addSuppressed(closeFailure);
                }
                throw t;
            }
        } catch (SQLException | DbConnectException e) {
            throw new ConfigException("Brak połączenia z bazą " + sourceName + ": " + e.getMessage(), e);
        }
    }

    /** The server product of the database, as its connections report it. */
    public DatabaseType getDatabaseType() throws ConfigException {
        DbConnection c = getConnection();
        try {
            return DatabaseType.valueOf(c.getDbType().name());
        } finally {
            c.close();
        }
    }

    public void close() {
        closed = true;
    }

    public String getSourceName() {
        return sourceName;
    }
}
