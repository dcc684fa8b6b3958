/*
 * Exercises PosPremiumDbController against an in-memory database, seeded once with three store
 * groups, one terminal per group, one open shift per terminal and a single operator. Every test
 * uses the same controller and the same seeded rows, so rows written by one test, such as a fourth
 * group and terminal, saved documents or a day closure, can be seen by the others. The document
 * helper builds sale and other document maps whose shift id follows from the terminal number. The
 * ids and count helpers drain the cursors the controller returns, and PremiumTestDb runs plain SQL
 * for seeding and for checking rows.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.com.galnolix.pcpos7.application.main.AuditDao;
import pl.com.galnolix.pcpos7.application.main.MainApplication;
import unnamed.ConfigException;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.DbException;
import unnamed.DocumentType;
import unnamed.FieldType;
import unnamed.IniReader;
import unnamed.ObjectId;
import unnamed.PosGroupInfo;
import unnamed.PosInfo;
import unnamed.RecordList;
import unnamed.ResultCursor;
import unnamed.ShiftStatus;

class PosPremiumDbControllerTest {

    /**
     * Built once in open and never replaced, so it and its database state last across all tests in
     * the class.
     */
    private static PosPremiumDbController controller;

    @BeforeAll
    static void open() throws Exception {
        // Set before the controller is built, as PremiumTestDb.connect also does, so the
        // connection the controller opens runs in the in-memory mode.
        System.setProperty("odbc.dir", "mem");
        controller = new PosPremiumDbController(new IniReader("conf/PosAdmin.ini"), "Database");
        DbConnection c = controller.acquireConnection();
        PremiumTestDb.run(c, "INSERT INTO PosGroup (PosGroupId, Name, IsActive) VALUES (1, 'Sklep 1', 1), (2, 'Sklep 2', 1), "
                + "(3, 'Sklep 3', 1)");
        PremiumTestDb.run(c, "INSERT INTO Pos (PosId, PosGroupId, Number, Name, IsActive) VALUES (1, 1, 1, 'KASA1', 1), "
                + "(2, 2, 2, 'KASA2', 1), (3, 3, 3, 'KASA3', 1)");
        // Shift ids 10, 11 and 12 belong to terminals 1, 2 and 3, which matches the 9 + posId rule
        // in document. Terminal 3's shift falls on a later day, which the day-closure test relies
        // on.
        PremiumTestDb.run(c, "INSERT INTO Shift (ShiftId, PosId, OperatorId, Status, ShiftStart) VALUES "
                + "(10, 1, 1, 0, '2024-03-01 07:00'), (11, 2, 1, 0, '2024-03-01 07:30'), (12, 3, 1, 0, '2024-03-05 07:00')");
        PremiumTestDb.run(c, "INSERT INTO Operator (OperatorId, LoginName, Name, FamilyName, IsActive) "
                + "VALUES (1, 'jnowak', 'Jan', 'Nowak', 1)");
        // The seeding connection is closed here so that it does not count as an open session in
        // later tests.
        c.close();
    }

    /**
     * Each item name becomes one line with quantity 1, price 2.50 and value 2.50. Total is the
     * item count times 2.5, so two items give 5 and no items give 0. The shift is 9 + posId, so
     * terminal 1 maps to seeded shift 10. OperatorId is always the one seeded operator.
     */
    private static DataMap document(int posId, int type, String day, String... items) {
        DataList lines = new DataList(FieldType.STRUCT);
        for (String item : items) {
            lines.add(new DataMap().put("Name", item).put("Quantity", BigDecimal.ONE).put("Price", new BigDecimal("2.50"))
                    .put("Value", new BigDecimal("2.50")));
        }
        return new DataMap().put("PosId", new ObjectId(posId)).put("Type", type).put("ShiftId", new ObjectId(9 + posId))
                .put("OperationDate", DateUtils.parse(day).toDate()).put("OperatorId", new ObjectId(1))
                .put("Total", new BigDecimal(items.length * 2.5)).put("Items", lines);
    }

    /**
     * Reads DocumentId from every remaining row in cursor order, leaving the cursor used up, so
     * each cursor can be passed here only once.
     */
    private static List<ObjectId> ids(ResultCursor cursor) {
        List<ObjectId> ids = new ArrayList<>();
        while (cursor.next()) {
            ids.add(cursor.getRecord().getId("DocumentId"));
        }
        return ids;
    }

    /**
     * Adds group 4 and terminal KASA4, then deletes and deactivates them. The active listings
     * (listPos, listPosGroups, listPosGroupsSimple) drop back to three, while the record and "All"
     * listings still return four.
     */
    @Test
    void servesPosGroupsTerminalsOperatorsAndReferenceData() {
        ObjectId group = controller.savePosGroupRecord(new DataMap().put("PosGroupId", new ObjectId()).put("Name",
                "Sklep 4").put("IsDeleted", false)).getId("PosGroupId");
        // The new terminal's id is passed and read back under the key "PrinterId", and that
        // returned id is what deletePos later takes.
        ObjectId pos = controller.savePosRecord(new DataMap().put("PrinterId", new ObjectId()).put("Name", "KASA4")
                .put("PosGroupId", group).put("Number", 4).put("IsDeleted", false).put("ExternalId", "")
                .put("PosPremiumType", 0)).getId("PrinterId");
        assertEquals(List.of("KASA1", "KASA2", "KASA3", "KASA4"), posNames(controller.listPos()));
        assertEquals(4, controller.listPosGroups().length);
        controller.deletePos(pos);
        controller.deactivatePosGroup(group);
        assertEquals(List.of("KASA1", "KASA2", "KASA3"), posNames(controller.listPos()));
        PosGroupInfo[] groups = controller.listPosGroups();
        assertEquals("Sklep 1", groups[0].getName());
        assertEquals(3, groups.length);
        // The record-level listing with both flags false still returns the deleted terminal, four
        // rows, while listPos at the line above it shows three.
        assertEquals(4, controller.listPosRecords(false, false).size());
        assertEquals(3, controller.listPosGroupRecords(true).size());
        assertEquals(4, count(controller.listPosGroupsAll()));
        assertEquals(3, count(controller.listPosGroupsSimple()));
        // For id 2, readReceipt returns a record whose Name is the group's name, and
        // readCashDocument returns the terminal's name.
        assertEquals("Sklep 2", controller.readReceipt(new ObjectId(2)).getString("Name"));
        assertEquals("KASA2", controller.readCashDocument(new ObjectId(2)).getString("Name"));
        assertEquals(1, count(controller.openReceiptCursor(new ObjectId(1))));

        DataRecord operator = controller.readOperator(new ObjectId(1));
        assertEquals("Nowak", operator.getString("FamilyName"));
        assertFalse(operator.getBoolean("IsDeleted"));
        assertEquals(1, count(controller.listVatRates()));
        assertEquals("", controller.readCompanyData().getString("Name"));
        // An operator id with no row raises ConfigException instead of returning an empty record.
        assertThrows(ConfigException.class, () -> controller.readOperator(new ObjectId(99)));
    }

    @Test
    void readsCloseTheConnectionsTheyTake() throws Exception {
        // This connection is itself a session and stays open until the end, so both counts include
        // it.
        DbConnection c = controller.acquireConnection();
        String sessions = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS";
        Object open = PremiumTestDb.value(c, sessions);
        for (int i = 0; i < 20; i++) {
            controller.listPosRecords(false, false);
            controller.listVatRates();
            controller.readCompanyData();
            controller.readOperator(new ObjectId(1));
            controller.readCashDocument(new ObjectId(1));
            controller.readReceipt(new ObjectId(1));
        }
        assertEquals(open, PremiumTestDb.value(c, sessions));
        c.close();
    }

    private static List<String> posNames(PosInfo[] list) {
        List<String> names = new ArrayList<>();
        for (PosInfo info : list) {
            names.add(info.getName());
        }
        return names;
    }

    /**
     * Counts the remaining rows and leaves the cursor used up.
     */
    private static int count(ResultCursor cursor) {
        int n = 0;
        while (cursor.next()) {
            n++;
        }
        return n;
    }

    @Test
    void savesAndReadsDocumentsReceiptsAndInvoices() {
        // Type 2 is the sale document type used across these tests.
        ObjectId receipt = controller.saveReceipt(document(1, 2, "2024-03-01 10:00", "Chleb", "Mleko"));
        ObjectId other = controller.saveReceipt(document(2, 2, "2024-03-01 11:00", "Masło"));
        ObjectId invoice = controller.saveDocument(document(1, DocumentType.INVOICE_FOR_CUSTUMER.getCode(),
                "2024-03-01 12:00", "Chleb", "Mleko"));
        // With no items, this type-0 document has a zero total and an empty item list, and it is
        // later read back as PAY_IN.
        ObjectId payIn = controller.saveDocument(document(1, 0, "2024-03-02 08:00"));
        controller.linkDocuments(invoice, receipt);
        // Ids are two-part, and numbering runs per terminal: "other" on terminal 2 was saved
        // between these two, yet the invoice takes number 2 right after the receipt's 1.
        assertEquals(new ObjectId(1, 1), receipt);
        assertEquals(new ObjectId(1, 2), invoice);

        DataRecord read = controller.readReceiptById(receipt);
        assertEquals(2, read.getList("Items").size());
        // The basic read leaves out the Items list that readReceiptById includes.
        assertFalse(controller.readDocumentBasic(receipt).hasField("Items"));
        assertThrows(ConfigException.class, () -> controller.readReceiptById(invoice));
        DataRecord byType = controller.readDocumentByType(DocumentType.INVOICE_FOR_CUSTUMER, invoice);
        // The invoice's Sources list is copied into a List by the list helper and wrapped in a
        // ResultCursor, so ids can read the linked receipt from it.
        assertEquals(List.of(receipt), ids(new ResultCursor(list(byType.getList("Sources")))));
        assertEquals(invoice, controller.readInvoice(invoice).getId("DocumentId"));
        assertThrows(ConfigException.class, () -> controller.readDocumentByType(DocumentType.PAY_IN, receipt));
        assertEquals(payIn, controller.readDocumentByType(DocumentType.PAY_IN, payIn).getId("DocumentId"));
        // A null document type is rejected with ConfigException, the same as a type that does not
        // match the document.
        assertThrows(ConfigException.class, () -> controller.readDocumentByType(null, receipt));
        assertEquals(List.of(receipt), ids(controller.openDocumentsForId(invoice)));
        assertEquals(1, count(controller.listDocumentRecords(invoice)));
        controller.unlinkDocuments(invoice, receipt);
        // After unlinking, the invoice has no document records left, and readDocumentById further
        // down finds an empty Sources list.
        assertEquals(0, count(controller.listDocumentRecords(invoice)));

        DataRecord copy = controller.readDocumentCopy(receipt);
        // The copy comes back with an empty DocumentId, so saving it would not overwrite the
        // receipt.
        assertTrue(copy.getId("DocumentId").isEmpty());
        ObjectId copied = new ObjectId(1, 50);
        controller.copyDocument(receipt, copied);
        // With no date, the copy shows two rows. A date of 2000-01-01 filters out all of them.
        assertEquals(2, count(controller.openDocumentRecords(copied, null)));
        assertEquals(0, count(controller.openDocumentRecords(copied, DateUtils.of(2000, 1, 1))));

        // Deleted documents: only the "All" readers and the deleted-receipt reader see them.
        DataMap deleted = new DataMap(controller.readReceiptById(copied)).put("IsDeleted", true);
        controller.saveDocument(deleted);
        assertEquals(copied, controller.readDocumentByType(DocumentType.DELETED_RECEIPT, copied).getId("DocumentId"));
        // The DELETED_RECEIPT reader rejects a receipt that is not deleted.
        assertThrows(ConfigException.class, () -> controller.readDocumentByType(DocumentType.DELETED_RECEIPT, receipt));
        List<ObjectId> pos1 = List.of(new ObjectId(1));
        // Terminal 1 lists receipt, invoice and pay-in in saving order. The deleted copy is left
        // out here but counted by the "All" variant, which gives four.
        assertEquals(List.of(receipt, invoice, payIn), ids(controller.openReceiptsForPos(null, null, pos1)));
        assertEquals(4, ids(controller.openReceiptsForPosIdAll(null, null, new ObjectId(1))).size());
        // The range 2024-03-01 00:00 to 23:59 drops the pay-in, which is dated 2024-03-02 08:00.
        assertEquals(List.of(receipt, invoice), ids(controller.openReceiptsForPosId(DateUtils.parse("2024-03-01"),
                DateUtils.parse("2024-03-01 23:59"), new ObjectId(1))));
        // Group 2 holds only terminal 2, so only "other" is found.
        assertEquals(List.of(other), ids(controller.openReceiptsForGroup(new ObjectId(2), null, null)));
        // The list variant drops the deleted copy, while its "All" counterpart keeps all three
        // ids.
        assertEquals(List.of(receipt, other), ids(controller.openReceiptsForList(List.of(receipt, other, copied),
                null, null)));
        assertEquals(3, ids(controller.openReceiptsForListAll(List.of(receipt, other, copied), null, null)).size());
        assertTrue(ids(controller.openAllReceipts()).containsAll(List.of(receipt, other, invoice, payIn, copied)));
        assertEquals(1, controller.listInvoices(new ObjectId(1), null, null, List.of()).size());
        assertEquals(1, controller.listReceiptsInRange(new ObjectId(1), null, null).size());
        assertEquals(2, controller.listReceiptsBetween(new ObjectId(1), null, null, List.of(new ObjectId(0),
                new ObjectId(2))).size());
        assertEquals(2, controller.listReceiptsFiltered(new ObjectId(1), null, null, "0, 3", false).size());

        List<ObjectId> group2 = List.of(new ObjectId(2));
        assertEquals(List.of(other), ids(controller.openReceiptsForGroups(null, null, group2)));
        assertEquals(List.of(other), ids(controller.openReceiptsForGroupList(group2, null, null)));
        assertEquals(List.of(other), ids(controller.openReceiptsForStores(null, null, group2)));
        // An end of 2024-03-01 23:00 keeps the 10:00 receipt and the 12:00 invoice and drops the
        // next day's pay-in.
        assertEquals(List.of(receipt, invoice), ids(controller.openReceiptsForPosIdRange(new ObjectId(1), null,
                DateUtils.parse("2024-03-01 23:00"))));
        assertEquals(List.of(receipt), ids(controller.openReceiptsForRange(List.of(receipt, copied), null, null)));
        assertEquals(2, ids(controller.openReceiptsForRangeAll(List.of(receipt, copied), null, null)).size());
        assertEquals(List.of(receipt, invoice, payIn), ids(controller.openDocumentsForPos(new ObjectId(1), null, null)));
        assertEquals(List.of(receipt), ids(controller.openDocumentsForList(List.of(receipt, copied), null, null)));
        assertEquals(2, ids(controller.openDocumentsForListAll(List.of(receipt, copied), null, null)).size());
        assertEquals(receipt, controller.readDocumentDefault(receipt).getId("DocumentId"));
        assertEquals(receipt, controller.readDocumentAtDate(receipt, DateUtils.parse("2024-03-01 10:00"), null)
                .getId("DocumentId"));
        // A date before the document's operation date finds nothing and raises ConfigException.
        assertThrows(ConfigException.class, () -> controller.readDocumentAtDate(receipt, DateUtils.parse("2024-02-01"),
                null));
        assertEquals(0, controller.readDocumentById(invoice).getList("Sources").size());
        assertThrows(ConfigException.class, () -> controller.readFormula(receipt));
    }

    /**
     * Copies a RecordList into a List so it can be wrapped in a ResultCursor. Each element is cast
     * to DataRecord.
     */
    private static List<DataRecord> list(RecordList records) {
        List<DataRecord> list = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            list.add((DataRecord) records.get(i));
        }
        return list;
    }

    @Test
    void closesTheDayOfAShiftAndReadsSessionsAndTheLog() throws Exception {
        DbConnection c = controller.acquireConnection();
        new MainApplication(3, new AuditDao(c, ApplicationContext.getIdConverter()));
        // The sale goes on terminal 3, so document puts it in shift 12, which is still open.
        ObjectId sale = controller.saveReceipt(document(3, 2, "2024-03-05 10:00", "Kawa"));
        assertEquals(ShiftStatus.SHIFT_STATUS_OPEN, controller.readShiftStatus(sale));
        ObjectId closure = controller.saveDayClosure(new DataMap().put("OperationDate",
                DateUtils.parse("2024-03-05 22:00").toDate()).put("ShiftId", new ObjectId(12)));
        // The closure id's first part is 3, the terminal of shift 12, and its stored document type
        // is 7.
        assertEquals(3, closure.getParts()[0]);
        assertEquals(7, controller.readDocumentBasic(closure).getInt("Type"));
        assertEquals(ShiftStatus.SHIFT_STATUS_DAY_CLOSED, controller.readShiftStatus(sale));
        RecordList closed = controller.readDocumentRecords(closure, ShiftStatus.SHIFT_STATUS_DAY_CLOSED);
        // At least two records sit under DAY_CLOSED and none under OPEN, so after closing, the
        // shift's documents are read only under the closed status.
        assertTrue(closed.size() >= 2);
        assertEquals(0, controller.readDocumentRecords(closure, ShiftStatus.SHIFT_STATUS_OPEN).size());
        assertTrue(ids(controller.openReceiptsForDay(closure, null, null)).contains(sale));
        // The single-closure reader and the list reader with just that closure return the same ids
        // in the same order.
        assertEquals(ids(controller.openReceiptsForDay(closure, null, null)),
                ids(controller.openReceiptsForDayList(List.of(closure), null, null)));

        RecordList sessions = controller.listSessions();
        // One session for each of the three seeded shifts.
        assertEquals(3, sessions.size());
        DataRecord session = controller.readSession(new ObjectId(12), DateUtils.parse("2024-03-05"), null);
        assertEquals(ShiftStatus.SHIFT_STATUS_DAY_CLOSED, session.get("Status"));
        // Shift 12's session lists two documents, the sale and the closure, and carries the
        // DAY_CLOSED status.
        assertEquals(2, session.getList("Documents").size());
        assertThrows(ConfigException.class, () -> controller.readSession(new ObjectId(77), null, null));

        // The audit row is keyed by terminal 3 and the second part of the sale id, and it is dated
        // inside the range read below.
        PremiumTestDb.run(c, "INSERT INTO AuditLog (PosId, ReceiptId, EntryDate, Description) VALUES "
                + "(3, " + sale.getParts()[1] + ", '2024-03-05 10:05', 'Wydruk kopii')");
        ResultCursor entries = controller.listAuditEntries(sale, DateUtils.parse("2024-03-05"),
                DateUtils.parse("2024-03-06"));
        assertTrue(entries.next());
        assertEquals("Wydruk kopii", entries.getRecord().getString("Description"));
    }

    @Test
    void settingsAndConnectionFailures(@TempDir Path dir) throws Exception {
        // This section names a driver and connect string but lacks other settings the controller
        // needs, so the constructor fails with DbException.
        Path missingKey = dir.resolve("missing.ini");
        Files.writeString(missingKey, "[Database]\nDrivers=sun.jdbc.odbc.JdbcOdbcDriver\nConnectString=jdbc:odbc:x\n");
        assertThrows(DbException.class, () -> new PosPremiumDbController(new IniReader(missingKey.toString()), "Database"));
        Path badDriver = dir.resolve("driver.ini");
        // The same settings file with an unknown driver class. The resulting DbException carries a
        // message that starts with "<HTML>".
        Files.writeString(badDriver, Files.readString(Path.of("conf/PosAdmin.ini")).replace("sun.jdbc.odbc.JdbcOdbcDriver",
                "brak.Sterownika"));
        DbException noDriver = assertThrows(DbException.class,
                () -> new PosPremiumDbController(new IniReader(badDriver.toString()), "Database"));
        assertTrue(noDriver.getMessage().startsWith("<HTML>"), noDriver.getMessage());

        // An unknown data source: the controller is made, its calls fail.
        Path unknown = dir.resolve("unknown.ini");
        Files.writeString(unknown, Files.readString(Path.of("conf/PosAdmin.ini")).replace("PosPremium", "BrakBazy"));
        PosPremiumDbController offline = new PosPremiumDbController(new IniReader(unknown.toString()), "Database");
        assertThrows(ConfigException.class, offline::listPos);
        offline.release();
        // A controller made with no settings fails on its first call with ConfigException.
        assertThrows(ConfigException.class, () -> new PosPremiumDbController().listSessions());
    }
}
