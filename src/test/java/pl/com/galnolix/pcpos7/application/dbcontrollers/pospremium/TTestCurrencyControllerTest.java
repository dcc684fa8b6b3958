/*
 * Runs TTestCurrencyController.main, splits its output on the mode headers, and checks each run's
 * printed lines and what it left in Currency. NORMAL and SYNCHRONIZATION_WITH_CHECK delete their
 * rows; SYNCHRONIZATION keeps one.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class TTestCurrencyControllerTest {

    @Test
    void writesReadsAndDeletesCurrenciesInEachMode() throws Exception {
        System.setProperty("odbc.dir", "mem");
        Console run = Console.run(() -> TTestCurrencyController.main(new String[0]));
        // Dropping \r lets the checks use \n on either line separator.
        String printed = run.out.replace("\r", "");
        assertTrue(printed.startsWith("moze sie wysypac na unikalnosci kodu\n"), printed);
        String[] runs = printed.split("START: ");
        // The text before the first header plus one part for each of the three runs.
        assertEquals(4, runs.length, printed);
        assertTrue(runs[1].startsWith("NORMAL\n") && runs[2].startsWith("SYNCHRONIZATION\n")
                && runs[3].startsWith("SYNCHRONIZATION_WITH_CHECK\n"), printed);

        // NORMAL and SYNCHRONIZATION_WITH_CHECK go through to the deletes; the insert with id +1
        // is an update of nothing in NORMAL and a real insert with the check.
        int normalId = readId(runs[1]);
        // After the update, the row reads back as PLN 10.0000.
        assertTrue(runs[1].contains("Update\n" + normalId + " PLN 10.0000 false\n"), runs[1]);
        assertTrue(runs[1].endsWith("USUWANIE" + normalId + "\nUSUWANIE" + (normalId + 1) + "\n"
                + "****na UPDATE powinien wyrzucic blad gdy WriteMode.SYNCHRONIZATION\n"), runs[1]);
        int checkId = readId(runs[3]);
        // The extra row, id checkId + 1, is listed before both deletes.
        assertTrue(runs[3].contains((checkId + 1) + " PLN 10.0000 false\nkoniec Czytanie wszystkich\nUSUWANIE"
                + checkId + "\nUSUWANIE" + (checkId + 1) + "\n"), runs[3]);
        // SYNCHRONIZATION fails on the update (an insert under the same id) and leaves its row.
        int syncId = readId(runs[2]);
        assertTrue(runs[2].endsWith("Update\n") && !runs[2].contains("USUWANIE"), runs[2]);

        try (Connection c = DriverManager.getConnection("jdbc:odbc:pcposdemo", "dba", "PASSWORD")) {
            // The rows of both deleting runs must be gone, including the one inserted with id + 1.
            for (int id : List.of(normalId, checkId, checkId + 1)) {
                assertFalse(row(c, id).next(), "row " + id);
            }
            // The SYNCHRONIZATION row keeps the values from its insert.
            ResultSet left = row(c, syncId);
            assertTrue(left.next());
            assertEquals("VVVVV", left.getString("Name"));
            assertTrue(left.getString("Code").startsWith("*TEST"));
        }
    }

    /** The id printed after "Czytanie po id:", with name VVVVV. */
    private static int readId(String run) {
        // Takes the first line after the read-by-id header; the match also checks the name, amount
        // and flag before the first token is parsed as the id.
        String line = run.split("Czytanie po id:\n")[1].split("\n")[0];
        assertTrue(line.matches("\\d+ VVVVV 10\\.0000 false"), line);
        return Integer.parseInt(line.split(" ")[0]);
    }

    /**
     * Selects one row or none for the given id; the caller reads the result.
     */
    private static ResultSet row(Connection c, int id) throws Exception {
        PreparedStatement st = c.prepareStatement("SELECT Name, Code FROM Currency WHERE CurrencyId = ?");
        st.setInt(1, id);
        return st.executeQuery();
    }
}
