/*
 * Drives DbDataSource against two databases that TestDatabases builds for each test. The POS
 * database is reached through a config file named in the pcpos7.conf property, and the back-office
 * database is passed by name. Before each test a source is opened for POS number 3 with numbering
 * on, and a LogSink is attached that collects INFO and ERROR lines. After each test the source is
 * closed. The tests cover saving and reading documents, error wrapping and logging, the
 * closed-period check, stock and counter access through numbering, the printer lookup in
 * PcPos7Numbering, and LoggerAdapter's level mapping.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.com.galnolix.pos72db.DocumentKind;

/** The data-exchange source on the POS (pos.sql) and back-office (pcm.sql) stand-ins. */
class DbDataSourceTest {

    /**
     * Lines the source reports through the sink, in the order received; the tests compare the
     * whole list or its last entry.
     */
    private final List<String> log = new ArrayList<>();
    private final LogSink sink = new LogSink() {
        @Override
        public void logInfo(String message) {
            log.add("INFO " + message);
        }

        @Override
        public void logError(String message) {
            log.add("ERROR " + message);
        }
    };
    /**
     * Name of the back-office database, needed each time open builds a source.
     */
    private String pcm;
    private DbDataSource source;

    @BeforeEach
    void start(@TempDir Path dir) throws Exception {
        // Seeds POS id 4 with number 3, operator 5 with a cash limit of 500, and an authorities
        // parameter named Zwroty.
        String pos = TestDatabases.create("db/pos.sql", "INSERT INTO Pos (PosId, Number, Name) VALUES (4, 3, 'Kasa 3')",
                "INSERT INTO Operator (OperatorId, Name, CashLimit) VALUES (5, 'Anna', 500)",
                "INSERT INTO ProfileConfigParam VALUES (1, 'authorities', 'Zwroty', '1')");
        // Seeds printers 3 (online) and 8 (offline). It also seeds stock for product 7 in MagId 2
        // with StanMag 10 and BlokadaMag 3, and an invoice-for-receipt counter at 5.
        pcm = TestDatabases.create("db/pcm.sql", "INSERT INTO Drukarka (Numer, MagId, Online) VALUES (3, 2, 1)",
                "INSERT INTO Drukarka (Numer, MagId, Online) VALUES (8, 1, 0)",
                "INSERT INTO Stan (TowId, MagId, StanMag, BlokadaMag) VALUES (7, 2, 10, 3)",
                "INSERT INTO Licznik (TypDok, MagId, Format, Licznik) VALUES ("
                        + PosContext.counterCode(DocumentKind.INVOICEFORRECEIPT, 1) + ", 2, '%N', 5)");
        // The config holds the POS connection string. Its path is set before open and cleared in
        // stop.
        Path conf = Files.writeString(dir.resolve("pcpos7.conf"),
                "[Database]\nDrivers=sun.jdbc.odbc.JdbcOdbcDriver\nConnectString=jdbc:odbc:" + pos + "\nUserName=dba\n");
        System.setProperty("pcpos7.conf", conf.toString());
        source = open(3, true);
        source.setListener(sink);
    }

    @AfterEach
    void stop() {
        source.closeDatabase();
        System.clearProperty("pcpos7.conf");
    }

    /**
     * Only the POS number and the numbering flag vary between callers; every other argument is
     * fixed.
     */
    private DbDataSource open(int posNumber, boolean numbering) {
        return new DbDataSource(DatabaseKind.MS_SQL_SERVER, "localhost", "dba", "", pcm,
                LoggerFactory.getLogger("test", null), posNumber, false, false, null, false, false, false, false, false,
                numbering, false, false, false, false, false, false, false, false, false);
    }

    /**
     * One item with quantity 2 at half the total, so its value equals the total when the total is
     * even: for 8, the price is 4.
     */
    private static DataMap receipt(String number, String date, int total) {
        return new DataMap().put("DocNr", number).put("OperationDate", DateUtils.parse(date)).put("OperatorId", 5)
                .put("Total", total).put("Items", new DataList(FieldType.STRUCT).add(new DataMap().put("ProductId", 1)
                        .put("Name", "Chleb").put("Quantity", 2).put("Price", total / 2).put("Value", total)));
    }

