package unnamed;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.DiscountLevelDb;
import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PremiumOperatorDb;
import pl.com.galnolix.pos72db.DocumentDao;
import pl.com.galnolix.pos72db.DocumentKind;
import pl.com.galnolix.pos72db.DocumentRepository;
import pl.com.galnolix.pos72db.PosConfigDb;
import pl.com.galnolix.pos72db.PosRepository;
import pl.com.galnolix.pos72db.ReceiptDao;
import pl.com.galnolix.pos72db.UnitNameDbLib;
import pl.com.galnolix.pos72db.VatRateDao;
import pl.com.galnolix.pos72db.WriteMode;

/**
 * The POS database as the data exchange sees it: the documents of one POS (the Pos row whose Number
 * is the configured POS number; Receipt rows through the pos72db document libraries), its master
 * data (operators, customers, VAT rates, units, discount levels, stock) and settings (Config).
 * <p>
 * A period ends with a day closure (a document of type 7). A document dated on or before the last
 * day closure lies in a closed period: its save writes nothing and gives a record with
 * OkresZamknietyError and the period's end, the document's date and number instead.
 * <p>
 * "first" flags put the oldest document first, otherwise the newest comes first. Every failure
 * comes out as a DatabaseException.
 */
public class PosContext {

    /** The type of a day closure (DocumentDao's "FiscalDaily"). */
    private static final int DAY_CLOSURE = 7;
    private static final String SETTINGS = "_mm";
    private static final String SOURCE = "DataExchange";
    private static final String[] TABLES = { "Pos", "Receipt", "ReceiptItem", "ReceiptPayment", "Config" };

    private final IdConverter converter = IdSequenceFactory.getConverter();
    private DbRequest settings;
    private String user;
    private int posNumber;
    private DbConnection connection;
    private Integer posId;
    private boolean open;
    private boolean suspended;
    private DataSourceLogListener listener;
    private RuntimeException lastError;
    private DateSource lastSync = new DateSource(0);
    private int saved;

    /**
     * The context works on the POS database that initialize names; the back-office settings of
     * config are the numbering worker's.
     */
    public PosContext(PosContextConfig config) {
    }

    /** The counter of a document kind's numbering in the back-office (Licznik.TypDok). */
    public static int counterCode(DocumentKind kind, int index) {
        return 1000 + kind.ordinal() * 100 + index;
    }

    // session

    /** Connects, as the POS settings' [Database] says, as user; the POS number is the configured one. */
    public void initialize(int posNumber, DbRequest settings, DatabaseKind kind, boolean item, String name, String user,
            boolean overlay, int reserved) {
        this.posNumber = posNumber;
        this.settings = settings;
        this.user = user;
        DocumentRepository.init(converter);
        startSession();
    }

    public void startSession() {
        call(() -> {
            if (!isConnected()) {
                try {
                    Class.forName(settings.get("Database", "Drivers"));
                    String url = settings.get("Database", "ConnectString");
                    connection = new DbConnection(DbConnector.connect(url, user, "", "PosContext"), url);
                } catch (ClassNotFoundException | SQLException e) {
                    throw new DatabaseException(e.getMessage(), e);
                }
            }
            open = true;
            return null;
        });
    }

