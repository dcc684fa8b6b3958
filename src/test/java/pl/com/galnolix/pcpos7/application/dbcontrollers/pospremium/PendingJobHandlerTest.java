/*
 * Drives PendingJobHandler over two test databases: a central one seeded by central() and a local
 * one that the handler fills. controller() writes an ini file describing both databases and builds
 * a PosPremiumDbController from it. synchronize() runs one handler on its own thread, waits on the
 * DbSettings until the run completes, and returns the failure the handler recorded. snapshot()
 * renders the synchronised tables as ordered text rows without their change-time columns, so the
 * two databases can be compared directly. The tests cover convergence after changes, a repeat run
 * that changes nothing, rows older than the kept time, a write that fails midway, and the
 * account-balance pass.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.com.galnolix.pos72db.DbTableCopier;
import unnamed.ConfigException;
import unnamed.DbConnection;
import unnamed.DbSettings;
import unnamed.IniReader;

/** The synchronisation of a local database with a central one, through PendingJobHandler. */
class PendingJobHandlerTest {

    /**
     * These are the tables snapshot() compares, in this order; Product and CustomerAccount are not
     * among them.
     */
    private static final String[] TABLES = {"Currency", "Country", "DiscountLevel", "CustomerCardFormat", "Consent",
        "ConsentText", "Customer", "CustomerCard", "CodeDefinition", "CodeDefinitionElement", "GastroElement",
        "GastroElementList"};

    /**
     * Gives each test a fresh directory for its own ini file.
     */
    @TempDir
    Path dir;

    /** A controller over two new databases: primary (central) and secondary (local). */
    static PosPremiumDbController controller(Path dir, String central, String local) throws Exception {
        PremiumTestDb.connect(central).close();
        PremiumTestDb.connect(local).close();
        Path ini = dir.resolve("sync.ini");
        StringBuilder text = new StringBuilder();
        // Writes one ini section per database, headed by its name; the same two names are then
        // passed to the controller as central and local.
        for (String name : new String[] {central, local}) {
            text.append("[").append(name).append("]\nDrivers=sun.jdbc.odbc.JdbcOdbcDriver\nConnectString=jdbc:odbc:")
                    .append(name).append("\nUserName=dba\nSerialNo=\nMaxCursors=10\n");
        }
        Files.writeString(ini, text);
        return new PosPremiumDbController(new IniReader(ini.toString()), central, local);
    }

    /** Runs the synchronisation on its thread as the callers do: waits for its end, gives its error. */
    static ConfigException synchronize(PosPremiumDbController controller, boolean accountSync) {
        DbSettings settings = new DbSettings();
        // A new handler is built for every run; its error is read from the failure field instead
        // of being thrown out of run().
        PendingJobHandler handler = PendingJobHandler.create(controller, accountSync, settings, null);
        new Thread(handler, "Synchronizacja").start();
        // Blocks until the run signals completion on the settings, and only then is failure read.
        settings.awaitCompletion();
        return handler.failure;
    }

