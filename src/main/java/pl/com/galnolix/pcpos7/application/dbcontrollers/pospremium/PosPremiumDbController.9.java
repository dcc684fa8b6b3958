/*
 * Routes point-of-sale database requests (batch lookups and reservations, item and stock queries,
 * document searches, receipt descriptions, scale records and operator work-time events) to static
 * helper classes, passing each a connection and the settings from getDbSettings(). Batch and
 * document calls first test isRemoteEnabled(): when false they use getMainConnection(), when true
 * they use the connection from getLocalSource(), and most of them refuse with a ConfigException
 * while DocumentCopier reports offline. The connection field is loaded on first use and reloaded
 * in place afterwards, and only for the cash-desk role. Helper failures are mostly rewrapped as
 * ConfigException, so callers handle one failure type.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import pl.com.galnolix.pcpos7.application.main.AppContext;
import pl.com.galnolix.pos72db.BatchDb;
import pl.com.galnolix.pos72db.ConfigParamName;
import pl.com.galnolix.pos72db.CustomerDbFactory;
import pl.com.galnolix.pos72db.DocNumberFormats;
import pl.com.galnolix.pos72db.DocumentDb;
import pl.com.galnolix.pos72db.DocumentKind;
import pl.com.galnolix.pos72db.DocumentValueDb;
import pl.com.galnolix.pos72db.ItemDb;
import pl.com.galnolix.pos72db.OperatorEvent;
import pl.com.galnolix.pos72db.Pos72ReceiptDescription;
import pl.com.galnolix.pos72db.PosConfigDb;
import pl.com.galnolix.pos72db.PosRepository;
import pl.com.galnolix.pos72db.ProductDescription;
import pl.com.galnolix.pos72db.ProductDescriptionPart;
import pl.com.galnolix.pos72db.SortOrder;
import unnamed.LotRecord;
import unnamed.ProductLots;
import unnamed.ConfigException;
import unnamed.DbController;
import unnamed.ReceiptEvent;
import unnamed.DbDocument;
import unnamed.DbListener;
import unnamed.DbSegment;
import unnamed.EventSink;
import unnamed.WorkTimeResult;
import unnamed.DbRequest;
import unnamed.ItemCriteria;
import unnamed.ItemFilter;
import unnamed.PosDbException;
import unnamed.DataList;
import unnamed.DbConnection;
import unnamed.CommitException;
import unnamed.DbConnectException;
import unnamed.TextUtils;
import unnamed.ResultCursor;
import unnamed.DataAccessException;
import unnamed.ObjectId;
import unnamed.DataRecord;
import unnamed.FieldType;
import unnamed.RecordList;
import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.Amount;

/**
 * DbController implementation whose methods hold no transaction state between calls; each call
 * fetches its own connection, and only the fields below carry context from one call to the next.
 */
class PosPremiumDbController implements DbController {
    ConcurrentHashMap<String,ObjectId> swaCache = null;
    ConcurrentHashMap<String,String> stringCache = null;
    /**
     * Cached structure source shared by getDocumentStructure, addSegment, removeSegment and
     * getKitDescription; null until the first of these loads it, after which later calls reload
     * the same object instead of replacing it.
     */
    DataSource connection;
    /**
     * Read by isDocumentOverwriteEnabled and getMaxTimeDifference for keys in the LocalDatabase
     * section.
     */
    private DbRequest config;
    /**
     * Used by getRefundInvoices as the document number when its caller passes null.
     */
    private ObjectId currentDocumentId;
    /**
     * Starts null; passed as the document context to findBatch, findLots and calculatePrice.
     */
    private ObjectId currentDocument = null;
    private DataSource2 localSyncDb = null;
    private ArrayList<DbListener> listeners = new ArrayList<>();
    /**
     * Supplies the context merged into invoice lines in calculatePrice and receives the events
     * forwarded by delegateEvent; both calls need it to be non-null.
     */
    DataUpdaterInterface config2 = null;
    private boolean autoCommit = true;
    private boolean active = false;
    private String currentPosName = "";
    private String currentPosCode = "";
    private int defaultPrecision = 1;
    