    public boolean isConnected() {
        try {
            return connection != null && !connection.getJdbcConnection().isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    public boolean isOpen() {
        return open && isConnected();
    }

    public boolean isAvailable() {
        return isOpen() && !suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /** Commits the open transaction, if any. */
    public void closeTransaction() {
        call(() -> {
            if (connection().isInTransaction()) {
                try {
                    connection().commit();
                } catch (SQLException e) {
                    throw new DatabaseException(e.getMessage(), e);
                }
            }
            return null;
        });
    }

    public void releaseConnection() {
        if (connection != null) {
            connection.close();
        }
    }

    public void disconnect() {
        releaseConnection();
    }

    public void shutdown() {
        open = false;
    }

    public void close() {
        releaseConnection();
        shutdown();
    }

    /** Forgets what was read once (the POS's id). */
    public void flushCache() {
        posId = null;
    }

    public void setListener(DataSourceLogListener listener) {
        this.listener = listener;
    }

    /** The documents saved through this context. */
    public int getCounter() {
        return saved;
    }

    public DataRecord getLastError() {
        return new DataMap().put("Error", lastError == null ? null : lastError.getMessage());
    }

    public DateSource getCurrentDate() {
        return call(() -> PosConfigDb.readServerDate(connection(), false));
    }

    /** Whether the database has the tables the context works on. */
    public boolean checkSchema() {
        return call(() -> {
            for (String table : TABLES) {
                if (table(table) == null) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Marks the rows of the table whose (first key column) ids are given as changed now. */
    public void applyChanges(String table, int[] ids) {
        call(() -> {
            String key = keyColumn(table);
            for (int id : ids) {
                execute("UPDATE " + tableName(table) + " SET LastUpdate = getdate() WHERE " + key + " = ?", id);
            }
            return null;
        });
    }

    /** The operator profiles' settings of the group (authorities: their rights). */
    public ResultCursor queryTable(String group) {
        return call(() -> rows("SELECT * FROM ProfileConfigParam WHERE ParamGroup = ? ORDER BY ProfileId, ParamName",
                group));
    }

    /** The settings changed since the previous call (all of them the first time). */
    public ResultCursor getLastSync() {
        return call(() -> {
            DateSource now = getCurrentDate();
            ResultCursor changed = PosConfigDb.selectConfigChangedSince(connection(), lastSync, false);
            lastSync = now;
            return changed;
        });
    }

    // settings

    public RecordEntry findRecord(String key) {
        return call(() -> new RecordEntry(key, PosConfigDb.readParamTextOrNull(connection(), "Config", SETTINGS,
                key, false)));
    }

    public DataRecord queryByList(ArrayList<ConfigKey> keys) {
        return call(() -> {
            DataMap values = new DataMap();
            for (ConfigKey key : keys) {
                values.put(key.name(), PosConfigDb.readParamTextOrNull(connection(), "Config", SETTINGS, key.name(),
                        false));
            }
            return values;
        });
    }

    public RecordList getEntries() {
        return call(() -> list(PosConfigDb.selectAllConfig(connection(), false)));
    }

    /** The settings of a document kind (comment obligatory, texts). */
    private DataRecord kindSettings(DocumentKind kind) {
        return call(() -> PosConfigDb.readDocumentParams(connection(), kind.name(), false));
    }

    public DataRecord getPayInDocument() {
        return kindSettings(DocumentKind.PAY_IN);
    }

    public DataRecord getPayOutDocument() {
        return kindSettings(DocumentKind.PAY_OUT);
    }

    public DataRecord getReceiptDocument() {
        return kindSettings(DocumentKind.NON_CANCEL_RECEIPT);
    }

    public DataRecord getInvoiceForReceiptDocument() {
        return kindSettings(DocumentKind.INVOICEFORRECEIPT);
    }

    public DataRecord getReceiptRefundDocument() {
        return kindSettings(DocumentKind.RECEIPTREFUND);
    }

    public DataRecord getInternalDeliveryCorrectionDocument() {
        return kindSettings(DocumentKind.KOR_WZ);
    }

    public DataRecord getDomesticReleaseDocument() {
        return kindSettings(DocumentKind.DOMESTIC_RELEASE);
    }

    // master data

    public RecordList getOperators() {
        return call(() -> list(rows("SELECT * FROM Operator WHERE IsActive = 1 ORDER BY OperatorId")));
    }

    public DataRecord queryByOperator(Integer operatorId) {
        return call(() -> PremiumOperatorDb.readOperator(connection(), converter.toId(operatorId), false));
    }

    /** The operator's cash limit; with byRecords also the total of their documents in the open period. */
    public DataRecord getOperatorLimits(Integer operatorId, Boolean byRecords) {
        return call(() -> {
            DataRecord operator = row("SELECT OperatorId, CashLimit FROM Operator WHERE OperatorId = ?", operatorId);
            if (operator == null) {
                throw new DatabaseException("Brak operatora " + operatorId);
            }
            DataMap limits = new DataMap(operator);
            if (Boolean.TRUE.equals(byRecords)) {
                limits.put("Obrot", row("SELECT COALESCE(SUM(r.Total), 0) AS Obrot FROM Receipt r WHERE r.PosId = ?"
                        + " AND r.IsActive = 1 AND r.OperatorId = ?" + openPeriod(), posId(), operatorId, periodStart())
                        .getValue("Obrot"));
            }
            return limits;
        });
    }

    public ResultCursor getCustomers(boolean unsorted) {
        return call(() -> rows("SELECT * FROM Customer WHERE IsActive = 1" + (unsorted ? "" : " ORDER BY Name")));
    }

    public ResultCursor getBalances() {
        return call(() -> rows("SELECT AccountId, CustomerId, Name, Balance FROM CustomerAccount WHERE IsActive = 1"
                + " ORDER BY AccountId"));
    }

    public ResultCursor getTaxRates() {
        return call(() -> VatRateDao.readAllVatRates(connection(), converter, false, true));
    }

    public ResultCursor getUnits() {
        return call(() -> UnitNameDbLib.readAllUnitNames(connection(), converter, false));
    }

    /** The active discount levels; their read closes the connection, so the session is opened again. */
    public ResultCursor getDiscounts() {
        return call(() -> {
            ResultCursor levels = DiscountLevelDb.readDiscountLevelsForBuffer(connection(), converter);
            startSession();
            return levels;
        });
    }

    /**
     * Writes the discount levels of the list PoziomyRabatu (LevelNumber, DiscountValue, Creation),
     * new or over the stored.
     */
    public void saveLevels(DataMap levels) {
        call(() -> {
            RecordList list = levels.getList("PoziomyRabatu");
            for (int i = 0; i < list.size(); i++) {
                DiscountLevelDb.writeDiscountLevel(connection(), (DataRecord) list.get(i),
                        WriteMode.SYNCHRONIZATION_WITH_CHECK, false, converter);
            }
            return null;
        });
    }

    /** The quantity of each active product. */
    public ResultCursor getStock() {
        return call(() -> rows("SELECT ProductId, Name, Quantity FROM Product WHERE IsActive = 1 ORDER BY ProductId"));
    }

    /** The product of the barcode, or null. */
    public DataRecord findByBarcode(String barcode) {
        return call(() -> row("SELECT p.*, b.Code FROM Product p JOIN Barcode b ON b.ProductId = p.ProductId"
                + " WHERE b.Code = ?", barcode));
    }

    /** The POS list (Pos). */
    public DataRecord getCashRegisters() {
        return call(() -> new DataMap().put("Pos", list(getActiveSet())));
    }

    public ResultCursor getActiveSet() {
        return call(() -> PosRepository.listPos(connection(), false, true, false));
    }

    public String[] getAvailableNames() {
        return call(() -> names(getActiveSet(), "Name"));
    }

    public String[] getAdditionalNames() {
        return call(() -> names(PosRepository.listPosGroups(true, connection(), false), "Name"));
    }

    // documents

    public DataRecord getDocument(int id) {
        return call(() -> DocumentRepository.readDocument(connection(), docId(id), "", List.of(), true, false, false));
    }

    public DataRecord getDocumentById(Integer id) {
        return call(() -> DocumentDao.readBasic(connection(), docId(id), false));
    }

    /** The document numbered so (DocNr). */
    public DataRecord getDocumentByNumber(Integer number) {
        return call(() -> one(documents("r.DocNr = ?", String.valueOf(number))));
    }

    /** The document of DocumentId (or ReceiptId), with its lines and sources. */
    public DataRecord loadDocument(DataRecord document) {
        return call(() -> DocumentRepository.readDocument(connection(), idOf(document), "", List.of(), true, true,
                false));
    }

    public DataRecord queryWithExtras(DataRecord document) {
        return loadDocument(document);
    }

    /** Items: the document's lines. */
    public DataRecord queryDocumentLines(DataRecord document) {
        return call(() -> new DataMap().put("Items", list(DocumentRepository.openRecords(idOf(document),
                connection(), false))));
    }

    /** The document's Total, the sum of its active lines and what was paid. */
    public DataRecord queryDocumentTotals(DataRecord document) {
        return call(() -> {
            int[] id = converter.decode(idOf(document));
            return row("SELECT r.Total, (SELECT COALESCE(SUM(i.Value), 0) FROM ReceiptItem i WHERE i.PosId = r.PosId"
                    + " AND i.ReceiptId = r.ReceiptId AND i.IsActive = 1) AS ItemsTotal, (SELECT COALESCE(SUM(p.Value"
                    + " - p.Change), 0) FROM ReceiptPayment p WHERE p.PosId = r.PosId AND p.ReceiptId = r.ReceiptId)"
                    + " AS Paid FROM Receipt r WHERE r.PosId = ? AND r.ReceiptId = ?", id[0], id[1]);
        });
    }

    /** The document of the number (DocNr), or null. */
    public DataRecord queryByCode(DataRecord document) {
        return call(() -> one(documents("r.DocNr = ?", document.getString("DocNr"))));
    }

    /** As queryByCode, to be changed: the closed-period record when it lies in a closed period. */
    public DataRecord queryByCodeDocument(DataRecord document) {
        return call(() -> {
            DataRecord found = queryByCode(document);
            DataRecord closed = found == null ? null : closedPeriod(found);
            return closed != null ? closed : found;
        });
    }

    /** The document of that number on the day of the date, or null. */
    public DataRecord queryByName(DateSource date, String number) {
        return call(() -> one(documents("r.DocNr = ?" + day(), number, start(date), end(date))));
    }

    /** Documents: the documents it was made from. */
    public DataRecord queryLinked(DataRecord document) {
        return call(() -> documentList(ReceiptDao.openDocuments(idOf(document), connection(), false)));
    }

    /** Documents: the active ones From..To of DocumentTypes ("2,3"), not those on hold with NotOnHold. */
    public DataRecord queryDocumentsFiltered(DataRecord filter) {
        return call(() -> new DataMap().put("Documents", ReceiptDao.listFiltered(converter.toId(posId()),
                dateOf(filter, "From"), dateOf(filter, "To"), filter.hasValue("DocumentTypes")
                        ? filter.getString("DocumentTypes") : null,
                filter.hasValue("NotOnHold") && filter.getBoolean("NotOnHold"), connection(), false)));
    }

    /** As queryDocumentsFiltered, in the order of their numbers. */
    public DataRecord queryDocumentsSorted(DataRecord filter) {
        return call(() -> {
            RecordList found = queryDocumentsFiltered(filter).getList("Documents");
            List<DataRecord> sorted = new ArrayList<>();
            for (int i = 0; i < found.size(); i++) {
                sorted.add((DataRecord) found.get(i));
            }
            sorted.sort((a, b) -> String.valueOf(a.getString("DocNr")).compareTo(String.valueOf(b.getString("DocNr"))));
            return documentList(DataUtils.toCursor(sorted));
        });
    }

    /** Groups: the count (Count) and total (Total) of the active documents From..To per Type. */
    public DataRecord queryDocumentsGrouped(DataRecord filter) {
        return call(() -> new DataMap().put("Groups", list(rows("SELECT r.Type, COUNT(*) AS Count, SUM(r.Total) AS Total"
                + " FROM Receipt r WHERE r.PosId = ? AND r.IsActive = 1 AND r.OperationDate >= ? AND r.OperationDate"
                + " <= ? GROUP BY r.Type ORDER BY r.Type", posId(), orEpoch(dateOf(filter, "From")),
                orNow(dateOf(filter, "To"))))));
    }

    /** Documents: the newest Limit documents. */
    public DataRecord queryWithLimit(DataRecord filter) {
        return call(() -> documentList(limit(ordered(documents("1 = 1"), false), filter.getInt("Limit"))));
    }

    /**
     * Documents: those of the POS numbered pos (this POS when null), of ReceiptId dokId or system,
     * of the date's day; with lines when readLines. The shop numbers are not kept in the POS database.
     */
    public DataRecord queryDocumentsByParams(Integer shop, Integer pos, Integer system, DateSource date,
            boolean readLines, Integer askingShop, Integer dokId) {
        return call(() -> {
            List<Object> values = new ArrayList<>(List.of(pos == null ? posId() : posIdOf(pos)));
            String condition = "r.PosId = ?";
            Integer receiptId = dokId != null ? dokId : system;
            if (receiptId != null) {
                condition += " AND r.ReceiptId = ?";
                values.add(receiptId);
            }
            if (date != null) {
                condition += day();
                values.addAll(List.of(start(date), end(date)));
            }
            List<DataRecord> found = new ArrayList<>();
            ResultCursor cursor = DocumentRepository.openDocuments(connection(), condition, values, false);
            while (cursor.next()) {
                DataRecord document = cursor.getRecord();
                found.add(readLines ? DocumentRepository.readDocument(connection(), document.getId("DocumentId"),
                        "", List.of(), true, false, false) : document);
            }
            return documentList(DataUtils.toCursor(found));
        });
    }

    /** Documents: those the search finds. */
    public DataRecord queryDocumentsByFilter(DocumentSearchFilter filter) {
        return call(() -> {
            List<Object> values = new ArrayList<>(List.of(filter.getPosNumber() == null ? posId()
                    : posIdOf(filter.getPosNumber())));
            String condition = "r.PosId = ?";
            if (filter.getDocNumber() != null) {
                condition += " AND r.DocNr LIKE ?";
                values.add(filter.getDocNumber() + "%");
            }
            if (filter.getOperatorId() != null) {
                condition += " AND r.OperatorId = ?";
                values.add(filter.getOperatorId());
            }
            if (filter.getStatus() != null && !filter.getStatus().isBlank()) {
                condition += " AND r.IsActive = ?";
                values.add(Integer.valueOf(filter.getStatus().trim()));
            }
            if (filter.getDates() != null && filter.getDates().getFrom() != null) {
                condition += " AND r.OperationDate >= ?";
                values.add(filter.getDates().getFrom());
                if (filter.getDates().getTo() != null) {
                    condition += " AND r.OperationDate < ?";
                    values.add(filter.getDates().getTo());
                }
            }
            if (filter.getDocumentTypes() != null && !filter.getDocumentTypes().isBlank()) {
                List<Integer> types = new ArrayList<>();
                for (String type : filter.getDocumentTypes().split(",")) {
                    types.add(Integer.valueOf(type.trim()));
                }
                condition += " AND r.Type IN (" + DocumentRepository.marks(types, values) + ")";
            }
            return documentList(DocumentRepository.openDocuments(connection(), condition, values, false));
        });
    }

    /** Unchecked: the documents of the list (DocumentId, or PosId and ReceiptId) the database does not hold. */
    public DataRecord findUncheckedDocs(RecordList documents) {
        return call(() -> {
            DataList unchecked = new DataList(FieldType.STRUCT);
            for (int i = 0; i < documents.size(); i++) {
                DataRecord document = (DataRecord) documents.get(i);
                int[] id = converter.decode(idOf(document));
                if (row("SELECT 1 AS Found FROM Receipt WHERE PosId = ? AND ReceiptId = ?", id[0], id[1]) == null) {
                    unchecked.add(document);
                }
            }
            return new DataMap().put("Unchecked", unchecked);
        });
    }

    public ResultCursor getReceipts() {
        return call(() -> documents("r.IsActive = 1 AND r.Type = ?", DocumentType.RECEIPT.getCode()));
    }

    public ResultCursor getInvoices() {
        return call(() -> DocumentDao.openInvoices(connection(), converter.toId(posId()), null, null, List.of(),
                false));
    }

    /** The documents of the type. */
    public ResultCursor getById(int type) {
        return call(() -> documents("r.Type = ?", type));
    }

    /** The payments of the POS's documents. */
    public ResultCursor getPayments() {
        return call(() -> rows("SELECT * FROM ReceiptPayment WHERE PosId = ? ORDER BY ReceiptId, ReceiptPaymentId",
                posId()));
    }

    /** The deleted documents. */
    public ResultCursor getArchive() {
        return call(() -> documents("r.IsActive = 0"));
    }

    /** The log of what was done to the POS's documents, the newest first. */
    public ResultCursor getHistory() {
        return call(() -> rows("SELECT * FROM AuditLog WHERE PosId = ? ORDER BY EntryDate DESC, EntryId DESC",
                posId()));
    }

    /** The documents of the POS's open shifts. */
    public ResultCursor getCurrentSet() {
        return call(() -> documents("r.ShiftId IN (SELECT ShiftId FROM Shift WHERE PosId = r.PosId AND Status = 0)"));
    }

    /** The documents on hold. */
    public ResultCursor getDefaultSet() {
        return call(() -> documents("r.IsActive = 1 AND r.IsPending = 1"));
    }

    /** The documents of the filter's types from the date, only those on hold with pendingOnly. */
    public ResultCursor queryDocuments(DocumentFilter filter, DateSource from, boolean pendingOnly) {
        return call(() -> {
            List<Object> values = new ArrayList<>(List.of(posId(), orEpoch(from)));
            String condition = "r.PosId = ? AND r.OperationDate >= ?" + (pendingOnly ? " AND r.IsPending = 1" : "");
            if (filter != null && filter.getTypes().length > 0) {
                List<Integer> types = new ArrayList<>();
                for (int type : filter.getTypes()) {
                    types.add(type);
                }
                condition += " AND r.Type IN (" + DocumentRepository.marks(types, values) + ")";
            }
            return DocumentRepository.openDocuments(connection(), condition, values, false);
        });
    }

    /** The documents changed since the date. */
    public RecordList queryByDate(DateSource since) {
        return call(() -> list(documents("r.LastUpdate >= ?", since)));
    }

    public ResultCursor queryByDay(DateSource date) {
        return call(() -> documents("1 = 1" + day(), start(date), end(date)));
    }

    public DataRecord getDocumentsByDate(DateSource date) {
        return call(() -> documentList(queryByDay(date)));
    }

    public DataRecord getDocumentsFrom(DateSource date) {
        return call(() -> documentList(documents("r.OperationDate >= ?", date)));
    }

    public DataRecord getDocumentsTo(DateSource date) {
        return call(() -> documentList(documents("r.OperationDate <= ?", date)));
    }

    /** Documents: those of the type on the date's day, only those on hold with pendingOnly. */
    public DataRecord queryByDateFlag(DateSource date, int type, boolean pendingOnly) {
        return call(() -> documentList(documents("r.Type = ?" + day() + (pendingOnly ? " AND r.IsPending = 1" : ""),
                type, start(date), end(date))));
    }

    /** The first (or last) document of the type on the date's day, or null. */
    public DataRecord queryByDateAndIndex(DateSource date, int type, boolean first) {
        return call(() -> one(ordered(documents("r.Type = ?" + day(), type, start(date), end(date)), first)));
    }

    /** The first (or last) document of the POS numbered posNumber on the date's day, or null. */
    public DataRecord queryByPosAndDate(DateSource date, boolean first, int posNumber) {
        return call(() -> one(ordered(DocumentRepository.openDocuments(connection(), "r.PosId = ?" + day(),
                new ArrayList<>(List.of(posIdOf(posNumber), start(date), end(date))), false), first)));
    }

    /** The document of the type at the index (from 0) among those from the date, or null. */
    public DataRecord queryPage(DateSource from, int type, int index) {
        return call(() -> one(skip(documents("r.Type = ? AND r.OperationDate >= ?", type, from), index)));
    }

    /** Documents: the first (or last) count documents of the type. */
    public DataRecord queryByRange(int count, int type, boolean first) {
        return call(() -> documentList(limit(ordered(documents("r.Type = ?", type), first), count)));
    }

    /** Documents: the first (or last) count documents from the date, of the filter's types. */
    public DataRecord queryByDateWithFlag(DateSource from, int count, DocumentFilter filter, boolean first,
            boolean pendingOnly) {
        return call(() -> documentList(limit(ordered(queryDocuments(filter, from, pendingOnly), first), count)));
    }

    /** At most count documents of the type from the date. */
    public ResultCursor queryRange(DateSource from, int count, int type) {
        return call(() -> limit(documents("r.Type = ? AND r.OperationDate >= ?", type, from), count));
    }

    /** The page (from 0) of count documents from the date. */
    public ResultCursor queryPageByDate(DateSource from, int page, int count) {
        return call(() -> limit(skip(documents("r.OperationDate >= ?", from), page * count), count));
    }

    /** The last count documents up to the date, the newest first. */
    public RecordList queryByPosition(int count, DateSource to) {
        return call(() -> list(limit(ordered(documents("r.OperationDate <= ?", to), false), count)));
    }

    /** The documents from the date of the types given (as text); unsorted leaves them as stored, the oldest first. */
    public ResultCursor queryWithFilters(DateSource from, String[] types, boolean first, boolean unsorted) {
        return call(() -> {
            List<Object> values = new ArrayList<>(List.of(posId(), orEpoch(from)));
            String condition = "r.PosId = ? AND r.OperationDate >= ? AND r.Type IN ("
                    + DocumentRepository.marks(Arrays.asList(types), values) + ")";
            return ordered(DocumentRepository.openDocuments(connection(), condition, values, false), first || unsorted);
        });
    }

    /** The documents from the date whose numbers are given. */
    public ResultCursor querySpecial(DateSource from, String[] numbers, boolean first) {
        return call(() -> {
            List<Object> values = new ArrayList<>(List.of(posId(), orEpoch(from)));
            String condition = "r.PosId = ? AND r.OperationDate >= ? AND r.DocNr IN ("
                    + DocumentRepository.marks(Arrays.asList(numbers), values) + ")";
            return ordered(DocumentRepository.openDocuments(connection(), condition, values, false), first);
        });
    }

    /** Count of the documents of that day and the number the next one gets (Licznik). */
    public DataRecord getCurrentCounter(DateSource date) {
        return call(() -> row("SELECT COUNT(*) AS Count, COUNT(*) + 1 AS Licznik FROM Receipt r WHERE r.PosId = ?" + day(),
                posId(), start(date), end(date)));
    }

    /** The id the next document of the POS gets (Licznik). */
    public DataRecord getDefaultCounter() {
        return call(() -> row("SELECT COALESCE(MAX(ReceiptId), 0) + 1 AS Licznik FROM Receipt WHERE PosId = ?",
                posId()));
    }

    // totals

    /** Count and Total of the active documents per day. */
    public ResultCursor getDayTotals() {
        return call(() -> rows("SELECT CAST(r.OperationDate AS DATE) AS OperationDay, COUNT(*) AS Count, SUM(r.Total) AS Total"
                + " FROM Receipt r WHERE r.PosId = ? AND r.IsActive = 1 GROUP BY CAST(r.OperationDate AS DATE)"
                + " ORDER BY OperationDay", posId()));
    }

    /** Quantity and Value sold per product on the date's day. */
    public ResultCursor getSalesByDay(DateSource date) {
        return call(() -> sales(start(date), end(date)));
    }

    /** Quantity and Value sold per product from the date on. */
    public ResultCursor getSalesByPeriod(DateSource from) {
        return call(() -> sales(from, orNow(null)));
    }

    private ResultCursor sales(DateSource from, DateSource to) {
        return rows("SELECT i.ProductId, MAX(i.Name) AS Name, SUM(i.Quantity) AS Quantity, SUM(i.Value) AS Value"
                + " FROM ReceiptItem i JOIN Receipt r ON r.PosId = i.PosId AND r.ReceiptId = i.ReceiptId WHERE"
                + " r.PosId = ? AND r.IsActive = 1 AND i.IsActive = 1 AND r.Type = ? AND r.OperationDate >= ?"
                + " AND r.OperationDate < ? GROUP BY i.ProductId ORDER BY i.ProductId", posId(),
                DocumentType.RECEIPT.getCode(), from, to);
    }

    /** Count and Total of the active documents of the type per POS numbered posFrom..posTo between the dates. */
    public RecordList queryTotals(DateSource from, DateSource to, int posFrom, int posTo, int type, boolean first) {
        return call(() -> list(rows("SELECT p.Number, COUNT(*) AS Count, SUM(r.Total) AS Total FROM Receipt r JOIN Pos p"
                + " ON p.PosId = r.PosId WHERE p.Number BETWEEN ? AND ? AND r.Type = ? AND r.IsActive = 1 AND"
                + " r.OperationDate >= ? AND r.OperationDate <= ? GROUP BY p.Number ORDER BY p.Number"
                + (first ? "" : " DESC"), posFrom, posTo, type, from, to)));
    }

    /**
     * Count and Total of the active documents of the POS numbered posNumber per
     * type typeFrom..typeTo, between the dates.
     */
    public RecordList queryTotalsByPos(DateSource from, DateSource to, int typeFrom, int typeTo, int posNumber,
            boolean first) {
        return call(() -> list(rows("SELECT r.Type, COUNT(*) AS Count, SUM(r.Total) AS Total FROM Receipt r WHERE"
                + " r.PosId = ? AND r.Type BETWEEN ? AND ? AND r.IsActive = 1 AND r.OperationDate >= ? AND"
                + " r.OperationDate <= ? GROUP BY r.Type ORDER BY r.Type" + (first ? "" : " DESC"), posIdOf(posNumber),
                typeFrom, typeTo, from, to)));
    }

    /** Count of the active documents per type of the POS numbered posFrom..posTo. */
    public RecordList queryCounts(int posFrom, int posTo, boolean first) {
        return call(() -> list(rows("SELECT r.Type, COUNT(*) AS Count FROM Receipt r JOIN Pos p ON p.PosId = r.PosId"
                + " WHERE p.Number BETWEEN ? AND ? AND r.IsActive = 1 GROUP BY r.Type ORDER BY r.Type"
                + (first ? "" : " DESC"), posFrom, posTo)));
    }

    // period

    /** The open period: from the last day closure (OkresOd, null when none) to now, its documents' count and total. */
    public DataRecord getPeriodSummary() {
        return call(() -> {
            DateSource start = periodStart();
            DataMap summary = new DataMap(row("SELECT COUNT(*) AS LiczbaDokumentow, COALESCE(SUM(r.Total), 0) AS Suma"
                    + " FROM Receipt r WHERE r.PosId = ? AND r.IsActive = 1" + openPeriod(), posId(), start));
            return summary.put("OkresOd", start.getTime() == 0 ? null : start).put("OkresDo", getCurrentDate());
        });
    }

    /** The period summary: of the open period, with all of every period. */
    public DataRecord getSummary(boolean all) {
        return call(() -> all ? row("SELECT COUNT(*) AS LiczbaDokumentow, COALESCE(SUM(r.Total), 0) AS Suma FROM Receipt r"
                + " WHERE r.PosId = ? AND r.IsActive = 1", posId()) : getPeriodSummary());
    }

    /** The invoices for receipts of the open period: their count and total. */
    public Object getInvoiceForReceiptInfo() {
        return call(() -> row("SELECT COUNT(*) AS Liczba, COALESCE(SUM(r.Total), 0) AS Suma FROM Receipt r WHERE"
                + " r.PosId = ? AND r.IsActive = 1 AND r.Type = ?" + openPeriod(), posId(),
                DocumentType.INVOICE_FOR_CUSTUMER.getCode(), periodStart()));
    }

    /** Closes the open period: a day closure dated now with the period's total, and the open shifts closed with it. */
    public void completePeriodClose() {
        call(() -> {
            DataRecord summary = getPeriodSummary();
            saveClosure(new DataMap().put("Total", summary.getValue("Suma")));
            execute("UPDATE Shift SET Status = 2, ShiftStop = COALESCE(ShiftStop, getdate()) WHERE PosId = ? AND Status < 2",
                    posId());
            log("Zamknięto okres kasy " + posNumber + ": " + summary.getValue("LiczbaDokumentow") + " dokumentów");
            return null;
        });
    }

    /** Saves the lines as a day closure dated now: the summary of the period, which it closes. */
    public void saveSummary(RecordList lines) {
        call(() -> saveClosure(new DataMap().put("Items", lines)));
    }

    private ObjectId saveClosure(DataMap closure) {
        closure.put("PosId", posId()).put("OperationDate", getCurrentDate());
        return DocumentDao.saveDayClosure(connection(), closure, closure.hasField("Items"), SOURCE, converter, true,
                false);
    }

    // saves

    /**
     * Saves the document (with its lines Items; a new one without DocumentId), of defaultType unless
     * it has a Type, signed by source; gives it as stored, or the closed-period record.
     */
    private DataRecord save(DataRecord document, int defaultType, String source) {
        return call(() -> {
            DataRecord closed = closedPeriod(document);
            if (closed != null) {
                return closed;
            }
            DataMap toSave = new DataMap(document);
            if (!toSave.hasValue("PosId")) {
                toSave.put("PosId", posId());
            }
            if (!toSave.hasValue("Type") && defaultType >= 0) {
                toSave.put("Type", defaultType);
            }
            ObjectId id = DocumentRepository.saveDocument(toSave, converter, source, connection(), false);
            saved++;
            log("Zapisano dokument " + toSave.getString("DocNr") + " (" + id + ")");
            return DocumentDao.readBasic(connection(), id, false);
        });
    }

    /** Saves the stored document's header (and lines, when given) over it, whatever its period. */
    private DataRecord update(DataRecord document, String source) {
        return call(() -> {
            ObjectId id = idOf(document);
            DataMap toSave = new DataMap(DocumentDao.readBasic(connection(), id, false));
            document.fields().forEachRemaining(toSave::put);
            DocumentRepository.saveDocument(toSave.put("DocumentId", id), converter, source, connection(), false);
            return DocumentDao.readBasic(connection(), id, false);
        });
    }

    public DataRecord saveDocument(DataRecord document) {
        return save(document, -1, SOURCE);
    }

    public DataRecord saveAndCheckPeriod(DataRecord document) {
        return save(document, -1, SOURCE);
    }

    public DataRecord saveWithReceipt(DataRecord document) {
        return save(document, DocumentType.RECEIPT.getCode(), SOURCE);
    }

    public DataRecord saveWithRefund(DataRecord document) {
        return save(document, DocumentType.RECEIPT_REFUND.getCode(), SOURCE);
    }

    public DataRecord saveWithBarcode(DataRecord document) {
        return save(document, -1, "Barcode");
    }

    public DataRecord saveWithCorrection(DataRecord document) {
        return save(document, -1, "Correction");
    }

    public DataRecord saveWithCorrectionLines(DataRecord document) {
        return save(document, -1, "CorrectionLines");
    }

    public DataRecord saveWithPayment(DataRecord document) {
        return save(document, -1, "Payment");
    }

    public DataRecord saveWithTransfer(DataRecord document) {
        return save(document, -1, "Transfer");
    }

    public DataRecord saveWithAudit(DataRecord document) {
        return save(document, -1, "Audit");
    }

    public DataRecord saveWithCheck(DataRecord document) {
        return save(document, -1, "Check");
    }

    public DataRecord saveWithCheckAlt(DataRecord document) {
        return save(document, -1, "CheckAlt");
    }

    public DataRecord saveWithCheckAltDocs(DataRecord document) {
        return save(document, -1, "CheckAltDocs");
    }

    public DataRecord saveWithAmount(DataRecord document) {
        return save(document, -1, "Amount");
    }

    public DataRecord saveWithSignature(DataRecord document) {
        return save(document, -1, "Signature");
    }

    public DataRecord saveWithNotes(DataRecord document) {
        return save(document, -1, "Notes");
    }

    public DataRecord saveWithSupplier(DataRecord document) {
        return save(document, -1, "Supplier");
    }

    public DataRecord saveWithCustomer(DataRecord document) {
        return save(document, -1, "Customer");
    }

    public DataRecord saveWithWarehouse(DataRecord document) {
        return save(document, -1, "Warehouse");
    }

    public DataRecord saveWithVat(DataRecord document) {
        return save(document, -1, "Vat");
    }

    public DataRecord saveWithValidation(DataRecord document) {
        return save(document, -1, "Validation");
    }

    public DataRecord saveWithLog(DataRecord document) {
        return save(document, -1, "Log");
    }

    public DataRecord saveWithStatus(DataRecord document) {
        return save(document, -1, "Status");
    }

    public DataRecord saveWithRounding(DataRecord document) {
        return update(document, "Rounding");
    }

    public DataRecord saveWithDiscount(DataRecord document) {
        return update(document, "Discount");
    }

    public DataRecord saveWithPrint(DataRecord document) {
        return update(document, "Print");
    }

    public DataRecord saveWithTax(DataRecord document) {
        return update(document, "Tax");
    }

    public DataRecord saveWithMerge(DataRecord document) {
        return update(document, "Merge");
    }

    public DataRecord saveWithSplit(DataRecord document) {
        return update(document, "Split");
    }

    public DataRecord saveWithJoin(DataRecord document) {
        return update(document, "Join");
    }

    public DataRecord saveWithOrder(DataRecord document) {
        return update(document, "Order");
    }

    public DataRecord saveWithGroup(DataRecord document) {
        return update(document, "Group");
    }

    public DataRecord saveWithPriority(DataRecord document) {
        return update(document, "Priority");
    }

    public DataRecord saveWithTags(DataRecord document) {
        return update(document, "Tags");
    }

    public DataRecord saveWithExtras(DataRecord document) {
        return update(document, "Extras");
    }

    public void updateDocument(DataRecord document) {
        update(document, SOURCE);
    }

    /** Marks the document deleted (not active). */
    public void deleteDocument(DataRecord document) {
        update(new DataMap(document).put("IsDeleted", true), SOURCE);
    }

    /** Removes the document with its lines, payments and links. */
    public void removeDocument(DataRecord document) {
        call(() -> {
            int[] id = converter.decode(idOf(document));
            for (String table : new String[] { "ReceiptItem", "ReceiptPayment", "ReceiptDocumentLink", "DocumentLink",
                    "Receipt" }) {
                execute("DELETE FROM " + table + " WHERE PosId = ? AND ReceiptId = ?", id[0], id[1]);
            }
            return null;
        });
    }

    /** Removes the line ItemNo of the document. */
    public void deleteRecord(DataRecord line) {
        call(() -> {
            int[] id = converter.decode(idOf(line));
            return execute("DELETE FROM ReceiptItem WHERE PosId = ? AND ReceiptId = ? AND ItemNo = ?", id[0], id[1],
                    line.getInt("ItemNo"));
        });
    }

    // closed period

    /** The last day closure's date (the epoch when there is none). */
    private DateSource periodStart() {
        DataRecord last = row("SELECT MAX(OperationDate) AS PeriodEnd FROM Receipt WHERE PosId = ? AND Type = ?"
                + " AND IsActive = 1", posId(), DAY_CLOSURE);
        return orEpoch(DateUtils.toDateSource(last.getValue("PeriodEnd")));
    }

    private static String openPeriod() {
        return " AND r.OperationDate > ?";
    }

    /**
     * The closed-period record when the document (dated now without OperationDate) lies in a closed
     * period, else null.
     */
    private DataRecord closedPeriod(DataRecord document) {
        DateSource end = periodStart();
        DateSource date = document.hasValue("OperationDate")
                ? DateUtils.toDateSource(document.getValue("OperationDate")) : getCurrentDate();
        if (end.getTime() == 0 || date.after(end)) {
            return null;
        }
        return new DataMap().put("OkresZamknietyError", "Dokument z okresu zamkniętego kasy " + posNumber)
                .put("OkresZamknietyDataOkresu", end.asText()).put("OkresZamknietyDataDok", date.asText())
                .put("OkresZamknietyNrDok", document.hasValue("DocNr") ? document.getString("DocNr") : "");
    }

    // helpers

    private <T> T call(Supplier<T> work) {
        try {
            return work.get();
        } catch (DatabaseException e) {
            lastError = e;
            throw e;
        } catch (RuntimeException e) {
            lastError = e;
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    private DbConnection connection() {
        if (!isConnected()) {
            throw new DatabaseException("Brak połączenia z bazą kasy " + posNumber);
        }
        return connection;
    }

    private void log(String message) {
        if (listener != null) {
            listener.logInfo(message);
        }
    }

    /** The PosId of this POS (numbered as configured). */
    private int posId() {
        if (posId == null) {
            posId = posIdOf(posNumber);
        }
        return posId;
    }

    private int posIdOf(int number) {
        DataRecord pos = row("SELECT PosId FROM Pos WHERE Number = ?", number);
        if (pos == null) {
            throw new DatabaseException("Brak kasy o numerze " + number);
        }
        return pos.getInt("PosId");
    }

    private ObjectId docId(int receiptId) {
        return converter.toId(posId(), receiptId);
    }

    /** The record's DocumentId, or this POS's document of its ReceiptId. */
    private ObjectId idOf(DataRecord record) {
        return record.hasValue("DocumentId") ? record.getId("DocumentId") : docId(record.getInt("ReceiptId"));
    }

    private static DateSource dateOf(DataRecord record, String name) {
        return record.hasValue(name) ? DateUtils.toDateSource(record.getValue(name)) : null;
    }

    private static DateSource orEpoch(DateSource date) {
        return date == null ? new DateSource(0) : date;
    }

    private DateSource orNow(DateSource date) {
        return date == null ? getCurrentDate() : date;
    }

    private static String day() {
        return " AND r.OperationDate >= ? AND r.OperationDate < ?";
    }

    private static DateSource start(DateSource date) {
        return date.dateOnly();
    }

    private static DateSource end(DateSource date) {
        return date.dateOnly().addDays(1);
    }

    /** This POS's documents meeting the condition on Receipt r, the oldest first. */
    private ResultCursor documents(String condition, Object... values) {
        List<Object> all = new ArrayList<>(List.of(posId()));
        all.addAll(Arrays.asList(values));
        return DocumentRepository.openDocuments(connection(), "r.PosId = ? AND " + condition, all, false);
    }

    private ResultCursor rows(String sql, Object... values) {
        return DbSessionFactory.query(connection(), sql, DbSessionFactory.params(values), null, false);
    }

    private DataRecord row(String sql, Object... values) {
        return DbSessionFactory.findFirst(connection(), sql, DbSessionFactory.params(values), null, false);
    }

    private int execute(String sql, Object... values) {
        return DbSessionFactory.executeUpdate(connection(), sql, DbSessionFactory.params(values), "", false);
    }

    private static List<DataRecord> records(ResultCursor cursor) {
        List<DataRecord> records = new ArrayList<>();
        while (cursor.next()) {
            records.add(cursor.getRecord());
        }
        return records;
    }

    private static RecordList list(ResultCursor cursor) {
        DataList list = new DataList(FieldType.STRUCT);
        records(cursor).forEach(list::add);
        return list;
    }

    private static DataRecord documentList(ResultCursor cursor) {
        return new DataMap().put("Documents", list(cursor));
    }

    private static DataRecord one(ResultCursor cursor) {
        return cursor.next() ? cursor.getRecord() : null;
    }

    private static ResultCursor ordered(ResultCursor cursor, boolean first) {
        List<DataRecord> records = records(cursor);
        if (!first) {
            Collections.reverse(records);
        }
        return DataUtils.toCursor(records);
    }

    private static ResultCursor limit(ResultCursor cursor, int count) {
        List<DataRecord> records = records(cursor);
        return DataUtils.toCursor(records.subList(0, Math.max(0, Math.min(count, records.size()))));
    }

    private static ResultCursor skip(ResultCursor cursor, int count) {
        List<DataRecord> records = records(cursor);
        return DataUtils.toCursor(records.subList(Math.min(Math.max(0, count), records.size()), records.size()));
    }

    private static String[] names(ResultCursor cursor, String field) {
        return records(cursor).stream().map(r -> r.getString(field)).toArray(String[]::new);
    }

    private DataRecord table(String name) {
        return row("SELECT TABLE_NAME AS Name FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?)", name);
    }

    /** The table's name as the database has it; DatabaseException when it has no such table. */
    private String tableName(String table) {
        DataRecord found = table(table);
        if (found == null) {
            throw new DatabaseException("Brak tabeli " + table);
        }
        return found.getString("Name");
    }

    /** The table's first key column. */
    private String keyColumn(String table) {
        try (ResultSet keys = connection().getJdbcConnection().getMetaData().getPrimaryKeys(null, null,
                tableName(table))) {
            String key = null;
            while (keys.next()) {
                if (key == null || keys.getInt("KEY_SEQ") == 1) {
                    key = keys.getString("COLUMN_NAME");
                }
            }
            if (key == null) {
                throw new DatabaseException("Tabela " + table + " nie ma klucza");
            }
            return key;
        } catch (SQLException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }
}
