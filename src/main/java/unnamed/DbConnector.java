package unnamed;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** Opens JDBC connections through the driver the settings name (loaded by the caller). */
public final class DbConnector {

    private DbConnector() {
    }

    /** A connection to url; description (the server, the session) names it in the error. */
    public static Connection connect(String url, String user, String password, String description)
            throws SQLException {
        try {
            return DriverManager.getConnection(url, user, password);
        } catch (SQLException e) {
            throw new SQLException("Brak połączenia z bazą " + description + " (" + url + "): " + e.getMessage(),
                    e.getSQLState(), e);
        }
    }
}
