/*
 * Notes the highest ProductId and runs TTestProductController.main. It then checks stderr, the
 * Product rows created after that id with their barcode counts, and fixed parts of the printed
 * text. Ids are compared relative to first, the first new id, so the test does not depend on rows
 * already in the table.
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

import org.junit.jupiter.api.Test;

class TTestProductControllerTest {

    @Test
    void writesProductsInEachModeAndListsThemWithBarcodesAndVatRate() throws Exception {
        System.setProperty("odbc.dir", "mem");
        Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
        int before;
        try (Connection c = DriverManager.getConnection("jdbc:odbc:pcposdemo", "dba", "x");
                ResultSet rs = c.createStatement().executeQuery("SELECT COALESCE(MAX(ProductId), 0) FROM Product")) {
            rs.next();
            before = rs.getInt(1);
        }
        Console run = Console.run(() -> TTestProductController.main(new String[0]));
        // one stack trace: the CommitException of the update in the SYNCHRONIZATION run
        String trace = run.err;
        assertTrue(trace.startsWith("unnamed.CommitException: "), trace);
        // Counts the stack frames naming main: a split with limit -1 keeps trailing parts, so the
        // count is the number of parts minus one.
        assertEquals(1, trace.split("TTestProductController\\.main\\(", -1).length - 1, trace);
        String printed = run.out.replace(System.lineSeparator(), "\n");

        List<String> rows = new ArrayList<>();
        int first;
        try (Connection c = DriverManager.getConnection("jdbc:odbc:pcposdemo", "dba", "x");
                Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT p.ProductId, p.Name, p.PackageId,"
                        + " (SELECT COUNT(*) FROM Barcode b WHERE b.ProductId=p.ProductId AND b.Code LIKE 'xs%'),"
                        + " (SELECT COUNT(*) FROM Barcode b WHERE b.ProductId=p.ProductId AND b.Code LIKE 'c1%')"
                        + " FROM Product p WHERE p.ProductId>" + before + " ORDER BY p.ProductId")) {
            first = before + 1;
            while (rs.next()) {
                // The row text is the relative id, the name, the relative PackageId or - when it
                // is null, then the counts of barcodes starting with xs and with c1.
                rows.add((rs.getInt(1) - first) + " " + rs.getString(2) + " "
                        + (rs.getObject(3) == null ? "-" : rs.getInt(3) - first) + " " + rs.getInt(4) + " " + rs.getInt(5));
            }
        }
        // NORMAL: insert, update; its insert with id first+1 finds no row. SYNCHRONIZATION: insert,
        // then the update is an insert with the same id and fails. SYNCHRONIZATION_WITH_CHECK:
        // insert, update, insert with id + 1.
        assertEquals(List.of("0 zmieniony123 0 10 0", "1 123 - 0 10", "2 zmieniony123 2 10 0", "3 zmieniony123 2 10 0"),
                rows);

        assertTrue(printed.startsWith("****na INSERT z ID  powinien/moze wyrzucic blad gdy WriteMode.NORMAL\n"
                + "START NORMAL\nwypisz od daty2006-07-01 00:00:00\nCzytanie   wszystkich: productReadListForBuffer\n"), printed);
        assertTrue(printed.contains("\nINSERT\nUPDATE\nINSERT z id\n"
                + "****na UPDATE powinien wyrzucic blad gdy WriteMode.SYNCHRONIZATION\nSTART SYNCHRONIZATION\n"), printed);
        assertTrue(printed.contains("\nINSERT\nUPDATE\nW trybie mode.SYNCHRONIZATION na UPDATE powino sie wysypac \n"
                + " jest tryb: SYNCHRONIZATION\nSTART SYNCHRONIZATION_WITH_CHECK\n"), printed);
        assertTrue(printed.endsWith("koniec Czytanie wszystkich\nINSERT\nUPDATE\nINSERT z id\n"), printed);
        // the product of the NORMAL run, listed by the later runs
        String product = first + " false false zmieniony1231 1 " + first + " 1 16.0000 16.0000 16.0000 16.0000 null 1 2 zupa 3 4 X 8 null ";
        // A split with limit -1 gives one more piece than there are matches.
        assertEquals(2, printed.split(java.util.regex.Pattern.quote("\n" + product), -1).length - 1, printed);
        // (?s) lets .* span lines. The product line must be followed by exactly ten barcodes of
        // that product, its VAT rate and the categories header.
        assertTrue(printed.matches("(?s).*\n" + product + "[^\n]*\nBarcodes:\n(xs1\\d+ " + first
                + " true \\d+\\.0000\n){10}VatRate:\n1 22\\.0000 false false false\nCategories\n.*"), printed);
    }
}
