/*
 * Tests copying between two test databases: recovering a secondary database, copying the current
 * session data through a controller, table-by-table copies that keep the target's newer rows, and
 * copying one session with its document numbers, fiscal reports and events. The first test works
 * through a PosPremiumDbController built by PendingJobHandlerTest.controller; the others open two
 * named databases directly and call the static copy methods. Each test seeds rows with plain SQL
 * and checks the target with single-value queries.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.DbSettings;
import unnamed.ObjectId;

/** Recovery and copies of a database (DataCopier) and of a session (SessionCopier). */
class DataCopierTest {

    @TempDir
    Path dir;

    /**
     * Takes the single value of a query as a Number and narrows it to int, so COUNT(*) and integer
     * columns compare with int literals whatever numeric type the driver returns.
     */
    private static int count(DbConnection c, String sql) throws Exception {
        return ((Number) PremiumTestDb.value(c, sql)).intValue();
    }

    @Test
    void recoveryAndTheCurrentDataFillTheSecondaryDatabase() throws Exception {
        // The controller gets the temporary directory and the names of its primary and secondary
        // databases.
        PosPremiumDbController controller = PendingJobHandlerTest.controller(dir, "CopyPrimary", "CopySecondary");
        DbConnection primary = controller.getPrimarySource().getConnection();
        DbConnection secondary = controller.getSecondarySource().getConnection();
        PremiumTestDb.run(primary, "INSERT INTO Currency (CurrencyId, IsActive, Name, Code, Rate, Creation, LastUpdate)"
                + " VALUES (1, 1, 'Złoty', 'PLN', 1, '2024-05-01', '2024-05-01')");
        // The secondary's Currency sync marker is set in the future; recovery still copies the
        // currency, as the next assertion shows.
        PremiumTestDb.run(secondary, "INSERT INTO Config VALUES ('___LastUpdate', 'Synchronizacja.Currency', 0,"
                + " '2030-01-01 00:00:00.000', NULL)");

        DataCopier.recoverDatabase(new DbSettings(), controller, null);
        assertEquals("PLN", PremiumTestDb.value(secondary, "SELECT Code FROM Currency WHERE CurrencyId = 1"));

        PremiumTestDb.run(primary, "INSERT INTO Shift (ShiftId, PosId, OperatorId, Status, ShiftStart) VALUES"
                + " (10, 1, 1, 0, '2024-05-02 07:00')");
        // Receipts 100 and 101 have Type 2 and 102 has Type 30; only 102 is expected to stay
        // behind.
        PremiumTestDb.run(primary, "INSERT INTO Receipt (PosId, ReceiptId, Type, ShiftId, Total, ModifiedBy) VALUES"
                + " (1, 100, 2, 10, 5, 'kasa'), (1, 101, 2, NULL, 7, 'kasa'), (1, 102, 30, NULL, 9, 'kasa')");
        PremiumTestDb.run(primary, "INSERT INTO ReceiptItem (PosId, ReceiptId, ItemNo, Name, Quantity, Price, Value)"
                + " VALUES (1, 100, 1, 'Chleb', 1, 5, 5), (1, 101, 1, 'Mleko', 1, 7, 7)");
        PremiumTestDb.run(primary, "INSERT INTO PosSession (SessionId, PosId, DocId, ShiftId) VALUES (1, 1, 100, 10)");
        PremiumTestDb.run(primary, "INSERT INTO FiscalReport VALUES (1, 1, 1, 1, '2024-05-02 20:00', 12)");
        PremiumTestDb.run(primary, "INSERT INTO SessionEvent VALUES (1, 1, 1, 3, '2024-05-02 07:00', 'Otwarcie')");
        // PosGroup 5 and Pos 5 exist only on the secondary, and the copy is expected to bring them
        // to the primary, so these tables travel in both directions.
        PremiumTestDb.run(secondary, "INSERT INTO PosGroup (PosGroupId, Name, IsActive, LastUpdate) VALUES"
                + " (5, 'Sklep 5', 1, '2024-05-01')");
        PremiumTestDb.run(secondary, "INSERT INTO Pos (PosId, PosGroupId, Number, Name, IsActive, LastUpdate) VALUES"
                + " (5, 5, 5, 'KASA5', 1, '2024-05-01')");

        DataCopier.copyCurrentData(controller, "admin", false, true, false);
        assertEquals(1, count(secondary, "SELECT COUNT(*) FROM PosSession WHERE DocId = 100"));
        assertEquals(1, count(secondary, "SELECT COUNT(*) FROM Shift WHERE ShiftId = 10"));
        // The copied receipt ends up with ModifiedBy 'dba', neither the source's 'kasa' nor the
        // "admin" argument.
        assertEquals("dba", PremiumTestDb.value(secondary, "SELECT ModifiedBy FROM Receipt WHERE ReceiptId = 100"));
        assertEquals(2, count(secondary, "SELECT COUNT(*) FROM ReceiptItem"));
        assertEquals(0, count(secondary, "SELECT COUNT(*) FROM Receipt WHERE ReceiptId = 102"));
        assertEquals(1, count(secondary, "SELECT COUNT(*) FROM FiscalReport"));
        assertEquals(1, count(secondary, "SELECT COUNT(*) FROM SessionEvent"));
        assertEquals("KASA5", PremiumTestDb.value(primary, "SELECT Name FROM Pos WHERE PosId = 5"));
        assertEquals("Sklep 5", PremiumTestDb.value(primary, "SELECT Name FROM PosGroup WHERE PosGroupId = 5"));
        primary.close();
        secondary.close();
    }

