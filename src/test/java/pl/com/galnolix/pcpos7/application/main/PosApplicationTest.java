/*
 * Starts PosApplication with an operator login against one shared database filled from a classpath
 * script, then checks the singleton, the currency, product and customer caches, product lookup by
 * barcode, and the refusals for bad logins.
 */
package pl.com.galnolix.pcpos7.application.main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.DocumentLoader;
import unnamed.DbConnection;
import unnamed.IdSequenceFactory;
import unnamed.ObjectId;

class PosApplicationTest {

    /**
     * Opened once for the whole class; both tests read the same script data.
     */
    private static DbConnection database;

    @BeforeAll
    static void samplePosDatabase() throws Exception {
        // The properties are set before the driver class is loaded and the connection is opened.
        System.setProperty("odbc.dir", "mem");
        System.setProperty("odbc.schema.posapptest", "db/pos.sql");
        Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
        database = new DbConnection(DriverManager.getConnection("jdbc:odbc:posapptest", "dba", "x"), "posapptest");
        try (Statement st = database.getJdbcConnection().createStatement()) {
            // The script fills the database that PosApplication.start then logs into.
            st.execute("RUNSCRIPT FROM 'classpath:posapp/pos.sql' CHARSET 'UTF-8'");
        }
    }

    @Test
    void theOperatorLogsInAndTheThreeCachesAreLoaded() throws Exception {
        PosApplication app = PosApplication.start(database, "jan", "tajne");

        // start also registers the instance that getInstance returns.
        assertEquals(app, PosApplication.getInstance());
        // The counts of 2 currencies, 3 products and 3 customers come from the script data.
        assertEquals(2, app.getCurrencyService().getRecords().size());
        assertEquals(3, app.getProductService().getRecords().size());
        assertEquals(3, app.getContractorService().getCustomers().getRowCount());
        // Product 3, converted to an ObjectId, is the one barcode 5900000000024 must resolve to.
        ObjectId coffee = IdSequenceFactory.getConverter().toId(3);
        assertArrayEquals(new ObjectId[] {coffee}, app.getProductService().findIdsByCode("5900000000024"));
        assertEquals("Kawa", app.getProductService().getRecord(coffee).getString("Name"));
        // the product read closes the connection by closeConnection alone, not by autoCommit
        assertTrue(DocumentLoader.readProductsFrom(IdSequenceFactory.getConverter(), database,
                IdSequenceFactory.getConverter().toId(0), false, null, true, false, false).next());
    }

    @Test
    void aWrongPasswordOrAnUnknownOrInactiveOperatorIsRefused() {
        // A wrong password gives one message; both other logins get the missing-user message
        // instead.
        assertEquals("Błąd dostępu",
                assertThrows(Exception.class, () -> PosApplication.start(database, "jan", "zle")).getMessage());
        assertEquals("Brak użytkownika",
                assertThrows(Exception.class, () -> PosApplication.start(database, "adam", "x")).getMessage());
        assertEquals("Brak użytkownika",
                assertThrows(Exception.class, () -> PosApplication.start(database, "ewa", "ewa")).getMessage());
    }
}
