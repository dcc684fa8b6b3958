/*
 * Holds one connection to the database given by a driver class, a connect string and credentials.
 * connect opens it and the other methods delegate to it, so connect must run first.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.sql.SQLException;
import java.util.logging.Level;

import unnamed.DbConnection;
import unnamed.DbConnector;
import unnamed.DbSessionFactory;

/** The repair tool's session with the back-office database ([ExchangeEngine]). */
class PcmDbSession {

    private final NaprawaObrotowOpakowan1 app;
    private final String drivers;
    private final String connectString;
    private final String password;
    private final String userName;
    private final int maxCursors;
    private DbConnection connection;

    PcmDbSession(NaprawaObrotowOpakowan1 app, String drivers, String connectString, String serialNo, String userName,
            int maxCursors) {
        this.app = app;
        this.drivers = drivers;
        this.connectString = connectString;
        // The serial number passed to the constructor is used as the password.
        this.password = serialNo;
        this.userName = userName;
        this.maxCursors = maxCursors;
    }

    void connect() throws ClassNotFoundException, SQLException {
        Class.forName(drivers);
        // The session is created with maxCursors and named after the runtime class, so a
        // PosDbSession connection carries its own name.
        connection = DbSessionFactory.createSession(DbConnector.connect(connectString, userName, password,
                getClass().getSimpleName()), maxCursors, connectString, 0, null).getConnection();
        // Uses the application's logger, which must exist before connect runs.
        app.logger.getLogger().log(Level.INFO, "Połączono z bazą " + connectString);
    }

    DbConnection getConnection() {
        return connection;
    }

    void beginTransaction() {
        connection.beginTransaction();
    }

    void commit() throws SQLException {
        connection.commit();
    }

    void rollback() throws SQLException {
        connection.rollback();
    }

    void close() {
        connection.close();
    }
}