    /** The rows of the tables, without their change times. */
    static List<String> snapshot(DbConnection c) throws Exception {
        List<String> rows = new ArrayList<>();
        for (String table : TABLES) {
            try (Statement st = c.getJdbcConnection().createStatement();
                    ResultSet rs = st.executeQuery("SELECT * FROM " + table + " ORDER BY 1, 2")) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    StringBuilder row = new StringBuilder(table);
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        // Change-time columns are skipped, matched case-insensitively, so
                        // differing stamps in the two databases do not make the snapshots differ.
                        if (!md.getColumnName(i).matches("(?i)LastUpdate|Creation|SyncLastUpdate")) {
                            // Values are compared through their string form.
                            row.append('|').append(rs.getObject(i));
                        }
                    }
                    rows.add(row.toString());
                }
            }
        }
        return rows;
    }

    /**
     * Seeds the central database with one or two rows for each table in TABLES, plus products 7
     * and 8, whose ids also appear in the gastro rows. Every stamp equals t except the Euro row's
     * LastUpdate, which is a minute later; ConsentText has no LastUpdate and CustomerCard has no
     * stamps.
     */
    private static void central(DbConnection c) throws Exception {
        String t = "'2024-05-01 10:00'";
        PremiumTestDb.run(c, "INSERT INTO Currency (CurrencyId, IsActive, Name, Code, Rate, IsPayoutAllowed, IsDefault,"
                + " ExternalId, HideOnPos, Creation, LastUpdate) VALUES (1, 1, 'Złoty', 'PLN', 1, 1, 1, 'W-PLN', 0, "
                + t + ", " + t + "), (2, 1, 'Euro', 'EUR', 4.3, 0, 0, NULL, NULL, " + t + ", '2024-05-01 10:01')");
        PremiumTestDb.run(c, "INSERT INTO Country (CountryId, CurrencyId, Code, Name, IsActive, Creation, LastUpdate)"
                + " VALUES (1, 1, 'PL', 'Polska', 1, " + t + ", " + t + ")");
        PremiumTestDb.run(c, "INSERT INTO DiscountLevel VALUES (1, 5, 1, " + t + ", " + t + "), (2, 10, 1, " + t + ", "
                + t + ")");
        PremiumTestDb.run(c, "INSERT INTO CustomerCardFormat VALUES (1, 'Karta stała', '99999', 'C', 'D', '20', 'E', 1, 'K',"
                + " 1, NULL, " + t + ", " + t + ")");
        PremiumTestDb.run(c, "INSERT INTO Consent (ConsentId, Name, Version, IsActive, Creation, LastUpdate) VALUES"
                + " (1, 'Marketing', 'v1', 1, " + t + ", " + t + ")");
        PremiumTestDb.run(c, "INSERT INTO ConsentText VALUES (1, 'v1', 0, 'Zgadzam się', " + t + ", NULL)");
        PremiumTestDb.run(c, "INSERT INTO Customer (CustomerId, Name, IsActive, Nip, LevelNumber, Creation, LastUpdate)"
                + " VALUES (1, 'Firma A', 1, '1234563218', 1, " + t + ", " + t + ")");
        PremiumTestDb.run(c, "INSERT INTO CustomerCard (CustomerCardId, CustomerId, CardCode, CardType, IsActive)"
                + " VALUES (1, 1, 'K001', 0, 1)");
        PremiumTestDb.run(c, "INSERT INTO CodeDefinition (DefinitionId, Name, IsActive, Creation, LastUpdate) VALUES"
                + " (1, 'Waga', 1, " + t + ", " + t + ")");
        PremiumTestDb.run(c, "INSERT INTO CodeDefinitionElement VALUES (1, 1, 'Prefiks', 0, 2), (1, 2, 'Towar', 2, 5)");
        PremiumTestDb.run(c, "INSERT INTO Product (ProductId, Name, Creation, LastUpdate) VALUES (7, 'Zestaw obiadowy', "
                + t + ", " + t + "), (8, 'Zupa', " + t + ", " + t + ")");
        PremiumTestDb.run(c, "INSERT INTO GastroElement VALUES (7, 1, 0, 12.5, 1, 'Zupa', 0, 1)");
        PremiumTestDb.run(c, "INSERT INTO GastroElementList VALUES (7, 1, 1, 8, 0, 1, 1, 1)");
    }

    @Test
    void synchronisationBringsTheLocalDatabaseLevelAndASecondRunChangesNothing() throws Exception {
        PosPremiumDbController controller = controller(dir, "SyncCentral", "SyncLocal");
        DbConnection central = controller.getPrimarySource().getConnection();
        DbConnection local = controller.getSecondarySource().getConnection();
        central(central);

        // The first run must copy every seeded table so that both snapshots match.
        assertNull(synchronize(controller, false));
        assertEquals(snapshot(central), snapshot(local));

        // The changes differ in kind: stamped updates, new Country and ConsentText rows,
        // deactivations, a code element deleted without any stamp of its own followed by a stamped
        // update of its definition, and an unstamped GastroElementList price change followed by a
        // new stamp on product 7.
        String t = "'2024-06-01 12:00'";
        PremiumTestDb.run(central, "UPDATE Currency SET Rate = 4.5, ExternalId = 'W-EUR', HideOnPos = 1,"
                + " LastUpdate = " + t + " WHERE CurrencyId = 2");
        PremiumTestDb.run(central, "INSERT INTO Country (CountryId, CurrencyId, Code, Name, IsActive, Creation,"
                + " LastUpdate) VALUES (2, 2, 'DE', 'Niemcy', 1, " + t + ", " + t + ")");
        PremiumTestDb.run(central, "UPDATE DiscountLevel SET IsActive = 0, LastUpdate = " + t + " WHERE LevelNumber = 2");
        PremiumTestDb.run(central, "UPDATE CustomerCardFormat SET Mask = '999999', LastUpdate = " + t);
        PremiumTestDb.run(central, "UPDATE Consent SET IsActive = 0, LastUpdate = " + t);
        PremiumTestDb.run(central, "INSERT INTO ConsentText VALUES (1, 'v1', 1, ' na kontakt', " + t + ", NULL)");
        PremiumTestDb.run(central, "UPDATE Customer SET Name = 'Firma A sp. z o.o.', LastUpdate = " + t);
        PremiumTestDb.run(central, "DELETE FROM CodeDefinitionElement WHERE ElementId = 2");
        PremiumTestDb.run(central, "UPDATE CodeDefinition SET Name = 'Waga 2', LastUpdate = " + t);
        PremiumTestDb.run(central, "UPDATE GastroElementList SET Price = 1.5");
        PremiumTestDb.run(central, "UPDATE Product SET LastUpdate = " + t + " WHERE ProductId = 7");

        assertNull(synchronize(controller, false));
        List<String> level = snapshot(local);
        // The local side must follow all of these, including the deleted code element and the
        // repriced gastro list.
        assertEquals(snapshot(central), level);
        // Level 2 is kept locally with IsActive 0 rather than removed.
        assertEquals(0, ((Number) PremiumTestDb.value(local, "SELECT IsActive FROM DiscountLevel WHERE LevelNumber = 2"))
                .intValue());
        assertEquals(1, ((Number) PremiumTestDb.value(local, "SELECT COUNT(*) FROM CodeDefinitionElement")).intValue());

        // A third run with nothing changed centrally must leave the local rows exactly as they
        // were.
        assertNull(synchronize(controller, false));
        assertEquals(level, snapshot(local));
        central.close();
        local.close();
    }

    @Test
    void changesBeforeTheKeptTimeWaitForPreparedTablesAndAFailedWriteStopsTheRun() throws Exception {
        PosPremiumDbController controller = controller(dir, "RulesCentral", "RulesLocal");
        DbConnection central = controller.getPrimarySource().getConnection();
        DbConnection local = controller.getSecondarySource().getConnection();
        central(central);
        assertNull(synchronize(controller, false));

        // This currency is stamped earlier than the previous run, and the next run does not copy
        // it; it arrives only after the local tables have been prepared again.
        PremiumTestDb.run(central, "INSERT INTO Currency (CurrencyId, IsActive, Name, Code, Rate, Creation, LastUpdate)"
                + " VALUES (3, 1, 'Dolar', 'USD', 3.9, '2020-01-01', '2020-01-01')");
        assertNull(synchronize(controller, false));
        assertNull(PremiumTestDb.value(local, "SELECT Code FROM Currency WHERE CurrencyId = 3"));
        DbTableCopier.prepareTables(controller.getSecondarySource().getConnection(), true);
        assertNull(synchronize(controller, false));
        assertEquals("USD", PremiumTestDb.value(local, "SELECT Code FROM Currency WHERE CurrencyId = 3"));

        // The local CHF row under id 9 matches the central one under id 4 except for the id and
        // stamps. The run then ends with ConfigException, and the Country rename, stamped at the
        // same time, is not applied locally.
        PremiumTestDb.run(local, "INSERT INTO Currency (CurrencyId, IsActive, Name, Code, Rate, Creation, LastUpdate)"
                + " VALUES (9, 1, 'Frank', 'CHF', 4.8, '2024-01-01', '2024-01-01')");
        PremiumTestDb.run(central, "INSERT INTO Currency (CurrencyId, IsActive, Name, Code, Rate, Creation, LastUpdate)"
                + " VALUES (4, 1, 'Frank', 'CHF', 4.8, '2024-07-01', '2024-07-01')");
        PremiumTestDb.run(central, "UPDATE Country SET Name = 'Rzeczpospolita Polska', LastUpdate = '2024-07-01'");
        assertInstanceOf(ConfigException.class, synchronize(controller, false));
        assertEquals("Polska", PremiumTestDb.value(local, "SELECT Name FROM Country WHERE CountryId = 1"));
        central.close();
        local.close();
    }

    @Test
    void accountSynchronisationFollowsTheBalancesOfTheAccounts() throws Exception {
        PosPremiumDbController controller = controller(dir, "AccountCentral", "AccountLocal");
        DbConnection central = controller.getPrimarySource().getConnection();
        DbConnection local = controller.getSecondarySource().getConnection();
        central(central);
        // One account whose LastUpdateBalance is a day later than its other stamps.
        PremiumTestDb.run(central, "INSERT INTO CustomerAccount (AccountId, CustomerId, Type, IsActive, Name, Balance,"
                + " Creation, LastUpdate, LastUpdateBalance) VALUES (5, 1, 0, 1, 'Konto', 100, '2024-05-01',"
                + " '2024-05-01', '2024-05-02')");
        // Passing true adds the account pass, and the balance of 100 reaches the local database.
        assertNull(synchronize(controller, true));
        // compareTo ignores the scale of the stored decimal.
        assertEquals(0, new java.math.BigDecimal("100").compareTo((java.math.BigDecimal) PremiumTestDb.value(local,
                "SELECT Balance FROM CustomerAccount WHERE AccountId = 5")));

        // Only Balance and LastUpdateBalance change. The account run must copy the new balance and
        // record the latest LastUpdateBalance in the local Config parameter read below.
        PremiumTestDb.run(central, "UPDATE CustomerAccount SET Balance = 40, LastUpdateBalance = '2024-05-03'");
        assertNull(synchronize(controller, true));
        assertEquals(0, new java.math.BigDecimal("40").compareTo((java.math.BigDecimal) PremiumTestDb.value(local,
                "SELECT Balance FROM CustomerAccount WHERE AccountId = 5")));
        assertEquals("2024-05-03 00:00:00.000", PremiumTestDb.value(local, "SELECT ParamValue FROM Config"
                + " WHERE ParamName = 'Synchronizacja.Customer.Konta'"));
        central.close();
        local.close();
    }
}