    @Test
    void savesAndReadsTheDocumentsOfThePos() throws Exception {
        DataRecord saved = source.saveWithReceipt(receipt("P/1", "2024-03-01 10:00", 8));
        assertEquals(2, saved.getInt("Type"));
        assertEquals("P/1", saved.getString("DocNr"));
        // The 4 in the document id matches the PosId seeded for POS number 3.
        assertEquals(new ObjectId(4, 1), saved.getId("DocumentId"));

        DataRecord loaded = source.loadDocument(new DataMap().put("ReceiptId", 1));
        assertEquals(1, loaded.getList("Items").size());
        assertEquals("Chleb", ((DataRecord) loaded.getList("Items").get(0)).getString("Name"));
        ResultCursor receipts = source.getReceipts();
        assertTrue(receipts.next());
        assertEquals("P/1", receipts.getRecord().getString("DocNr"));
        // Totals, the date query and the parameter query all find the single saved receipt. A day
        // with no documents gives an empty list.
        assertEquals(AmountFactory.parse("8"), source.queryDocumentTotals(saved).getAmount("ItemsTotal"));
        assertEquals(1, source.getDocumentsByDate(DateUtils.parse("2024-03-01")).getList("Documents").size());
        assertEquals(0, source.getDocumentsByDate(DateUtils.parse("2024-03-02")).getList("Documents").size());
        assertEquals(1, source.queryDocumentsByParams(new DataMap().put("PosNumber", "3").put("SystemNumber", "1"))
                .getList("Documents").size());
        assertEquals(1, source.getCounter());

        // saveWithPrint changes the stored total to 9, which reading back by DokId shows.
        source.saveWithPrint(new DataMap().put("ReceiptId", 1).put("Total", 9));
        assertEquals(9, source.getDocumentById(new DataMap().put("DokId", 1)).getInt("Total"));
        // Deleting moves the receipt out of the receipts list and into the archive.
        source.deleteDocument(new DataMap().put("ReceiptId", 1));
        assertFalse(source.getReceipts().next());
        assertTrue(source.getArchive().next());

        ResultCursor rates = source.getTaxRates();
        assertTrue(rates.next());
        ResultCursor authorities = source.getAuthorities();
        assertTrue(authorities.next());
        assertEquals("Zwroty", authorities.getRecord().getString("ParamName"));
        // The seeded cash limit of 500 comes back for operator 5.
        assertEquals(500, source.saveOperatorLimits(new DataMap().put("OperatorId", 5)).getInt("CashLimit"));
        assertTrue(source.checkSchema());
    }

    @Test
    void failuresAreLoggedAndWrapped() {
        // An unknown operator raises the exception with its own text. The sink gets a single ERROR
        // line with a different text, and getLastError keeps the exception's text.
        DataExchangeException e = assertThrows(DataExchangeException.class,
                () -> source.saveOperatorLimits(new DataMap().put("OperatorId", 99)));
        assertEquals("Brak operatora 99", e.getMessage());
        assertEquals(List.of("ERROR Brak połączenia z bazą danych"), log);
        assertEquals("Brak operatora 99", source.getLastError().getString("Error"));

        // POS number 9 isn't seeded, so reading its receipts fails.
        DbDataSource unknownPos = open(9, false);
        assertThrows(DataExchangeException.class, unknownPos::getReceipts);
        unknownPos.closeDatabase();
        // An unknown change name raises DatabaseException rather than DataExchangeException.
        assertThrows(DatabaseException.class, () -> source.applyChanges("Brak", new int[] { 1 }));
    }

    @Test
    void closingThePeriodFailsEarlierSaves() {
        source.saveWithReceipt(receipt("P/1", "2024-03-01 10:00", 8));
        DateSource closedAt = DateUtils.now();
        // The period summary counts the one receipt saved, and the last log line is the INFO line
        // that closing produces.
        DataRecord summary = source.closePeriod();
        assertEquals(1, summary.getInt("LiczbaDokumentow"));
        assertEquals(0, ((DataRecord) summary.getValue("FakturaDoParInfo")).getInt("Liczba"));
        assertEquals("INFO Połączenie z bazą danych przywrócone", log.get(log.size() - 1));

        // The closed period reaches up to closedAt, so a document dated before it is refused. The
        // refusal message spans several lines: a header, the period, the document date and the
        // number.
        DataExchangeException e = assertThrows(DataExchangeException.class,
                () -> source.saveDocument(receipt("P/2", "2024-03-02 09:00", 4)));
        assertTrue(e.getMessage().startsWith("Dokument z okresu zamkniętego kasy 3\nDataOkresu="), e.getMessage());
        assertTrue(e.getMessage().endsWith("\nDataDok=2024-03-02 09:00:00\nNrDok=P/2"), e.getMessage());
        assertNull(e.getCause());
        // The same message is logged after the ERROR text, and the document counter stays at 1.
        assertEquals("ERROR Brak połączenia z bazą danych\n" + e.getMessage(), log.get(log.size() - 1));
        assertEquals(1, source.getCounter());

        // The broad catch of saveWithLog wraps the closed-period error once more.
        DataExchangeException wrapped = assertThrows(DataExchangeException.class,
                () -> source.saveWithLog(receipt("P/2", "2024-03-02 09:00", 4)));
        assertTrue(wrapped.getCause() instanceof DataExchangeException);
        // A document already stored can be found, but not to be changed, and saves that skip the check still pass.
        assertEquals("P/1", source.queryByCode(new DataMap().put("DocNr", "P/1")).getString("DocNr"));
        assertThrows(DataExchangeException.class, () -> source.queryByCodeDocument(new DataMap().put("DocNr", "P/1")));
        assertEquals(6, source.saveWithRounding(new DataMap().put("ReceiptId", 1).put("Total", 6)).getInt("Total"));

        // A document dated one day after closedAt falls outside the closed period and is saved.
        // The new summary counts only it.
        DataRecord later = source.saveDocument(receipt("P/3", closedAt.addDays(1).asText(), 5));
        assertEquals("P/3", later.getString("DocNr"));
        assertEquals(1, source.getSummary(false).getInt("LiczbaDokumentow"));
    }

