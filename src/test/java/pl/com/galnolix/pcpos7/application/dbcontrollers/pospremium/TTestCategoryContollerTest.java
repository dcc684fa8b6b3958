/*
 * Empties CategoryValue and Category, runs TTestCategoryContoller.main, and checks its whole
 * output against a template filled in once per mode run. It then checks that only the category of
 * the SYNCHRONIZATION run is left and that no category values remain.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class TTestCategoryContollerTest {

    @Test
    void writesReadsAndDeletesCategoriesInEachMode() throws Exception {
        System.setProperty("odbc.dir", "mem");
        Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
        try (Connection c = DriverManager.getConnection("jdbc:odbc:pcposdemo", "dba", "x");
                Statement st = c.createStatement()) {
            st.execute("DELETE FROM CategoryValue");
            st.execute("DELETE FROM Category");
        }
        Console console = Console.run(() -> TTestCategoryContoller.main(new String[0]));
        // Line ends become \n and timestamps from the 2000s become D; the 1007 timestamp kept by
        // the last run does not match and stays as printed.
        String printed = console.out.replace(System.lineSeparator(), "\n")
                .replaceAll("20\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+", "D");
        List<String> ids = new ArrayList<>();
        // Each run prints its new id once, in run order.
        for (Matcher m = Pattern.compile("koniec Czytanie po id(\\d+)").matcher(printed); m.find();) {
            ids.add(m.group(1));
        }
        assertEquals(3, ids.size(), printed);
        // The placeholders are: 1 the mode, 2 the run's category id, 3 the rows left by earlier
        // runs and listed before it, and 4 the first timestamp of the row after the insert with
        // id.
        String run = "START: %1$s\nCzytanie od daty 2007-08-06 00:00:00\n%3$skoniec Czytanie wszystkich\n"
                + "INSERT categoryWrite\nCzytanie po id :categoryReadById\nkoniec Czytanie po id%2$s\n"
                + "%2$s false zxc D D\nUPDATE %2$s: vatRateWrite\n";
        // the second update sends its values 30 to 39 and the one with a new id
        StringBuilder values = new StringBuilder();
        for (int i = 30; i < 40; i++) {
            values.append("%2$s ").append(i).append(".%2$s false zyjesz").append(i).append("\n");
        }
        // Only runs that get past their update print this tail, which ends with the delete and the
        // STOP line.
        String rest = "insert z id %2$s: vatRateWrite\nCzytanie wszystkich: vatRateReadListForBuffer\n%3$s"
                + "%2$s false X77 %4$s D\n" + values + "%2$s 40.%2$s false zyjeszXXXX\nkoniec Czytanie wszystkich\n"
                + "INSERT z id\nUSUWANIE%2$s\nSTOP: %1$s\n";
        // This is the SYNCHRONIZATION run's category, which the last run lists first.
        String left = ids.get(1) + " false zxc D D\n";
        assertEquals("****na INSERT z ID  powinien/moze wyrzucic blad gdy WriteMode.NORMAL\n"
                + String.format(run + rest, "NORMAL", ids.get(0), "", "D")
                + "****na UPDATE powinien wyrzucic blad gdy WriteMode.SYNCHRONIZATION\n"
                + String.format(run, "SYNCHRONIZATION", ids.get(1), "")
                + "W trybie mode.SYNCHRONIZATION na UPDATE powino sie wysypac \n jest tryb: SYNCHRONIZATION\n"
                + String.format(run + rest, "SYNCHRONIZATION_WITH_CHECK", ids.get(2), left,
                        "1007-08-10 00:00:00.0"), printed);
        try (Connection c = DriverManager.getConnection("jdbc:odbc:pcposdemo", "dba", "x");
                Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT CategoryId, Name, IsDeleted,"
                        + " (SELECT COUNT(*) FROM CategoryValue) FROM Category")) {
            rs.next();
            assertEquals(ids.get(1) + " zxc 0 0",
                    rs.getInt(1) + " " + rs.getString(2) + " " + rs.getInt(3) + " " + rs.getInt(4));
            assertEquals(false, rs.next());
        }
    }
}
