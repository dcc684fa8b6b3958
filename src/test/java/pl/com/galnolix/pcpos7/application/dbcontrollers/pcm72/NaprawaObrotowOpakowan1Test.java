/*
 * Drives the windowed packaging-repair tool against sample databases and checks both of its steps:
 * the first moves packaging items onto invoices and WZ documents, the second lists receipts to
 * check. start builds the databases, rewrites the settings template, calls main, finds the shown
 * frame and starts a daemon thread that disposes every dialog and records its message in the
 * shared dialogs list. The tests press the start button on the event thread and compare dialogs,
 * labels and table rows, then stop the closer and dispose the window in finally. A separate test
 * checks that main without arguments prints a single usage line.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.TestDatabases;

class NaprawaObrotowOpakowan1Test {

    @Test
    void wantsTheSettingsFile() {
        // Output is captured so the usage message can be compared whole, line separator included;
        // the real stream is restored in finally.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            NaprawaObrotowOpakowan1.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("Oczekiwany parametr z nazwą pliku konfiguracyjnego" + System.lineSeparator(),
                buffer.toString(StandardCharsets.UTF_8));
    }

    /**
     * Written by the closer thread and read by the test thread, hence a copy-on-write list; tests
     * clear it between clicks to see only the latest step's messages.
     */
    private final List<String> dialogs = new CopyOnWriteArrayList<>();
    /**
     * Set by start so tests can open their own connections to the database the tool works on.
     */
    private String pcm;
    /**
     * Kept so each test's finally block can interrupt it after the window is done.
     */
    private Thread closer;

    /** The tool on new sample databases, its log in dir; a thread closes each dialog, keeping its message. */
    private NaprawaObrotowOpakowan1 start(Path dir) throws Exception {
        // Without a display the test is skipped rather than failed, since the tool opens frames
        // and dialogs.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the tool is a window: run under Xvfb");
        pcm = TestDatabases.create("db/pcm.sql", "RUNSCRIPT FROM 'classpath:/naprawa/pcm.sql'");
        String pos = TestDatabases.create("db/pos.sql", "RUNSCRIPT FROM 'classpath:/naprawa/pos.sql'");
        Path conf = dir.resolve("naprawa.ini");
        // The log folder and both JDBC URLs are redirected to the temporary directory and
        // databases; the two URL texts do not overlap, so the order of replacements does not
        // matter.
        Files.writeString(conf, Files.readString(Path.of("conf/NaprawaObrotowOpakowan1.ini"))
                .replace("target/naprawa", dir.toString()).replace("jdbc:odbc:pcm", "jdbc:odbc:" + pcm)
                .replace("jdbc:odbc:pcpos7", "jdbc:odbc:" + pos));

        NaprawaObrotowOpakowan1.main(new String[] {conf.toString()});
        // The app is found among all frames by type and visibility; orElseThrow fails the test if
        // none is showing after main.
        NaprawaObrotowOpakowan1 app = (NaprawaObrotowOpakowan1) Arrays.stream(Frame.getFrames())
                .filter(f -> f instanceof NaprawaObrotowOpakowan1 && f.isShowing()).findFirst().orElseThrow();
        closer = new Thread(() -> closeDialogs(dialogs));
        closer.setDaemon(true);
        closer.start();
        return app;
    }

    @Test
    void movesThePackagingToTheInvoiceAndWzThenListsTheReceiptsToCheck(@TempDir Path dir) throws Exception {
        NaprawaObrotowOpakowan1 app = start(dir);
        try {
            // The click runs on the event dispatch thread and this call waits for it; if the step
            // opens a modal dialog, the call only returns once the closer thread has disposed it.
            SwingUtilities.invokeAndWait(app.startButton::doClick);
            // Comparing the whole list also proves that exactly one dialog appeared.
            assertEquals(List.of("Wszystkie dokumenty zamieszczone na liście zostały poprawione."), dialogs);
            // labels returns texts in component order, so this also fixes the order of the listed
            // documents.
            assertEquals(List.of("DokId: 100, Nr dokumentu: OP 1/2022", "DokId: 101, Nr dokumentu: FV 1/2022",
                    "DokId: 102, Nr dokumentu: WZ 1/2022", "DokId: 210, Nr dokumentu: OP 4/2022",
                    "DokId: 211, Nr dokumentu: FV 4/2022"), labels(app, "DokId"));
            // The changed button text shows step one succeeded and the button now starts the next
            // step.
            assertEquals("Przejdź do następnego kroku", app.startButton.getText());

            try (Connection c = TestDatabases.jdbc(pcm)) {
                // packaging item 2 (3 × 1.50, stock price 1.20) moved after the invoice's and the WZ's last item;
                // 200 and 201 lie in the closed period and stay as they were
                assertEquals(List.of("100 1 1 3 0.3000 1 -", "100 3 2 3 0.3000 1 -", "101 1 1 2 2.0000 7 -",
                        "101 2 2 1 4.5000 7 3.0000", "102 1 1 2 2.0000 7 -", "102 2 2 1 4.5000 7 3.0000",
                        "200 1 1 1 1.2000 1 -", "201 1 1 2 2.0000 7 -", "210 - - - - - -", "211 1 1 2 2.0000 7 -",
                        "211 2 2 1 2.4000 7 2.0000"),
                        rows(c, "SELECT d.DokId, p.Kolejnosc, p.NrPozycji, p.TowId, p.CenaPoRab, p.MagId, p.IloscBaz"
                                + " FROM Dok d LEFT JOIN PozDok p ON p.DokId = d.DokId"
                                + " WHERE d.DokId IN (100, 101, 102, 200, 201, 210, 211) ORDER BY d.DokId, p.Kolejnosc"));
                // Text lines follow the moved items: invoice 101 and WZ 102 get a text at position
                // 2, and the log check below confirms the copy for 102.
                assertEquals(List.of("100 1 butelka", "101 2 kaucja", "102 2 kaucja"),
                        rows(c, "SELECT DokId, Kolejnosc, Tekst FROM TekstPoz ORDER BY DokId, Kolejnosc"));
                assertEquals(0, rows(c, "SELECT * FROM RozPrtMag").size());
                // the moved value leaves the packaging document's totals
                assertEquals(List.of("100 0.6000 0.6000 4.2000 0.6000 0.0000 0.0000",
                        "101 14.5000 14.5000 11.6000 16.8000 16.8000 16.8000",
                        "102 14.5000 14.5000 11.6000 16.8000 0.0000 0.0000",
                        "200 2.4000 2.4000 2.4000 2.4000 0.0000 0.0000",
                        "201 20.0000 20.0000 16.0000 24.6000 24.6000 24.6000",
                        "210 0.0000 0.0000 2.4000 0.0000 0.0000 0.0000",
                        "211 22.4000 22.4000 18.4000 27.0000 27.0000 27.0000",
                        "300 1.5000 1.5000 1.2000 1.5000 0.0000 0.0000"),
                        rows(c, "SELECT DokId, Netto, NettoDet, NettoMag, Razem, DoZaplaty, Zaplacono FROM Dok"
                                + " WHERE DokId < 400 ORDER BY DokId"));
            }

            // The second click runs the listing step.
            SwingUtilities.invokeAndWait(app.startButton::doClick);
            assertEquals("Lista dokumentów do weryfikacji w programie PC-Market", app.infoLabel.getText());
            // receipt 5, paid in two parts that add up, is not listed
            List<String> listed = labels(app, "PosId");
            // The listed texts are passed as the failure message, so a wrong count shows what was
            // listed.
            assertEquals(2, listed.size(), listed.toString());
            assertTrue(listed.get(0).startsWith("PosId: 1, ReceiptId: 2, Nr dokumentu: PAR 2,"
                    + " Data: 2022-03-02 11:00:00, Płatność: 30.00, Nr faktury: FV 5/2022"), listed.get(0));
            // Receipt 4 has no linked invoice, so its line ends with an empty invoice number; the
            // log line checked below records the same miss.
            assertTrue(listed.get(1).startsWith("PosId: 1, ReceiptId: 4,") && listed.get(1).endsWith("Nr faktury: "));
            // The path combines the rewritten log folder with the tool's own subfolder and file
            // name.
            String log = Files.readString(dir.resolve("log/NORTHWIND - Program Naprawczy POS - VAT 0%/logfile0.log"));
            assertTrue(log.contains("Nie znaleziono powizanego dokumentu do PosId = 1, ReceiptId = 4"));
            assertTrue(log.contains("Skopiowano TekstPoz dla DokId: 102, Kolejnosc: 2, Znaczenie: 5"));
        } finally {
            // Interrupting the closer first ends its polling loop, then the window is disposed on
            // the event thread.
            closer.interrupt();
            SwingUtilities.invokeAndWait(app::dispose);
        }
    }

    @Test
    void aFailedStepOneCanBeStartedAgain(@TempDir Path dir) throws Exception {
        NaprawaObrotowOpakowan1 app = start(dir);
        try {
            try (Connection c = TestDatabases.jdbc(pcm)) {
                // Moving invoice 101's items to DokId 999 makes step one fail, and the only dialog
                // points at the log.
                c.createStatement().execute("UPDATE PozDok SET DokId = 999 WHERE DokId = 101");
            }
            SwingUtilities.invokeAndWait(app.startButton::doClick);
            assertEquals(List.of("Błąd!! Zajrzyj do logu ([folder instalacyjny PC-POS]/log/NORTHWIND - Program Naprawczy POS - VAT 0%)"),
                    dialogs);
            try (Connection c = TestDatabases.jdbc(pcm)) {
                // The items are put back and recorded dialogs cleared, so the retry's success
                // message is checked on its own.
                c.createStatement().execute("UPDATE PozDok SET DokId = 101 WHERE DokId = 999");
            }
            dialogs.clear();
            SwingUtilities.invokeAndWait(app.startButton::doClick);
            assertEquals(List.of("Wszystkie dokumenty zamieszczone na liście zostały poprawione."), dialogs);
            assertEquals("Przejdź do następnego kroku", app.startButton.getText());
        } finally {
            closer.interrupt();
            SwingUtilities.invokeAndWait(app::dispose);
        }
    }

    /**
     * Polls all windows every 20 ms; the identity set keeps a dialog from being recorded twice
     * while its dispose, queued with invokeLater, is still pending.
     */
    private static void closeDialogs(List<String> messages) {
        Set<Window> closed = Collections.newSetFromMap(new IdentityHashMap<>());
        while (!Thread.currentThread().isInterrupted()) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && closed.add(w)) {
                    // Each dialog is expected to hold a JOptionPane; its message is recorded as
                    // text via String.valueOf.
                    messages.add(String.valueOf(optionPane((JDialog) w).getMessage()));
                    // Disposal is queued on the event dispatch thread, where Swing components are
                    // to be changed.
                    SwingUtilities.invokeLater(w::dispose);
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Depth-first search of the component tree, returning the first JOptionPane in child order or
     * null if there is none.
     */
    private static JOptionPane optionPane(Container c) {
        for (Component child : c.getComponents()) {
            JOptionPane found = child instanceof JOptionPane ? (JOptionPane) child
                    : child instanceof Container ? optionPane((Container) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts of the window's labels that start with the prefix, top to bottom. */
    private static List<String> labels(Container c, String prefix) {
        List<String> texts = new ArrayList<>();
        for (Component child : c.getComponents()) {
            // A matching label is taken without looking inside it; every other container,
            // including a label that does not match, is searched recursively.
            if (child instanceof JLabel && ((JLabel) child).getText().startsWith(prefix)) {
                texts.add(((JLabel) child).getText());
            } else if (child instanceof Container) {
                texts.addAll(labels((Container) child, prefix));
            }
        }
        return texts;
    }

    /**
     * Like the replication test's helper, but SQL NULL prints as "-", so a left-joined document
     * without items shows as "210 - - - - - -".
     */
    private static List<String> rows(Connection c, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? " " : "").append(rs.getObject(i) == null ? "-" : rs.getObject(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
