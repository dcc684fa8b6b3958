/*
 * Empties BarcodeFormat and runs TTestBarecodeFormatController.main with its console captured by
 * Console.run. It compares the whole printed text with the expected lines of the three mode runs,
 * then checks that the table holds exactly the row the SYNCHRONIZATION run left. Row ids are read
 * from the printed update lines, and each row's timestamp pair is masked so the comparison does
 * not depend on the clock.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class TTestBarecodeFormatControllerTest {

    /**
     * The fraction is reluctant: where two timestamps are printed back to back, the lookahead for
     * a four-digit year and a dash makes the first one stop where the second begins.
     */
    private static final String TS = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+?";

    @Test
    void writesReadsAndDeletesInEachMode() throws Exception {
        System.setProperty("odbc.dir", "mem");
        Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
        try (Connection c = DriverManager.getConnection("jdbc:odbc:pcposdemo", "dba", "x");
                Statement st = c.createStatement()) {
            // Clearing the table first makes the rows written by main the only ones, so the final
            // row list can be compared whole.
            st.execute("DELETE FROM BarcodeFormat");
        }
        Console run = Console.run(() -> TTestBarecodeFormatController.main(new String[0]));
        String printed = run.out;

        List<Integer> ids = new ArrayList<>();
        // There is one update line per mode run, in run order, giving the ids a, b and c.
        for (Matcher m = Pattern.compile("UPDATE (\\d+): vatRateWrite").matcher(printed); m.find();) {
            ids.add(Integer.valueOf(m.group(1)));
        }
        assertEquals(3, ids.size(), printed);
        int a = ids.get(0), b = ids.get(1), c = ids.get(2);
        // This is the row text after the id, before and after the update, with both timestamps
        // masked as DD.
        String inserted = " false 123 TEST 1 2 true 10 10 DD";
        String updated = " false 1212323 UPDATE 1 2 false 4 6 DD";
        // NORMAL prints deletes for a and a + 1, SYNCHRONIZATION stops after its update with no
        // deletes, and the last run lists b beside c. The empty last element leaves a trailing
        // line separator.
        String expected = String.join(System.lineSeparator(),
                "****na INSERT z ID  powinien/moze wyrzucic blad gdy WriteMode.NORMAL",
                "START: NORMAL", "INSERT", "Czytanie po id :barcodeFormatReadById", a + inserted,
                "UPDATE " + a + ": vatRateWrite", a + updated, "koniec Czytanie wszystkich",
                "Wypisanie od daty2007-08-10 00:00:00", a + updated, "koniec Czytanie wszystkich",
                "INSERT z id", "USUWANIE" + a, "USUWANIE" + (a + 1),
                "****na UPDATE powinien wyrzucic blad gdy WriteMode.SYNCHRONIZATION",
                "START: SYNCHRONIZATION", "INSERT", "Czytanie po id :barcodeFormatReadById", b + inserted,
                "UPDATE " + b + ": vatRateWrite",
                "W trybie mode.SYNCHRONIZATION na UPDATE powino sie wysypac ", " jest tryb: SYNCHRONIZATION",
                "START: SYNCHRONIZATION_WITH_CHECK", "INSERT", "Czytanie po id :barcodeFormatReadById", c + inserted,
                "UPDATE " + c + ": vatRateWrite", b + inserted, c + updated, "koniec Czytanie wszystkich",
                "Wypisanie od daty2007-08-10 00:00:00", b + inserted, c + updated, "koniec Czytanie wszystkich",
                "INSERT z id", "USUWANIE" + c, "USUWANIE" + (c + 1), "");
        // Both timestamps of a row become a single DD, the second one anchored to the end of its
        // line.
        assertEquals(expected, printed.replaceAll(TS + "(?=\\d{4}-)" + TS + "(?=\\R)", "DD"));
        // the SYNCHRONIZATION_WITH_CHECK update keeps the given Creation (the year 1007)
        assertTrue(printed.lines().anyMatch(l -> l.startsWith(c + updated.replace("DD", "1007-08-10 00:00:00.0"))));

        // only the row of the SYNCHRONIZATION run is left, as the last listing printed it
        String[] lines = printed.split("\\R");
        // The last listing of b shows that row as main left it, with its timestamps unmasked.
        String lastListedB = null;
        for (String line : lines) {
            if (line.startsWith(b + " ")) {
                lastListedB = line;
            }
        }
        List<String> rows = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection("jdbc:odbc:pcposdemo", "dba", "x");
                ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM BarcodeFormat")) {
            while (rs.next()) {
                // Built in the listing's format, with the two Timestamp.toString values run
                // together, so it can equal the printed line exactly.
                rows.add(rs.getInt("BarcodeFormatId") + " " + (rs.getInt("IsDeleted") != 0) + " "
                        + rs.getString("Name") + " " + rs.getString("Prefix") + " " + rs.getInt("NumberLength") + " "
                        + rs.getInt("PluGroupIdentifier") + " " + (rs.getInt("PriceVerifier") != 0) + " "
                        + rs.getInt("WeighedInterpretation") + " " + rs.getInt("WeighedPrecision") + " "
                        + rs.getTimestamp("Creation") + rs.getTimestamp("LastUpdate"));
            }
        }
        assertEquals(List.of(lastListedB), rows);
    }
}
