package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import unnamed.DbConnection;
import unnamed.DbException;
import unnamed.DbRequest;

/**
 * Base of the controllers that work on one database, opened from a section of the settings file:
 * Drivers (JDBC driver class), ConnectString (JDBC URL) and UserName.
 */
public abstract class DbControllerBase {

    private final DbConnection connection;

    protected DbControllerBase(DbRequest request, String section) throws DbException {
        String driver = request.get(section, "Drivers");
        String connectString = request.get(section, "ConnectString");
        Properties info = new Properties();
        info.setProperty("user", request.get(section, "UserName"));
        try {
            Class.forName(driver);
            Connection jdbcConnection = DriverManager.getConnection(connectString, info);
            connection = new DbConnection(jdbcConnection, connectString);
        } catch (ClassNotFoundException e) {
            throw new DbException("Nie znaleziono sterownika bazy danych " + driver, e);
        } catch (SQLException e) {
            throw new DbException("Nie można połączyć się z bazą " + connectString + ": " + e.getMessage(), e);
        }
    }

    /** The controller's database connection. */
    public DbConnection connection() {
        return connection;
    }

    /** The name of the database the controller works on: the connection's catalog. */
    protected String getDatabaseName() {
        return connection.getDatabaseName();
    }
}