    @Test
    void copiesLeaveNewerRowsOfTheTargetAndTakeWhatComesAfterItsLastDocument() throws Exception {
        DbConnection primary = PremiumTestDb.connect("FilterPrimary");
        DbConnection target = PremiumTestDb.connect("FilterTarget");
        // The document repository is given the id converter before the document copies run.
        pl.com.galnolix.pos72db.DocumentRepository.init(ApplicationContext.getIdConverter());
        // Both databases get rows with the same keys but different names, and the target's
        // LastUpdate is a month later, so the copies should keep the target's version.
        for (DbConnection c : new DbConnection[] {primary, target}) {
            String newer = c == target ? "'2024-06-01'" : "'2024-05-01'";
            String name = c == target ? "nowsza" : "starsza";
            PremiumTestDb.run(c, "INSERT INTO Operator (OperatorId, LoginName, Name, IsActive, LastUpdate) VALUES"
                    + " (2, 'op2', '" + name + "', 1, " + newer + ")");
            PremiumTestDb.run(c, "INSERT INTO PosGroup (PosGroupId, Name, IsActive, Creation, LastUpdate) VALUES"
                    + " (2, '" + name + "', 1, '2024-01-01', " + newer + ")");
            PremiumTestDb.run(c, "INSERT INTO Pos (PosId, PosGroupId, Number, Name, IsActive, Type, Creation, LastUpdate)"
                    + " VALUES (2, 2, 2, '" + name + "', 1, 0, '2024-01-01', " + newer + ")");
            // Document 1 and its item exist on both sides.
            PremiumTestDb.run(c, "INSERT INTO BuyDocument VALUES (1, 1, '" + name + "', '2024-05-01', 10)");
            PremiumTestDb.run(c, "INSERT INTO BuyProduct VALUES (1, 1, 8, 1, 10)");
        }
        PremiumTestDb.run(primary, "INSERT INTO Operator (OperatorId, LoginName, Name, IsActive, LastUpdate) VALUES"
                + " (1, 'op1', 'Jan', 1, '2024-05-01')");
        PremiumTestDb.run(primary, "INSERT INTO PosGroup (PosGroupId, Name, IsActive, Creation, LastUpdate) VALUES"
                + " (1, 'Sklep', 1, '2024-01-01', '2024-05-01')");
        PremiumTestDb.run(primary, "INSERT INTO Pos (PosId, PosGroupId, Number, Name, IsActive, Type, Creation,"
                + " LastUpdate) VALUES (1, 1, 1, 'KASA1', 1, 0, '2024-01-01', '2024-05-01')");
        // Documents 2 and 3 exist only on the primary and come after the target's last document.
        PremiumTestDb.run(primary, "INSERT INTO BuyDocument VALUES (2, 1, 'FZ 2', '2024-05-02', 20), (3, 1, 'FZ 3',"
                + " '2024-05-03', 30)");
        PremiumTestDb.run(primary, "INSERT INTO BuyProduct VALUES (2, 2, 8, 2, 10), (3, 3, 9, 3, 10)");

        DataCopier.copyOperators(primary, target, "admin", false, true);
        DataCopier.copyPosGroups(primary, target, "admin", false, true);
        DataCopier.copyPosTerminals(primary, target, "admin", false, true);
        DataCopier.copyDocuments(primary, target, "admin", false, true);
        DataCopier.copyDocumentItems(primary, target, "admin", false, true);
        for (String table : new String[] {"Operator", "PosGroup", "Pos"}) {
            assertEquals(2, count(target, "SELECT COUNT(*) FROM " + table));
            // Each table holds the shared row, still with the target's newer name, plus the
            // primary-only row with id 1.
            assertEquals(1, count(target, "SELECT COUNT(*) FROM " + table + " WHERE Name = 'nowsza'"));
        }
        assertEquals("Jan", PremiumTestDb.value(target, "SELECT Name FROM Operator WHERE OperatorId = 1"));
        assertEquals(3, count(target, "SELECT COUNT(*) FROM BuyDocument"));
        // The shared document keeps the target's value, which was newer.
        assertEquals("nowsza", PremiumTestDb.value(target, "SELECT DocNumber FROM BuyDocument WHERE BuyDocumentId = 1"));
        // Three items: the shared one plus those of documents 2 and 3.
        assertEquals(3, count(target, "SELECT COUNT(*) FROM BuyProduct"));
        primary.close();
        target.close();
    }

