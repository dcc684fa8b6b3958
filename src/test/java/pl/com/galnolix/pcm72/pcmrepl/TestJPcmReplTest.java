/*
 * Runs the replication tool end to end between two freshly built sample databases, one for the
 * central and one for the shop, and checks what it prints, what it writes into the shop database
 * and what reaches its log file. The test rewrites a settings template into a temporary directory
 * so that the log path and both JDBC URLs point at the temporary databases. It captures standard
 * output while main runs and then reads the shop database back. The two private helpers turn each
 * result row into one space-joined string, so whole tables compare as lists.
 */
package pl.com.galnolix.pcm72.pcmrepl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.TestDatabases;

class TestJPcmReplTest {

    @Test
    void copiesTheCentralMasterDataOfWorkplace2ToTheShop(@TempDir Path dir) throws Exception {
        // Both databases start from the same schema script; the second script differs per side, so
        // central and shop hold different data before replication.
        String central = TestDatabases.create("db/pcm.sql", "RUNSCRIPT FROM 'classpath:/pcmrepl/centrala.sql'");
        String shop = TestDatabases.create("db/pcm.sql", "RUNSCRIPT FROM 'classpath:/pcmrepl/sklep.sql'");
        Path conf = dir.resolve("repl.ini");
        // The template's text is replaced literally; if the template's log path or URL text
        // changes, these replace calls change nothing and the tool would connect and log
        // elsewhere.
        Files.writeString(conf, Files.readString(Path.of("conf/TestJPcmRepl.ini"))
                .replace("target/log/", dir + "/").replace("jdbc:odbc:pcmcentrala", "jdbc:odbc:" + central)
                .replace("jdbc:odbc:pcmsklep", "jdbc:odbc:" + shop));

        // System.out is swapped for an autoflushing UTF-8 buffer and restored in finally, so a
        // failing main still leaves the real stream for later tests.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            TestJPcmRepl.main(new String[] {conf.toString()});
        } finally {
            System.setOut(out);
        }
        List<String> printed = new ArrayList<>();
        // Splitting on any line break (\R) makes the comparison independent of the platform's line
        // ending.
        for (String line : buffer.toString(StandardCharsets.UTF_8).split("\\R")) {
            // The timing suffix varies per run; stripping it at line end makes messages
            // comparable, e.g. "Zapisano walut: 2, w czasie: 15 ms" becomes "Zapisano walut: 2".
            printed.add(line.replaceFirst(", w czasie: \\d+ ms$", ""));
        }
        // The expected list fixes both the reported counts and the order of the steps, including
        // the one skipped recipe template.
        assertEquals(List.of("Start", "Zapisano walut: 2", "Zapisano kontrahentów: 0", "Zapisano artykułów: 2",
                "Zapisano asortymentów: 2", "Zapisano jednostek miary: 2", "Zapisano stawek vat: 0",
                "Zapisano parametrów: 2", "Zapisano kategorii: 1", "Zapisano towarów: 0", "Zapisano kodów ważonych: 2",
                "Zapisano form płatności Pcm: 2", "Zapisano form płatności Pos7: 0",
                "Pominięto wzorzec receptury o sklepowym WzId=2", "Zapisano wzorców receptur: 2",
                "Zapisano reguły rabatowe", "Zapisano szablony menu", "Zapisano korekt towarów: 1",
                "Zapisano korekt kontrahentów: 1", "Stop"), printed);

        try (Connection c = TestDatabases.jdbc(shop)) {
            assertEquals(List.of("1 PLN", "2 EUR"), rows(c, "SELECT WalId, Kod FROM Waluta"));
            assertEquals(List.of("1 Pieczywo", "2 Nabiał"), rows(c, "SELECT ArtId, Nazwa FROM Artykul ORDER BY ArtId"));
            // the central decides assortments ("Centrala" = Asortymenty), not recipes
            assertEquals(List.of("1 Spożywczy", "2 Przemysłowy"), rows(c, "SELECT AsId, Nazwa FROM Asortyment ORDER BY AsId"));
            // The skipped template is the shop's own one (Sklepowy 1, WzId 2), which stays beside
            // the central's WzId 1.
            assertEquals(List.of("1 Chleb 0", "2 Bułka sklepowa 1"),
                    rows(c, "SELECT WzId, Nazwa, Sklepowy FROM Receptura ORDER BY WzId"));
            assertEquals(List.of("330 0 20221231", "330 2 20230131"),
                    rows(c, "SELECT ParId, SklepId, Wartosc FROM Parametry ORDER BY ParId, SklepId"));
            // count returns text, so the expected counts are strings, in the same order as the
            // table names passed.
            assertEquals(List.of("3", "2", "2", "1", "2", "1", "1"), List.of(count(c, "StawkaVat"), count(c, "RegulaRabatu"),
                    count(c, "SzablonMenu"), count(c, "Kategoria"), count(c, "KodWazony"), count(c, "KorektaTow"),
                    count(c, "KorektaKontr")));
            // the contractors go as an import request (PCM5, new) of the shop's and every shop's contractors
            List<String> request = rows(c, "SELECT Nazwa, Format, Tryb, Tresc FROM ZlecImp");
            assertEquals(1, request.size());
            // Only the leading Nazwa, Format and Tryb columns are checked here; the Tresc content
            // is checked below as decoded bytes.
            assertTrue(request.get(0).startsWith("Kontrahenci 5 0 "), request.get(0));
        }
        // Tresc is read as raw bytes and decoded as UTF-8, because its CRLF line ends and
        // semicolons would be blurred by the space-joined rows helper.
        try (Connection c = TestDatabases.jdbc(shop); ResultSet rs = c.createStatement().executeQuery("SELECT Tresc FROM ZlecImp")) {
            rs.next();
            assertEquals("KontrId;Nazwa;NIP;Adres\r\n1;Hurtownia, Spółka;5250000000;Warszawa\r\n2;Piekarnia;1130000000;Radom\r\n",
                    new String(rs.getBytes(1), StandardCharsets.UTF_8));
        }
        // The log lands in the temporary directory because the settings file's log path was
        // rewritten above.
        assertTrue(Files.readString(dir.resolve("pcmrepl_0.log")).contains("Połączono z bazą sklepu"));
    }

    /**
     * Takes the single COUNT(*) value as text from rows, so it can sit in a list of expected
     * strings.
     */
    private static String count(Connection c, String table) throws Exception {
        return rows(c, "SELECT COUNT(*) FROM " + table).get(0);
    }

    /**
     * Each row becomes its column values in order, joined by single spaces; values print via
     * getObject's Java type, so a SQL NULL shows as "null".
     */
    private static List<String> rows(Connection c, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                // JDBC columns are numbered from 1.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? " " : "").append(rs.getObject(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