    @Test
    void stockAndCountersReachTheNumberingWorker() {
        // Product 7 starts at 7, which matches StanMag 10 less BlokadaMag 3.
        assertEquals(AmountFactory.parse("7"), source.readRecord(7));
        // readBlock returns false for product 8, which has no stock row. For product 7 it succeeds
        // and the reading rises to 12.
        assertTrue(source.readBlock(7, new block(AmountFactory.parse("5")), false));
        assertFalse(source.readBlock(8, new block(AmountFactory.parse("5")), false));
        assertEquals(AmountFactory.parse("12"), source.readRecord(7));
        // Each later write is checked by reading back: 11 for product 7, then 2 and 8 for product
        // 8.
        source.writeRecord(7, new block(AmountFactory.parse("4")));
        assertEquals(AmountFactory.parse("11"), source.readRecord(7));
        source.writeBlock(8, new block(AmountFactory.parse("2")));
        assertEquals(AmountFactory.parse("2"), source.readRecord(8));
        source.writeBlockPair(8, new block(AmountFactory.parse("9")), true, new block(AmountFactory.parse("1")));
        assertEquals(AmountFactory.parse("8"), source.readRecord(8));

        // readIndexed gives the seeded counter 5, and readIndexedValue gives the next value, 6.
        assertEquals(5, source.readIndexed(DocumentKind.INVOICEFORRECEIPT, 1));
        assertEquals(6, source.readIndexedValue(DocumentKind.INVOICEFORRECEIPT, 1));
        source.writeIndexed(DocumentKind.INVOICEFORRECEIPT, 1, DateUtils.now(), 20);
        assertEquals(20, source.readIndexed(DocumentKind.INVOICEFORRECEIPT, 1));
        // PAY_IN has no counter row, so reading it throws.
        assertThrows(DatabaseException.class, () -> source.readIndexed(DocumentKind.PAY_IN, 1));

        // With numbering off, stock reads throw instead of answering.
        DbDataSource withoutWorker = open(3, false);
        assertThrows(DatabaseException.class, () -> withoutWorker.readRecord(7));
        withoutWorker.closeDatabase();
    }

    @Test
    void anUnknownPrinterListsTheKnownOnes() {
        // Printer 5 isn't in Drukarka, so open fails. The message gives a count of 2 and the two
        // seeded numbers, 3 and 8.
        PcPos7Numbering numbering = new PcPos7Numbering("localhost", "dba", "", pcm, LoggerFactory.getLogger("test", null),
                5);
        PrinterException e = assertThrows(PrinterException.class, numbering::open);
        assertEquals("Brak w systemie Pcm drukarki o numerze: 5\n\rIlość drukarek typu PcPos7 online: 2"
                + "\n\rLista numerów drukarek: 3, 8", e.getMessage());
    }

    @Test
    void loggerAdapterMapsLevelsAndPrefix() {
        Logger logger = LoggerFactory.getLogger("adapter", null);
        // Records go only to the collecting handler, not to parent handlers.
        logger.setUseParentHandlers(false);
        List<String> records = new ArrayList<>();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record.getLevel() + " " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        LoggerAdapter adapter = new LoggerAdapter(logger);
        // Before a prefix is set, info adds empty brackets. setPrefix itself logs the bare prefix,
        // and later info lines carry it in brackets.
        adapter.info("start");
        adapter.setPrefix("Import");
        adapter.info("towary");
        // log adds no prefix, and ERROR maps to SEVERE. DEBUG produces no record here, and
        // isEnabled reports false.
        adapter.log(LogLevel.INFO, "i");
        adapter.log(LogLevel.WARNING, "w");
        adapter.log(LogLevel.ERROR, "e");
        adapter.log(LogLevel.DEBUG, "d");
        assertEquals(List.of("INFO [] start", "INFO Import", "INFO [Import] towary", "INFO i", "WARNING w", "SEVERE e"),
                records);
        assertFalse(adapter.isEnabled());
    }
}