    @Test
    void aSessionGoesOverWithTheNumbersOfItsYearAndMonthAndItsNewerReport() throws Exception {
        DbConnection primary = PremiumTestDb.connect("SessionPrimary");
        DbConnection target = PremiumTestDb.connect("SessionTarget");
        // Periods are built from the current clock so the rows for this year and month count as
        // current, while the old year and the same month next year do not.
        DateSource now = DateUtils.now();
        String year = "'" + now.getYear() + "-01-01'";
        String month = "'" + DateUtils.of(now.getYear(), now.getMonth(), 1).format("yyyy-MM-dd") + "'";
        String monthNextYear = "'" + DateUtils.of(now.getYear() + 1, now.getMonth(), 1).format("yyyy-MM-dd") + "'";
        PremiumTestDb.run(primary, "INSERT INTO Shift (ShiftId, PosId, Status) VALUES (10, 1, 0)");
        PremiumTestDb.run(primary, "INSERT INTO Receipt (PosId, ReceiptId, Type, ShiftId) VALUES (1, 100, 2, 10)");
        PremiumTestDb.run(primary, "INSERT INTO PosSession (SessionId, PosId, DocId, ShiftId) VALUES (1, 1, 100, 10)");
        // DocType 2 has 15 on the primary and 20 on the target; DocType 1 has 7 for this month and
        // 99 for next year.
        PremiumTestDb.run(primary, "INSERT INTO DocNumber VALUES (2, 0, " + year + ", 15), (2, 0, '2001-01-01', 80),"
                + " (9, 1, " + year + ", 4), (1, 0, " + month + ", 7), (1, 0, " + monthNextYear + ", 99)");
        PremiumTestDb.run(target, "INSERT INTO DocNumber VALUES (2, 0, " + year + ", 20)");
        PremiumTestDb.run(primary, "INSERT INTO FiscalReport (PosId, FiscalReportId, SessionId) VALUES (1, 2, 1),"
                + " (1, 3, 1)");
        // Report 2 already lies on the target and report 3 only on the primary, so the copy is
        // expected to leave two reports.
        PremiumTestDb.run(target, "INSERT INTO FiscalReport (PosId, FiscalReportId, SessionId) VALUES (1, 2, 1)");
        PremiumTestDb.run(primary, "INSERT INTO SessionEvent (PosId, EventId, SessionId, Description) VALUES"
                + " (1, 5, 1, 'kasa')");
        // The same event key is on both sides; the target's description "baza" is expected to
        // stay.
        PremiumTestDb.run(target, "INSERT INTO SessionEvent (PosId, EventId, SessionId, Description) VALUES"
                + " (1, 5, 1, 'baza')");

        SessionCopier.copySession(primary, target, new ObjectId(1), "admin", false, true);
        assertEquals(100, count(target, "SELECT DocId FROM PosSession WHERE SessionId = 1"));
        assertEquals(1, count(target, "SELECT COUNT(*) FROM Shift WHERE ShiftId = 10"));
        // The target's 20 wins over the primary's 15 for the current year.
        assertEquals(20, count(target, "SELECT LastNumber FROM DocNumber WHERE DocType = 2"));
        assertEquals(4, count(target, "SELECT LastNumber FROM DocNumber WHERE DocType = 9 AND CollectionId = 1"));
        // The current month's number is taken, not the one from next year.
        assertEquals(7, count(target, "SELECT LastNumber FROM DocNumber WHERE DocType = 1"));
        assertEquals(2, count(target, "SELECT COUNT(*) FROM FiscalReport"));
        assertEquals("baza", PremiumTestDb.value(target, "SELECT Description FROM SessionEvent"));

        // After changing Total on the target, a repeated copy of the same session leaves the
        // target's receipt as it is.
        PremiumTestDb.run(target, "UPDATE Receipt SET Total = 1");
        SessionCopier.copySession(primary, target, new ObjectId(1), "admin", false, true);
        assertEquals(1, count(target, "SELECT Total FROM Receipt"));
        PremiumTestDb.run(primary, "INSERT INTO Receipt (PosId, ReceiptId, Type, ShiftId) VALUES (1, 101, 2, 10)");
        // Pointing the session at the new receipt 101 makes the next copy bring that receipt and
        // update the session's DocId.
        PremiumTestDb.run(primary, "UPDATE PosSession SET DocId = 101");
        SessionCopier.copySession(primary, target, new ObjectId(1), "admin", false, true);
        assertEquals(101, count(target, "SELECT DocId FROM PosSession WHERE SessionId = 1"));
        // Receipt 101 was inserted without a Total, so it arrives as NULL.
        assertNull(PremiumTestDb.value(target, "SELECT Total FROM Receipt WHERE ReceiptId = 101"));
        primary.close();
        target.close();
    }
}
