/*
 * Seeds two operator shifts and one group, then runs TTestPremiumDbController.main. It checks the
 * printed dump of both shifts followed by the group, and checks that the shift with no stop time
 * got one.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class TTestPremiumDbControllerTest {

    @Test
    void dumpsShiftsAndGroupThenStopsShift() throws Exception {
        System.setProperty("odbc.dir", "mem");
        Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
        try (Connection c = DriverManager.getConnection("jdbc:odbc:PosPremiumTest", "dba", "x");
                Statement st = c.createStatement()) {
            // Values go in column order: operator, shift, stop time; the first shift is still
            // open.
            st.execute("INSERT INTO OperatorShift VALUES (1, 1, NULL), (2, 5, '2007-06-28 08:00')");
            st.execute("INSERT INTO PosGroup (Name, IsActive) VALUES ('Sklep 1', 1)");
        }
        Console run = Console.run(() -> TTestPremiumDbController.main(new String[0]));
        // Each shift ends with a dash line, and a row of dashes separates the shifts from the
        // group.
        assertEquals(String.join(System.lineSeparator(), "OperatorId = 1", "ShiftId = 1", "ShiftStop = null", "-",
                "OperatorId = 2", "ShiftId = 5", "ShiftStop = 2007-06-28 08:00:00", "-", "------------",
                "1", "Sklep 1", "1", "Nowo dodany id = 1", ""), run.out);
        try (Connection c = DriverManager.getConnection("jdbc:odbc:PosPremiumTest", "dba", "x");
                ResultSet rs = c.createStatement().executeQuery(
                        "SELECT ShiftStop FROM OperatorShift WHERE OperatorId = 1 AND ShiftId = 1")) {
            rs.next();
            // Timestamp.toString always adds a fraction, hence the trailing .0.
            assertEquals("2007-06-29 17:59:00.0", rs.getTimestamp(1).toString());
        }
    }
}
