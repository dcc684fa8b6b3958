package unnamed;

import java.sql.SQLException;
import java.util.logging.Level;

/**
 * A session of a program with the back-office database: the ODBC data source named by database
 * (jdbc:odbc:database) on host, logged in as user. Each getConnection opens a connection of its
 * own, which its user closes.
 */
public class PrinterSession {

    private static final String DRIVER = "sun.jdbc.odbc.JdbcOdbcDriver";

    private final String host;
    private final String user;
    private final String password;
    private final String database;
    private final Logger logger;
    private final String appName;
    private boolean connected;

    public PrinterSession(String host, String user, String password, String database, Logger logger, String appName) {
        this.host = host;
        this.user = user;
        this.password = password;
        this.database = database;
        this.logger = logger;
        this.appName = appName;
    }

    /** Connects: the database must take a connection. */
    public void connect() throws PrinterException {
        connected = false;
        getConnection().close();
        connected = true;
    }

    /** Starts the session's work on a connected database. */
    public void open() throws PrinterException {
        if (!connected) {
            throw new PrinterException("Brak połączenia z bazą " + database + " na " + host);
        }
        if (logger != null) {
            logger.log(Level.INFO, appName + ": połączono z bazą " + database + " na " + host);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /** A new connection; a failure leaves the session disconnected. */
    public DbConnection getConnection() throws PrinterException {
        try {
            Class.forName(DRIVER);
            return new DbConnection(DbConnector.connect("jdbc:odbc:" + database, user, password, appName), database);
        } catch (ClassNotFoundException | SQLException e) {
            connected = false;
            throw new PrinterException(e.getMessage(), e);
        }
    }

    public void close() {
        connected = false;
    }
}
