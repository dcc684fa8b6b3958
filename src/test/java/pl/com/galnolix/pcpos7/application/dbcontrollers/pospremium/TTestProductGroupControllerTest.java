/*
 * Notes the highest GroupId and runs TTestProductGroupController.main. It then checks stderr, the
 * ProductGroup rows created after that id, and the printed text of each mode run. Row ids and
 * printed ids are compared relative to first, the first new id.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TTestProductGroupControllerTest {

    @Test
    void writesReadsAndDeletesAGroupInEachMode() throws Exception {
        System.setProperty("odbc.dir", "mem");
        Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
        int before;
        try (Connection c = DriverManager.getConnection("jdbc:odbc:pcposdemo", "dba", "x");
                ResultSet rs = c.createStatement().executeQuery("SELECT MAX(GroupId) FROM ProductGroup")) {
            rs.next();
            // MAX over an empty table is NULL, which getInt returns as 0.
            before = rs.getInt(1);
        }
        Console run = Console.run(() -> TTestProductGroupController.main(new String[0]));
        // one stack trace: the CommitException of the update in the SYNCHRONIZATION run
        String trace = run.err;
        assertTrue(trace.startsWith("unnamed.CommitException: "), trace);
        // There must be exactly one frame naming main: the pieces from a split with limit -1,
        // minus one.
        assertEquals(1, trace.split("TTestProductGroupController\\.main\\(", -1).length - 1, trace);
        String printed = run.out.replace(System.lineSeparator(), "\n");
        int first = before + 1;

        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:odbc:pcposdemo", "dba", "x");
                ResultSet rs = c.createStatement().executeQuery(
                        "SELECT GroupId, Name, IsActive FROM ProductGroup WHERE GroupId>" + before + " ORDER BY GroupId")) {
            while (rs.next()) {
                // The row text is the relative id, the name and IsActive.
                rows.add((rs.getInt(1) - first) + " " + rs.getString(2) + " " + rs.getInt(3));
            }
        }
        // NORMAL and SYNCHRONIZATION_WITH_CHECK insert, rename and delete their group; in
        // SYNCHRONIZATION the rename is an insert with the same id and fails.
        assertEquals(List.of("0 XXXXXX 0", "1 123 1", "2 XXXXXX 0"), rows);

        assertTrue(printed.contains("START NORMAL\n"), printed);
        // NORMAL updates the group it inserted and reads it back renamed.
        assertTrue(printed.contains("\nINSERT\nUPDATE " + first + "\nCzytanie po id" + first + "\n" + first
                + " XXXXXX false\nkoniec Czytanie po id\n"), printed);
        // SYNCHRONIZATION prints its failure right after the update, and the next run starts with
        // no read.
        assertTrue(printed.contains("\nINSERT\nUPDATE " + (first + 1) + "\nW trybie mode.SYNCHRONIZATION na UPDATE"
                + " powino sie wysypac \n jest tryb: SYNCHRONIZATION\nSTART SYNCHRONIZATION_WITH_CHECK\n"), printed);
        // The last run gets the third id and also reads its group back renamed.
        assertTrue(printed.contains("\nINSERT\nUPDATE " + (first + 2) + "\nCzytanie po id" + (first + 2) + "\n"
                + (first + 2) + " XXXXXX false\nkoniec Czytanie po id\n"), printed);
        // the last listing holds the active groups: the one left by SYNCHRONIZATION, not the deleted ones
        String last = printed.substring(printed.lastIndexOf("Czytanie wszystkich:"));
        assertTrue(last.contains("\n" + (first + 1) + " 123 false "), last);
        assertTrue(!last.contains(" XXXXXX "), last);
    }
}
