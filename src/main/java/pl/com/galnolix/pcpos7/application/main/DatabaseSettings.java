/*
 * Gives every caller one shared connection. The first call reads the driver class, connect string
 * and user name, loads the driver and opens the connection through DriverManager, and later calls
 * return the kept object. getSchema goes through getConnection, so it may be what opens it.
 * Failures come out as DbException.
 */
package pl.com.galnolix.pcpos7.application.main;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import unnamed.AppConfig;
import unnamed.DbConnection;
import unnamed.DbException;
import unnamed.DbRequest;

/**
 * The POS database, as the [Database] section of the POS settings (AppConfig.defaultConfig) names it
 * (Drivers, ConnectString, UserName); opened on first use and kept open.
 */
public final class DatabaseSettings {
	/**
	 * Null until a call to getConnection succeeds; a failed open leaves it null, so the next call
	 * tries again.
	 */
	private static DbConnection connection;

	private DatabaseSettings() {
	}

	/**
	 * Synchronized so that two threads calling at once cannot both see null and open two
	 * connections.
	 */
	public static synchronized DbConnection getConnection() {
		if (connection == null) {
			DbRequest ini = AppConfig.defaultConfig();
			String driver = ini.get("Database", "Drivers");
			String connectString = ini.get("Database", "ConnectString");
			Properties info = new Properties();
			info.setProperty("user", ini.get("Database", "UserName"));
			try {
				Class.forName(driver);
				connection = new DbConnection(DriverManager.getConnection(connectString, info), connectString);
			} catch (ClassNotFoundException e) {
				throw new DbException("Nie znaleziono sterownika bazy danych " + driver, e);
			} catch (SQLException e) {
				throw new DbException("Nie można połączyć się z bazą " + connectString + ": " + e.getMessage(), e);
			}
		}
		return connection;
	}

	/** The schema the connection works in. */
	public static String getSchema() {
		Connection jdbc = getConnection().getJdbcConnection();
		try {
			return jdbc.getSchema();
		} catch (SQLException e) {
			throw new DbException("Brak schematu bazy " + getConnection().getDescription() + ": " + e.getMessage(), e);
		}
	}
}
