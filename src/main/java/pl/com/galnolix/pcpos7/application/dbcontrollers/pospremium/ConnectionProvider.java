package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens the JDBC connections of a controller's data source: the URL of its settings, logged in
 * with the user name and the serial number of the settings.
 */
public class ConnectionProvider {

    private final String connectString;
    private final String userName;
    private final String serialNo;

    public ConnectionProvider(PosPremiumDbController controller, String connectString, String userName,
            String serialNo) {
        this.connectString = connectString;
        this.userName = userName;
        this.serialNo = serialNo;
    }

    Connection open() throws SQLException {
        return DriverManager.getConnection(connectString, userName, serialNo);
    }
}