    private int maxRetries = 15 ;
    private int newDbResourceTimeout = 10000;
    private PendingJobHandler syncTask = null;
    private PendingTaskHandler loader = null;
    private DataRecord cachedRecord;
    private EventSink eventSink;
    boolean initialized = false;
    private Thread workerThread = null;
    private Boolean cachedOption = null;
    private Boolean cachedSetting = null;

    /**
     * Looks up the batch record for an item and quantity. With remote access enabled the lookup
     * runs on the local source's connection and is refused while offline; otherwise it runs on the
     * main connection. The two handlers print the stack trace and rewrap, using the error text of
     * a PosDbException and the localized message of a DataAccessException.
     */
    @Override
    public DataRecord getBatch(ObjectId itemNumber, Amount quantity, boolean accountingMode, boolean loadType0Use) throws ConfigException {
        try {
            if (isRemoteEnabled()) {
                if (DocumentCopier.isOffline()) {
                    throw new ConfigException("Nie można odczytać informacji o partiach towarów gdy praca w trybie offline");
                } else {
                    // The trailing true is passed on every BatchDb call in this class.
                    return BatchDb.getBatch(itemNumber, getDbSettings(), getLocalSource().getConnection(), quantity, accountingMode, loadType0Use, true);
                }
            } else {
                return BatchDb.getBatch(itemNumber, getDbSettings(), getMainConnection(), quantity, accountingMode, loadType0Use, true);
            }
        } catch (PosDbException ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getErrorText(), ex);
        } catch (DataAccessException ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Same routing and error handling as getBatch, but the batch is found by bar code, with the
     * item number and quantity passed along to narrow the match.
     */
    @Override
    public DataRecord getBatchByCode(String barCode, Amount quantity, ObjectId itemNumber) throws ConfigException {
        try {
            if (isRemoteEnabled()) {
                if (DocumentCopier.isOffline()) {
                    throw new ConfigException("Nie można odczytać informacji o partiach towarów gdy praca w trybie offline");
                } else {
                    return BatchDb.getBatchByCode(barCode, quantity, itemNumber, getDbSettings(), getLocalSource().getConnection(), true);
                }
            } else {
                return BatchDb.getBatchByCode(barCode, quantity, itemNumber, getDbSettings(), getMainConnection(), true);
            }
        } catch (PosDbException ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getErrorText(), ex);
        } catch (DataAccessException ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Same routing and error handling as getBatch, selecting the batch by item number together
     * with the operator id.
     */
    @Override
    public DataRecord getBatchByProduct(ObjectId itemNumber, ObjectId operatorId) throws ConfigException {
        try {
            if (isRemoteEnabled()) {
                if (DocumentCopier.isOffline()) {
                    throw new ConfigException("Nie można odczytać informacji o partiach towarów gdy praca w trybie offline");
                } else {
                    return BatchDb.getBatchByProduct(itemNumber, operatorId, getDbSettings(), getLocalSource().getConnection(), true);
                }
            } else {
                return BatchDb.getBatchByProduct(itemNumber, operatorId, getDbSettings(), getMainConnection(), true);
            }
        } catch (PosDbException ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getErrorText(), ex);
        } catch (DataAccessException ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Same routing as getBatch but calls the BatchDb.getBatch overload that takes no quantity, so
     * the result is chosen only by item and the two flags.
     */
    @Override
    public DataRecord getBatchWithFlags(ObjectId itemNumber, boolean accountingMode, boolean loadType0Use) throws ConfigException {
        try {
            if (isRemoteEnabled()) {
                if (DocumentCopier.isOffline()) {
                    throw new ConfigException("Nie można odczytać informacji o partiach towarów gdy praca w trybie offline");
                } else {
                    return BatchDb.getBatch(itemNumber, getDbSettings(), getLocalSource().getConnection(), accountingMode,loadType0Use, true);
                }
            } else {
                return BatchDb.getBatch(itemNumber, getDbSettings(), getMainConnection(), accountingMode, loadType0Use, true);
            }
        } catch (PosDbException ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getErrorText(), ex);
        } catch (DataAccessException ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getLocalizedMessage(), ex);
        }
    }


    /**
     * Reserves a quantity from a batch, with the same remote and offline routing as the lookups.
     * Because the last handler catches Exception, the offline ConfigException thrown inside the
     * try is itself caught and rewrapped in a new ConfigException with the same message.
     */
    @Override
    public void reserveBatchQuantity(ObjectId eOperatorId, Amount quantity, boolean asPurchase) throws ConfigException {
        try {
            if (isRemoteEnabled()) {
                if (DocumentCopier.isOffline()) {
                    throw new ConfigException("Nie można zarezerwować ilości z parti gdy praca w trybie offline");
                } else {
                    BatchDb.reserveQuantity(eOperatorId, quantity, asPurchase, getDbSettings(), getLocalSource().getConnection(), true);
                }
            } else {
                BatchDb.reserveQuantity(eOperatorId, quantity, asPurchase, getDbSettings(), getMainConnection(), true);
            }
        } catch (PosDbException ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getErrorText(), ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    /**
     * Item-level counterpart of reserveBatchQuantity: same routing, and the same rewrapping of the
     * offline ConfigException by the Exception handler.
     */
    @Override
    public void reserveQuantity(ObjectId itemNumber, Amount quantity) throws ConfigException {
        try {
            if (isRemoteEnabled()) {
                if (DocumentCopier.isOffline()) {
                    throw new ConfigException("Nie można zarezerwować ilości z parti gdy praca w trybie offline");
                } else {
                    BatchDb.reserveQuantity(itemNumber, quantity, getDbSettings(), getLocalSource().getConnection(), true);
                }
            } else {
                BatchDb.reserveQuantity(itemNumber, quantity, getDbSettings(), getMainConnection(), true);
            }
        } catch (PosDbException ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getErrorText(), ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    /**
     * Searches for a batch by item, quantity and bar code within the context of currentDocument,
     * using the same remote and offline routing as the other batch calls.
     */
    @Override
    public DataRecord findBatch(ObjectId itemNumber, Amount quantity, String barCode, Amount quantity2) throws ConfigException {
        try {
            if (isRemoteEnabled()) {
                if (DocumentCopier.isOffline()) {
                    throw new ConfigException("Nie można znajdować partii gdy praca w trybie praca w trybie offline");
                } else {
                    return BatchDb.findBatch(itemNumber, quantity, currentDocument, barCode, quantity2, getDbSettings(), getLocalSource().getConnection(), true);
                }
            } else {
                return BatchDb.findBatch(itemNumber, quantity, currentDocument, barCode, quantity2, getDbSettings(), getMainConnection(), true);
            }
        } catch (PosDbException ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getErrorText(), ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    /**
     * Builds a map from each product id's string form to its lots. Rows from the BatchDb.findLots
     * cursor are grouped first; each key with no row then gets one fallback lookup by empty bar
     * code. For example, keys A and B with cursor rows A, A give A two lots; B gets the fallback
     * record as its only lot, or an empty ProductLots if that lookup returns null. Every key
     * therefore ends up in the map. This method always uses the main connection, whatever the
     * remote setting.
     */
    @Override
    public HashMap<String, ProductLots> findLots(ObjectId[] itemKeys) throws ConfigException {
        DbConnection con = null;
        try {
            con = getMainConnection();
            ResultCursor rc = BatchDb.findLots(itemKeys, currentDocument, getDbSettings(), con);
            HashMap<String, ProductLots> lots = new HashMap<>();
            while (rc.next()) {
                DataRecord rec = rc.getRecord();
                ObjectId productId = rec.getObjectId("ProductId");
                String sProd = productId.toString();
                ProductLots pl = new ProductLots(productId);
                // When the product was already seen, the existing ProductLots is reused and the
                // one just built is discarded, so rows accumulate under a single entry.
                if (lots.containsKey(sProd)) {
                    pl = lots.get(sProd);
                }
                pl.addLot(new LotRecord(rec));
                lots.put(sProd, pl);
            }
            // Fills in keys the cursor never returned, calling BatchDb.getBatchByCode with an
            // empty code and a null quantity on the same connection.
            for (ObjectId pn: itemKeys) {
                String sProd = pn.toString();
                if (!lots.containsKey(sProd)) {
                    ProductLots pl = new ProductLots(pn);
                    DataRecord rec = BatchDb.getBatchByCode("", null, pn, getDbSettings(), con, false);
                    if (rec != null) {
                        pl.addLot(new LotRecord(rec));
                    }
                    lots.put(sProd, pl);
                }
            }
            return lots;
        } catch (Exception e) {
            e.printStackTrace();
            throw new ConfigException(" Metoda nie obsługiwana na bazie PCM 7.3: findLot");
        } finally {
            // Runs on success and on failure, so the connection opened above is released either
            // way.
            if (con != null) con.close();
        }
    }
    @Override
    public boolean supportsLots() {
        // Always true, matching the lot lookup that findLots provides.
        return true;
    }

    @Override
    public ResultCursor openCursor() throws ConfigException {
        // Lists profiles through PremiumOperatorDb on the main connection.
        return PremiumOperatorDb.listProfiles(getMainConnection(), getDbSettings(), true);
    }

    /**
     * Finds item records by EAN code on the main connection.
     */
    DataRecord[] findItemsByCode(String eanCode) throws ConfigException {
        return StockUpdater.findByCode(eanCode, getDbSettings(), getMainConnection(), true);
    }

    /**
     * Variant of findItemsByCode that passes a precision and a truncation flag through to
     * StockUpdater.findByCode.
     */
    DataRecord[] findItems(String eanCode, Integer precision, boolean doTruncate) throws ConfigException {
        return StockUpdater.findByCode(eanCode, precision, doTruncate, getDbSettings(), getMainConnection(), true);
    }

    /**
     * Resolves a stock number and document type to an integer id. Any failure is printed and null
     * is returned instead of an exception; the return inside the catch still runs the finally
     * block, so the connection is closed on every path.
     */
    public Integer lookupId(String stockNumber, Integer docType) {
        Integer value = null;
        DbConnection conn = null;
        try {
            conn = getMainConnection();
            value = StockUpdater.lookupId(stockNumber, docType, getDbSettings(), conn);
        } catch(Exception ex) {
            ex.printStackTrace();
            return value;
        } finally {
            if(conn != null) {
                conn.close();
            }
        }
        return value;
    }

    DataRecord[] getAllItems() throws ConfigException {
        // Unlike most calls here, no settings object is passed, only the connection.
        return StockUpdater.getAll(getMainConnection(), true);
    }
    
    /**
     * Updates the discount rate stored for a card code; the flag read from AppContext settings is
     * passed through to CustomerDbFactory unchanged.
     */
    public void updateRecord(String cardCode, Amount discount) throws ConfigException {
        try {
            CustomerDbFactory.updateCardDiscountRate(cardCode, discount, AppContext . getInstance() . getSettings() . isEnabled(), getDbSettings(), getMainConnection(), true);
        } catch (PosDbException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    
    @Override
    public RecordList getDocumentStructure() throws ConfigException {
        if (!isCashDeskRole()) {
            return new DataList(FieldType.STRUCT);
        }
        if (connection == null) {
            connection = DataSource.load(getMainConnection(), getDbSettings(), true);
        } else {
            DataSource.reload(getMainConnection(), connection, getDbSettings(), true);
        }
       return connection.getStructure();
    }

    @Override
    public void addSegment(DbSegment segment) throws ConfigException {
        if (!isCashDeskRole()) return;
        if (connection == null) {
            connection = DataSource.load(getMainConnection(), getDbSettings(), true);
        } else {
            DataSource.reload(getMainConnection(), connection, getDbSettings(), true);
        }
        connection.addSegment(segment);
    }

    @Override
    public void removeSegment(DbSegment segment) throws ConfigException {
        if (!isCashDeskRole()) return;
        if (connection == null) {
            connection = DataSource.load(getMainConnection(), getDbSettings(), true);
        } else {
            DataSource.reload(getMainConnection(), connection, getDbSettings(), true);
        }
        connection.removeSegment(segment);
    }

    @Override
    public DataRecord calculatePrice(DataRecord invoiceLine) throws ConfigException {
        try {
            return DocNumberFormats.calculatePrice(
                DocNumberFormats.withContext(invoiceLine, config2 . getContext()),
                getMainConnection(),
                getUserLogin(),
                getCurrentPosId(),
                getCashDeskId(),
                true,
                currentDocument,
                getDbSettings(),
                getOperatorId()
            );
        } catch (PosDbException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (CommitException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord loadItem(ObjectId stockNumber) throws ConfigException {
        try {
            return DocNumberFormats.loadItem(getMainConnection(), stockNumber, true);
        } catch (Throwable th) {
            throw new ConfigException(th.getMessage(), th);
        }
    }

    @Override
    public ResultCursor getRefundInvoices(
            DateSource dateFrom,
            DateSource dateTo,
            String number,
            String customerNip,
            ObjectId documentNumber) throws ConfigException
    {
        if (documentNumber == null) {
            documentNumber = currentDocumentId;
        }
        try {
            if (isRemoteEnabled()) {
                return DocumentDb.findDocuments(
                        getLocalSource().getConnection(),
                        DocumentKind.RECEIPTREFUNDINVOICE,
                        dateFrom,
                        dateTo,
                        number,
                        customerNip,
                        documentNumber,
                        null
                );

            } else {
                return DocumentDb.findDocuments(
                        getMainConnection(), 
                        DocumentKind.RECEIPTREFUNDINVOICE,
                        dateFrom,
                        dateTo,
                        number,
                        customerNip,
                        documentNumber,
                        null
                );
            }
        } catch (PosDbException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public String getKitDescription(ObjectId stockNumber) throws ConfigException {
        DbConnection conn = null;
        String s = "";
        try {
            conn = getMainConnection();
            // For the cash-desk role the shared source is loaded or reloaded before the lookup, as
            // in getDocumentStructure.
            if (isCashDeskRole()) {
                if (connection == null) {
                    connection = DataSource.load(getMainConnection(), getDbSettings(), true);
                } else {
                    DataSource.reload(getMainConnection(), connection, getDbSettings(), true);
                }
            }
            // The ObjectId is turned into the integer id that the description queries take.
            int itemId = getDbSettings().resolveId(stockNumber);
            String descriptionKitString = PosConfigDb.getValue(conn, ConfigParamName.kompletyTowarow, "_pcm", false);
            if (descriptionKitString != null) {
                int kind = 0;
                // Note that "1" maps to kind 0, not 1; the other accepted values keep their
                // number.
                if (descriptionKitString.equalsIgnoreCase("1")) {
                    kind = 0;
                } else if (descriptionKitString.equalsIgnoreCase("2")) {
                    kind = 2;
                } else if (descriptionKitString.equalsIgnoreCase("3")) {
                    kind = 3;
                } else if (descriptionKitString.equalsIgnoreCase("4")) {
                    kind = 4;
                } else {
                    // Early return still passes through the finally block, so the connection is
                    // closed.
                    return s;
                }
                ArrayList<ProductDescription> al = ProductDescription.list(conn, itemId, kind, false);
                String tmp = "";
                for (int i = 0; i < al.size(); i++){
                    tmp += al.get(i).getDescription();
                }
                ArrayList<ProductDescriptionPart> a2 = ProductDescriptionPart.list(conn, tmp, false);
                for (int j = 0; j < a2.size(); j++) {
                    s+=(a2.get(j).getText());
                }
            }
        } catch(Exception ex) {
            // Every failure, including a failed id resolution, arrives as one ConfigException with
            // a fixed message and the original as cause.
            throw new ConfigException("Błąd odczytu kompletu", ex);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
        return s;
    }
    
    @Override
    public RecordList getStockLevels() throws ConfigException {
        // Reads stock levels for all items on the main connection.
        return PricePlanDbLib.getStockLevels(getMainConnection(), true);
    }

    @Override
    public DataRecord getStockLevel(ObjectId stockNumber) throws ConfigException {
        // Reads the stock level of one item, resolved through the settings.
        return PricePlanDbLib.getStockLevel(getMainConnection(), stockNumber, getDbSettings(), true);
    }

    /**
     * Searches documents by filter. Unlike the batch calls, remote mode while offline does not
     * fail: it falls back to the main connection, and only remote mode while online uses the local
     * source.
     */
    public ResultCursor searchDocuments(String filter) throws ConfigException  {
        try {
            if (isRemoteEnabled()) {
                if (DocumentCopier.isOffline()) {
                    return DocNumberFormats.searchDocuments(getMainConnection(), getDbSettings(), filter);
                } else {
                    return DocNumberFormats.searchDocuments(getLocalSource().getConnection(), getDbSettings(), filter);
                }
            } else {
                return DocNumberFormats.searchDocuments(getMainConnection(), getDbSettings(), filter);
            }
        } catch (PosDbException ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getErrorText(), ex);
        }
    }

    /**
     * Reads a stored value for a document under the given key, after resolving the document's
     * ObjectId through the settings.
     */
    public String readValue(ObjectId docId, String key) throws ConfigException {
        try {
            return DocumentValueDb.readValue(getMainConnection(), getDbSettings().resolveId(docId), key, true);
        } catch (PosDbException ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getErrorText(), ex);
        } catch (DataAccessException ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public void delegateEvent(DbDocument document, int event, DateSource timeStamp, int lineId) throws ConfigException {
        config2.onDocumentEvent(document, event, timeStamp, lineId);
    }

    /**
     * Lists items on the main connection; the flag selects the detailed form of the list.
     */
    public DataRecord[] listItems(boolean detailedList) throws ConfigException {
        try {
            return ItemDb.listItems(getMainConnection(), detailedList, true);
        } catch (PosDbException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    /**
     * Returns the first id found for a bar code, or null when the list is null or empty or when
     * the lookup fails; failures are printed, not thrown, and the connection is closed on every
     * path.
     */
    public Integer findFirstId(String barcode) {
        Integer id = null;
        DbConnection conn = null;
        try {
            conn = getMainConnection();
            ArrayList<Integer> idList = StockUpdater.findIds(barcode, getDbSettings(), conn);
            if(idList != null && idList.size() > 0) {
                id = (Integer) idList.get(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return id;
        } finally {
            if(conn != null) {
                conn.close();
            }
        }
        return id;
    }

    public int countItems(boolean refreshData, ItemCriteria filter) throws ConfigException {
        // Counts items matching the criteria; refreshData is passed through to StockUpdater.count.
        return StockUpdater.count(filter, refreshData, getMainConnection());
    }

    /**
     * Fetches one item record by id on the main connection.
     */
    public DataRecord getItem(ObjectId itemId) throws ConfigException {
        return StockUpdater.getItem(getMainConnection(), itemId);
    }

    /**
     * Fetches one item record by its name on the main connection.
     */
    public DataRecord getItemByName(String itemName) throws ConfigException {
        return StockUpdater.getItemByName(getMainConnection(), itemName);
    }

    /**
     * Passes the row limit, filters, sort order and date range straight to StockUpdater.findItems.
     */
    public DataRecord[] findItemsByFilter(int topRows, ItemFilter[] flt, SortOrder order, DateSource dateFrom, DateSource dateTo) throws ConfigException {
        return StockUpdater.findItems(topRows, flt, order, dateFrom, dateTo, getMainConnection());
    }

    @Override
    public Amount selectBatch(ObjectId batchNumber, DataRecord keyRec, ObjectId stockNumber) throws ConfigException, PosDbException {
        boolean sqlscripts = AppContext.getInstance().getSettings().isEnabled();
        return ItemDb.selectBatch(batchNumber, keyRec, stockNumber, getMainConnection(), sqlscripts, true);
    }

    @Override
    public void saveKitchenOrderNumber(ObjectId documentNumber, String kitOrderNumber) throws ConfigException {

        DbConnection conn = getMainConnection();
        try {
            try {
                conn.beginTransaction();
                 DocNumberFormats.deleteNumber(conn, documentNumber, 39, getDbSettings(), false);
                 DocNumberFormats.deleteNumber(conn, documentNumber, 40, getDbSettings(), false);
                 DocNumberFormats.deleteNumber(conn, documentNumber, 41, getDbSettings(), false);
                 String [] tab = TextUtils.split(kitOrderNumber, "[;]");
                 DocNumberFormats.saveNumber(conn, documentNumber, getCurrentPosId(), 39, tab[0], false, false);
                 DocNumberFormats.saveNumber(conn, documentNumber, getCurrentPosId(), 40, tab[1], false, false);
                 DocNumberFormats.saveNumber(conn, documentNumber, getCurrentPosId(), 41, tab[2], false, false);
                conn.commit();
            } catch (PosDbException ex) {
                conn.rollback();
                throw new ConfigException("Nie można zapisać numeru zamówienia kuchennego", ex);
            }
        } catch (DbConnectException | SQLException | CommitException ex) {
            throw new ConfigException("Nie można zapisać numeru zamówienia kuchennego", ex);
        } finally {
            conn.close();
        }
    }

    @Override
    public void saveReceiptDescription(int itemId, int docId, int line, String description) throws ConfigException {
        DbConnection conn = getMainConnection();
        try {
            conn.beginTransaction();
            Pos72ReceiptDescription srec = Pos72ReceiptDescription.load(conn, itemId, docId, line, false );
            Pos72ReceiptDescription rd = new Pos72ReceiptDescription();
            if (srec != null) {
                rd = srec;
            } else {
                rd.setItemId(itemId);
                rd.setDocId(docId);
                rd.setLine(line);
            }
            rd.setDescription(description);
            rd.save(conn, "", false);
            conn.commit();
        } catch (Exception ex) {
            try {
                conn.rollback();
            } catch (SQLException | DbConnectException ex1) {
                ex1.printStackTrace();
            }
            throw new ConfigException("Nie można zapisać wpisu ReceiptDescription", ex);
        } finally {
            conn.close();
        }
    }

    /**
     * Deletes a POS record through PosRepository.deletePos; the error text of a PosDbException
     * becomes the ConfigException message.
     */
    public void deleteItem(ObjectId argId) throws ConfigException {
        try {
            PosRepository.deletePos(getMainConnection(), argId, true);
        } catch (PosDbException ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getErrorText(), ex);
        }
    }

    /**
     * Reads the scale configuration record for an id through PosRepository.
     */
    public DataRecord getItemRecord(ObjectId itemId) throws ConfigException {
        try {
            return PosRepository.readScaleConfig(itemId, getMainConnection(), getDbSettings(), true);
         } catch (PosDbException ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getErrorText(), ex);
        } catch (DataAccessException ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Lists scale records for an EAN type, closing the connection in finally whether the listing
     * succeeds or throws.
     */
    RecordList loadRecordSet(int eanType) throws ConfigException {
        DbConnection conn = null;
        try {
            conn = getMainConnection();
            return PosRepository.listScales(conn, eanType, getDbSettings());
        } catch (PosDbException ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getErrorText(), ex);
        } catch (DataAccessException ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getLocalizedMessage(), ex);
        } finally {
            if(conn != null) conn.close();
        }
    }

    /**
     * Saves a scale record through PosRepository.saveScale with the given integer and the current
     * user login, returning the record the repository produces.
     */
    public DataRecord applyQuantity(DataRecord itemRecord, int stockNumber) throws ConfigException {
        try {
            return PosRepository.saveScale(itemRecord, stockNumber, getMainConnection(), getUserLogin(), getDbSettings(), true);
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getLocalizedMessage(), ex);
        } catch (PosDbException ex) {
            throw new ConfigException(ex.getLocalizedMessage(), ex);
        } catch (CommitException ex) {
            throw new ConfigException(ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Passes the record to PosRepository.deleteScaleLabels on the main connection; the three
     * failure types are rewrapped with their localized messages.
     */
    public void storeItem(DataRecord itemRecord) throws ConfigException {
          try {
            PosRepository.deleteScaleLabels(itemRecord, getMainConnection(), getDbSettings(), true);
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getLocalizedMessage(), ex);
        } catch (PosDbException ex) {
            throw new ConfigException(ex.getLocalizedMessage(), ex);
        } catch (CommitException ex) {
            throw new ConfigException(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public WorkTimeResult recordOperatorWorkTime(ObjectId eOperator, boolean type) throws ConfigException {
        try {
            ReceiptEvent event;
            if (type) {
                event = ReceiptEvent.RcpEventOperatorWorkEndTime;
            } else {
                event = ReceiptEvent.RcpEventOperatorWorkStartTime;
            }
            OperatorEvent lastEvent = EventLogger.findLastEvent(getMainConnection(), getCurrentPosId(), eOperator, true);
            // A last event of the other type never blocks logging, so alternating start and end is
            // always recorded.
            if ((lastEvent != null) && (lastEvent.getEventType() == EventLogger.getEventCode(event))) {
                // 24 * 60 * 60 * 1000 = 86,400,000 milliseconds; the long suffix keeps the
                // arithmetic in long.
                if (DateUtils.now().toDate().getTime() - lastEvent.getEventTime().toDate().getTime()  < (24 * 60 * 60 * 1000L )) {
                    return new WorkTimeResultImpl(false, true);
                }
            }
            if (type) {
                EventLogger.logEvent(getMainConnection(), ReceiptEvent.RcpEventOperatorWorkEndTime, getCurrentPosId(), eOperator, getUserLogin(), isRemoteEnabled(), true);
            } else {
                EventLogger.logEvent(getMainConnection(), ReceiptEvent.RcpEventOperatorWorkStartTime, getCurrentPosId(), eOperator, getUserLogin(), isRemoteEnabled(), true);
            }
        } catch (Throwable ex) {
            // Catches Throwable, so any failure, including a runtime error, arrives as
            // ConfigException.
            throw new ConfigException(ex.getLocalizedMessage(), ex);
        }
        return new WorkTimeResultImpl(true, false);
    }

    /**
     * Hands out a connection with the same routing as the batch methods: the local source's
     * connection in remote mode, refused while offline, otherwise the main connection.
     */
    DbConnection getDbConnection() throws ConfigException {
        if (isRemoteEnabled()) {
            if (DocumentCopier.isOffline()) {
                throw new ConfigException("Nie ma dostępu do bazy zdalnej ponieważ praca na w systemie offline");
            } else {
                return getLocalSource().getConnection();
            }
        } else {
            return getMainConnection();
        }
    }

    /**
     * Demo mode always allows overwriting; otherwise the LocalDatabase setting decides, defaulting
     * to false when absent.
     */
    boolean isDocumentOverwriteEnabled() {
        if (AppContext.isDemo()) {
            return true;
        }
        return config.getBoolean("LocalDatabase", "SynchronizeDocumentOverwrite", false);
    }

    int getMaxTimeDifference() {
        // Allowed time difference in minutes, 15 when the setting is absent.
        return config.getInt("LocalDatabase", "MaxAllowedTimeDifferenceMinutes", 15);
    }
}
