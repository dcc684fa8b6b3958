/*
 * Backdates LastUpdate of the lowest-id product, builds a TTestSynchronize from its ini file,
 * loads the product ids, and runs the sync loop on its own thread. The test polls the table until
 * that row's LastUpdate moves forward, then interrupts the loop. It checks the captured output,
 * the new timestamp, and that the loop ended with InterruptedException.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import unnamed.RequestLoader;

class TTestSynchronizeTest {

    @Test
    void loadsProductIdsAndTouchesTheFirstProduct() throws Exception {
        System.setProperty("odbc.dir", "mem");
        Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
        int firstId;
        try (Connection c = DriverManager.getConnection("jdbc:odbc:pcposdemo", "dba", "x");
                Statement st = c.createStatement()) {
            // The insert makes sure a product exists, and the update backdates the lowest-id one
            // so that only a write by the loop can pass the poll below.
            st.execute("INSERT INTO Product (Name, VatRateId, IsActive, LastUpdate) VALUES ('sync', 1, 1, '2000-01-01')");
            st.execute("UPDATE Product SET LastUpdate='2000-01-01' WHERE ProductId=(SELECT MIN(ProductId) FROM Product)");
            ResultSet rs = st.executeQuery("SELECT MIN(ProductId) FROM Product");
            rs.next();
            firstId = rs.getInt(1);
        }

        TTestSynchronize sync = new TTestSynchronize(
                RequestLoader.load("conf/TTestSynchronize.ini", "LocalResources", "UserConfigPath"));
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Captures the loop's output with autoflush; the finally block restores the old stream
        // even when the test fails.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        // Carries whatever the loop thread threw back to the test thread.
        AtomicReference<Throwable> ended = new AtomicReference<>();
        Timestamp touched = null;
        try {
            sync.loadProductIds();
            // the loop sleeps 7 s after each update: stop it in its first sleep
            Thread loop = new Thread(() -> {
                try {
                    sync.runSyncLoop();
                } catch (Throwable e) {
                    ended.set(e);
                }
            });
            loop.start();
            try (Connection c = DriverManager.getConnection("jdbc:odbc:pcposdemo", "dba", "x")) {
                // Up to 100 polls 50 ms apart, about five seconds in all, ending at the first
                // LastUpdate later than the backdated value.
                for (int i = 0; i < 100 && touched == null; i++) {
                    ResultSet rs = c.createStatement().executeQuery(
                            "SELECT LastUpdate FROM Product WHERE ProductId=" + firstId + " AND LastUpdate>'2000-01-02'");
                    touched = rs.next() ? rs.getTimestamp(1) : null;
                    Thread.sleep(50);
                }
            }
            // Interrupts the loop and waits up to 5 s; the loop must have ended by then.
            loop.interrupt();
            loop.join(5000);
            assertFalse(loop.isAlive());
        } finally {
            System.setOut(out);
        }
        assertTrue(buffer.toString(StandardCharsets.UTF_8).startsWith("Wcztytuje 0 " + firstId + System.lineSeparator()));
        // The new LastUpdate must fall within the last minute.
        assertTrue(touched != null && touched.getTime() > System.currentTimeMillis() - 60_000, "LastUpdate " + touched);
        assertInstanceOf(InterruptedException.class, ended.get());
        sync.connection().close();
    }
}
