/*
 * Implements DbController by passing operator, payment-form, product, product-group, POS-list,
 * stock, print-label and document-number requests to repository and helper classes over the
 * connection from getMainConnection. When isRemoteEnabled() is true, saves and deletes go to
 * getLocalSource().getConnection() instead, and throw ConfigException while DbHelper.isOffline()
 * reports offline, before any database call. A successful save or delete is then announced through
 * notifyListeners with the matching DbChangeType. Low-level DbException is mostly rethrown as
 * ConfigException, and CommitException as DbTransactionException. Product reads in the cash-desk
 * role share the lazily built connection DataSource, and stock and settings calls go through
 * config2.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import pl.com.galnolix.pos72db.ConfigRecord;
import pl.com.galnolix.pos72db.DocNumberFormats;
import pl.com.galnolix.pos72db.DocumentKind;
import pl.com.galnolix.pos72db.PaymentFormRepository;
import pl.com.galnolix.pos72db.PosRepository;
import pl.com.galnolix.pos72db.ProductDescription;
import pl.com.galnolix.pos72db.ProductGroup;
import pl.com.galnolix.pos72db.ProductGroupRepository;
import pl.com.galnolix.pos72db.ProductRepository;
import pl.com.galnolix.pos72db.SalesRepository;
import pl.com.galnolix.pos72db.WriteMode;
import unnamed.IntelligentNumberingContext;
import unnamed.ReceiptCodec;
import unnamed.DocumentException;
import unnamed.ReceiptRecords;
import unnamed.ConfigException;
import unnamed.DbTransactionException;
import unnamed.ReservationException;
import unnamed.DbController;
import unnamed.DbChangeType;
import unnamed.DocumentType;
import unnamed.DbListener;
import unnamed.DbCallback;
import unnamed.DbSettings;
import unnamed.DbRequest;
import unnamed.StockFilter;
import unnamed.StockException;
import unnamed.DbException;
import unnamed.DbConnection;
import unnamed.CommitException;
import unnamed.ResultCursor;
import unnamed.DataUtils;
import unnamed.ObjectId;
import unnamed.DataRecord;
import unnamed.IdConverter;
import unnamed.IdSequenceFactory;
import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.Quantity;

/**
 * Database controller whose results come from the main connection, or from the local source for
 * remote-mode writes; its fields hold the per-instance state those calls share.
 */
class PosPremiumDbController implements DbController {
    ConcurrentHashMap<String, String> textCache = null;
    /**
     * Built on the first cash-desk product read and reloaded on every later one. It is handed to
     * product loaders only when isCashDeskRole() is true; otherwise they get null.
     */
    DataSource connection;
    private DbRequest config;
    private boolean initialized = false;
    private ObjectId defaultId;
    /**
     * Passed as the current-document argument to each bulk product load.
     */
    private ObjectId currentDocument = null;
    private DataSource2 primarySource = null;
    private DataSource2 secondarySource = null;
    private DataSource2 backupSource = null;
    DataSource2 activeSource = null;
    private ArrayList<DbListener> listeners = new ArrayList<>();
    /**
     * Starts as null. getSettings, getProduct, updateStock and getStock dereference it, so it must
     * be assigned before any of them is called.
     */
    StockService config2 = null;
    /**
     * Returned as is by getPosCode; it stays empty until assigned.
     */
    private String currentPosCode = "";
    /**
     * Forwarded to the product lookup and product load calls as their auto-commit flag.
     */
    private boolean autoCommit = true;
    private String posName = "";
    private int timeout = 10000;
    private DbCallback callback;
    /**
     * When non-null, it is copied into the numbering context before a document number is
     * formatted; null leaves the context's own value.
     */
    private Integer cachedNumber = null;

    @Override
    public void registerPrintout(ObjectId id, ObjectId idWydruku, int ilosc) throws ConfigException {
        // Any failure, including one from opening the connection, is rethrown as ConfigException.
        // The finally block closes the connection whenever it was opened.
        DbConnection conn = null;
        try {
            conn = getMainConnection();
            ReceiptRecords.addPrintout(id, idWydruku, ilosc, conn, getDbSettings());
        } catch (Exception ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } finally {
            if (conn != null) conn.close();
        }

    }

    @Override
    public String getPrintText(ObjectId id, String opcjaNadruku, String tekst) throws DocumentException {
        // Passes all three arguments through unchanged; no connection is opened here.
        return DbHelper.getPrintText(id, opcjaNadruku, tekst);
    }

    /**
     * Builds a number by mapping the requested DocumentType to a stored DocumentKind, reading that
     * kind's numbering pattern and formatting it with the date, copy count, POS number and item
     * count.
     */
    @Override
    public String generateDocumentNumber(DocumentType documentType, DateSource date, int alternateCopies, int itemCount) throws ConfigException {
        // Ustalenie typu dokumentu
        DocumentKind docType = DocumentKind.NON_CANCEL_RECEIPT;
        // Any DocumentType without a case here keeps the default NON_CANCEL_RECEIPT. For example,
        // RECEIPT_REFUND becomes RECEIPTREFUND, and an unlisted type is numbered with the
        // non-cancel receipt pattern.
        switch (documentType) {
            case INVOICE_FOR_CUSTUMER:
                docType = DocumentKind.INVOICEFORRECEIPT;
                break;
            case RECEIPT_REFUND:
                docType = DocumentKind.RECEIPTREFUND;
                break;
            case PAY_IN:
                docType = DocumentKind.PAY_IN;
                break;
            case PAY_OUT:
                docType = DocumentKind.PAY_OUT;
                break;
            case FORMULA:
                docType = DocumentKind.FORMULA;
                break;
            case FORMULA_CORRECTION:
                docType = DocumentKind.FORMULA_CORRECTION;
                break;
            case RECEIPT_REFUND_INVOICE:
                docType = DocumentKind.RECEIPTREFUNDINVOICE;
                break;
            case DOMESTIC_RELEASE:
                docType = DocumentKind.DOMESTIC_RELEASE;
                break;
            case WYDANIE_PREZENTU:
                docType = DocumentKind.WYDANIE_PREZENTU;
                break;
            case PRZYJECIE_ZUZYTYCH_OPAKOWAN:
                docType = DocumentKind.PRZYJECIE_ZUZYTYCH_OPAKOWAN;
                break;
            case STAN_STACJI:
                docType = DocumentKind.STAN_STACJI;
                break;
            case Faktura_Fiskalna:
                docType = DocumentKind.Faktura_Fiskalna;
                break;
            case Faktura_Fiskalna_Korekta:
                docType = DocumentKind.Faktura_Fiskalna_Korekta;
                break;
            case PW:
                docType = DocumentKind.PW;
                break;
        }

        // Pobranie z bazy formatu numeru dla dokumentu
        String numberingPattern = "";
        try {
            // Both DbException and CommitException from the pattern lookup are rethrown as
            // ConfigException, so callers see a single failure type.
            numberingPattern = DocNumberFormats.getPattern(getMainConnection(), docType, true);
        } catch (DbException dbEx) {
            throw new ConfigException(dbEx.getMessage(), dbEx);
        } catch (CommitException dbEx2) {
            throw new ConfigException(dbEx2.getMessage(), dbEx2);
        }

        // Wygenerowanie właściwego numeru dokumentu
        String result = "";
        // An empty pattern means no numbering is set up for this kind, and the method returns an
        // empty string without building a context.
        if (numberingPattern.length() != 0) {
            IntelligentNumberingContext dbContext = ReceiptCodec.newContext();
            // The same alternateCopies value fills both the number and the period number of the
            // context.
            dbContext.setNumber(alternateCopies);
            dbContext.setPeriodNumber(alternateCopies);
            //Ustawienie daty dokumentu
            dbContext.setDate(date);
            // The POS number comes from the posNumber field, which starts at 0.
            dbContext.setPosNumber(Integer.valueOf(getPosNumber()));
            dbContext.setItemCount(itemCount);
            if (cachedNumber != null) {
                dbContext.setCachedNumber(cachedNumber.intValue());
            }
            // The formatted number depends on every value set above. The cached number is included
            // only when one was stored.
            result = ReceiptCodec.format(numberingPattern, dbContext);
        }

        return result;
    }

    @Override
    public String getPosCode() {
        return currentPosCode;
    }

    /**
     * Returned by getPosNumber and used in document numbering; it starts at 0.
     */
    private int posNumber = 0;

    @Override
    public int getPosNumber() {
        return posNumber;
    }

    /**
     * Fixed answers: no synchronization and no change type are supported.
     */
    @Override
    public boolean supportsSynchronization() {
        return false;
    }

    @Override
    public boolean isChangeSupported(DbChangeType changeType) {
        return false;
    }

    /**
     * Fixed answers: the controller always reports itself as available and premium.
     */
    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public DbSettings getSettings() {
        return config2.getSettings();
    }

    @Override
    public boolean isPremium() {
        return true;
    }

    /**
     * Returns the same value as isRemoteEnabled().
     */
    @Override
    public boolean isRemoteMode() {
        // może działa w trybie remote
        if (isRemoteEnabled())
            return true;
        return false;
    }

    /**
     * Removes an operator by calling deactivateOperator on the local source in remote mode, or on
     * the main connection otherwise. Offline remote mode throws before any database call.
     * Listeners get the returned record under OPERATOR.
     */
    @Override
    public DataRecord deleteOperator(ObjectId id) throws ConfigException, DbTransactionException {
        if (isRemoteEnabled()) {
            if (DbHelper.isOffline()) {
                throw new ConfigException("Nie można usunąć operatora gdy praca w trybie offline");
            } else {
                DataRecord result = PremiumOperatorDb.deactivateOperator(getLocalSource().getConnection(), id);
                notifyListeners(DataUtils.asCursor(result), DbChangeType.OPERATOR, false);
                return result;
            }
        } else {
            DataRecord result = PremiumOperatorDb.deactivateOperator(getMainConnection(), id);
            notifyListeners(DataUtils.asCursor(result), DbChangeType.OPERATOR, false);
            return result;
        }
    }


    @Override
    public DataRecord getOperator(ObjectId id) throws ConfigException {
        return PremiumOperatorDb.readOperator(getMainConnection(), id, true);
    }

    @Override
    public ResultCursor getOperators() throws ConfigException {
        return PremiumOperatorDb.listOperators(getMainConnection(), isEnabled(), true);
    }

    /**
     * Returns operators changed since the offset. It passes false where getOperators passes
     * isEnabled().
     */
    ResultCursor getOperatorsSince(DateSource offset) throws ConfigException {
        return PremiumOperatorDb.listOperatorsSince(getMainConnection(), false, offset);
    }

    /**
     * Saves with WriteMode.NORMAL, not getWriteMode(), unlike the other save methods. Listeners
     * are notified only after the save returns, so a failed save sends no OPERATOR event.
     */
    @Override
    public DataRecord saveOperator(DataRecord record) throws ConfigException, DbTransactionException {
        if (isRemoteEnabled()) {
            if (DbHelper.isOffline()) {
                throw new ConfigException("Nie można zapisać operatora gdy praca w trybie offline");
            } else {
                try {
                    DataRecord result = PremiumOperatorDb.saveOperator(getLocalSource().getConnection(), record, getModifiedBy(), WriteMode.NORMAL, false, true);
                    notifyListeners(DataUtils.asCursor(result), DbChangeType.OPERATOR, false);
                    return result;
                } catch (DbException dbEx) {
                    throw new ConfigException(dbEx.getMessage(), dbEx);
                } catch (CommitException dbEx2) {
                    throw new DbTransactionException(dbEx2.getMessage(), dbEx2);
                }
            }
        } else {
            try {
                DataRecord result = PremiumOperatorDb.saveOperator(getMainConnection(), record, getModifiedBy(), WriteMode.NORMAL, false, true);
                notifyListeners(DataUtils.asCursor(result), DbChangeType.OPERATOR, false);
                return result;
            } catch (DbException dbEx) {
                throw new ConfigException(dbEx.getMessage(), dbEx);
            } catch (CommitException dbEx2) {
                throw new DbTransactionException(dbEx2.getMessage(), dbEx2);
            }
        }
    }

    /**
     * The offline ConfigException thrown inside the try is not caught by the DbException handler,
     * so it reaches the caller unchanged.
     */
    @Override
    public DataRecord deletePaymentForm(ObjectId formOfPaymentId) throws ConfigException {
        try {
            DataRecord result = null;
            if (isRemoteEnabled()) {
                if (DbHelper.isOffline()) {
                    throw new ConfigException("Nie można usunąć formy płatności gdy praca w trybie offline");
                } else {
                    // The converter from IdConverterHolder turns the ObjectId into the database
                    // key before the delete.
                    result = PaymentFormRepository.delete(IdConverterHolder.getConverter(), formOfPaymentId, getLocalSource().getConnection(), true);
                }
            } else {
                result = PaymentFormRepository.delete(IdConverterHolder.getConverter(), formOfPaymentId, getMainConnection(), true);
            }
            notifyListeners(DataUtils.asCursor(result), DbChangeType.PAYMENT_FORM, false);
            return result;
        } catch (DbException dbEx) {
            throw new ConfigException(dbEx.getMessage(), dbEx);
        }
    }

    @Override
    public DataRecord getPaymentForm(ObjectId formOfPaymentId) throws ConfigException {
        try {
            return PaymentFormRepository.find(IdConverterHolder.getConverter(), formOfPaymentId, getMainConnection());
        } catch (DbException dbEx) {
            throw new ConfigException(dbEx.getMessage(), dbEx);
        }
    }

    @Override
    public DataRecord getPaymentFormByName(String paymentName) throws ConfigException {
        try {
            return PaymentFormRepository.findByName(IdConverterHolder.getConverter(), paymentName, getMainConnection());
        } catch (DbException dbEx) {
            throw new ConfigException(dbEx.getMessage(), dbEx);
        }
    }

    /**
     * Lists payment forms from the main connection using the shared id converter, with the flag
     * set to true.
     */
    public ResultCursor getPaymentForms() throws ConfigException {
        try {
            return PaymentFormRepository.list(IdConverterHolder.getConverter(), getMainConnection(), true);
        } catch (DbException dbEx) {
            throw new ConfigException(dbEx.getMessage(), dbEx);
        }
    }

    /**
     * Each branch either assigns result or throws, so listeners are never notified with a record
     * from a failed save.
     */
    @Override
    public DataRecord savePaymentForm(DataRecord record) throws ConfigException {
        DataRecord result = null;

        if (isRemoteEnabled()) {
            if (DbHelper.isOffline()) {
                throw new ConfigException("Nie można zapisać formy płatności gdy praca w trybie offline");
            } else {
                try {
                    result = PaymentFormRepository.save(IdConverterHolder.getConverter(), record, getLocalSource().getConnection(), getModifiedBy(), getWriteMode(), false, true);
                } catch (DbException dbEx) {
                    throw new ConfigException(dbEx.getMessage(), dbEx);
                }
            }
        } else {
            try {
                result = PaymentFormRepository.save(IdConverterHolder.getConverter(), record, getMainConnection(), getModifiedBy(), getWriteMode(), false, true);
            } catch (DbException dbEx) {
                throw new ConfigException(dbEx.getMessage(), dbEx);
            }
        }
        notifyListeners(DataUtils.asCursor(result), DbChangeType.PAYMENT_FORM, false);
        return result;
    }

    /**
     * Deletes a product through DocumentLoader. DbException becomes ConfigException and
     * CommitException becomes DbTransactionException, and the PRODUCT notification goes out only
     * after the delete returns.
     */
    @Override
    public DataRecord deleteProduct(ObjectId record) throws ConfigException, DbTransactionException {
        try {
            DataRecord result = null;
            if (isRemoteEnabled()) {
                if (DbHelper.isOffline()) {
                    throw new ConfigException("Nie można usunąć produktu gdy praca w trybie offline");
                } else {
                    result = DocumentLoader.deleteProduct(record, getLocalSource().getConnection());
                }
            } else {
                result = DocumentLoader.deleteProduct(record, getMainConnection());
            }
            notifyListeners(DataUtils.asCursor(result), DbChangeType.PRODUCT, false);
            return result;
        } catch (DbException dbEx) {
            throw new ConfigException(dbEx.getMessage(), dbEx);
        } catch (CommitException dbEx2) {
            throw new DbTransactionException(dbEx2.getMessage(), dbEx2);
        }
    }

    /**
     * Deletes a group. CommitException is converted inside each branch, while DbException is
     * caught by the outer handler. Listeners then receive the returned record as a PRODUCT_GROUP
     * change.
     */
    @Override
    public DataRecord deleteProductGroup(ObjectId productGrpRecord) throws ConfigException, DbTransactionException {
        try {
            DataRecord rc = null;
            if (isRemoteEnabled()) {
                if (DbHelper.isOffline()) {
                    throw new ConfigException("Nie można usunąć grupy produktu gdy praca w trybie offline");
                } else {
                    try {
                        rc = ProductGroupRepository.delete(productGrpRecord, getLocalSource().getConnection(), true);
                    } catch (CommitException dbEx2) {
                        throw new DbTransactionException(dbEx2.getMessage(), dbEx2);
                    }
                }
            } else {
                try {
                    rc = ProductGroupRepository.delete(productGrpRecord, getMainConnection(), true);
                } catch (CommitException dbEx2) {
                    throw new DbTransactionException(dbEx2.getMessage(), dbEx2);
                }
            }
            notifyListeners(DataUtils.asCursor(rc), DbChangeType.PRODUCT_GROUP, false);
            return rc;
        } catch (DbException dbEx) {
            throw new ConfigException(dbEx.getMessage(), dbEx);
        }
    }

    @Override
    public DataRecord getProductGroup(ObjectId productGrpRecord) throws ConfigException {
        try {
            // Looks a single group up through the shared id converter on the main connection.
            return ProductGroupRepository.find(IdConverterHolder.getConverter(), productGrpRecord, getMainConnection(), true);
        } catch (DbException dbEx) {
            throw new ConfigException(dbEx.getMessage(), dbEx);
        }
    }

    @Override
    public ResultCursor getProductGroups() throws ConfigException {
        try {
            return ProductGroupRepository.list(IdConverterHolder.getConverter(), getMainConnection(), true);
        } catch (DbException dbEx) {
            throw new ConfigException(dbEx.getMessage(), dbEx);
        }
    }

    /**
     * Reads through listAll rather than list. Both wrap DbException into ConfigException.
     */
    @Override
    public ResultCursor getAllProductGroups() throws ConfigException {
        try {
            return ProductGroupRepository.listAll(IdConverterHolder.getConverter(), getMainConnection());
        } catch (DbException dbEx) {
            throw new ConfigException(dbEx.getMessage(), dbEx);
        }
    }

    /**
     * Returns groups changed since the offset, with the flag passed as false where
     * getProductGroups passes true.
     */
    ResultCursor getProductGroupsSince(DateSource offset) throws ConfigException {
        try {
            return ProductGroupRepository.listSince(IdConverterHolder.getConverter(), getMainConnection(), false, offset);
        } catch (DbException dbEx) {
            throw new ConfigException(dbEx.getMessage(), dbEx);
        }
    }

    /**
     * Writes through the local source in remote mode and the main connection otherwise. Commit
     * failures are rethrown as DbTransactionException, and PRODUCT_GROUP listeners are notified
     * only on success.
     */
    @Override
    public DataRecord saveProductGroup(DataRecord record) throws ConfigException, DbTransactionException {
        DataRecord result = null;
        if (isRemoteEnabled()) {
            if (DbHelper.isOffline()) {
                throw new ConfigException("Nie można zapisać grupy produktu gdy praca w trybie offline");
            } else {
                try {
                    result = ProductGroupRepository.save(record, getLocalSource().getConnection(), true, getWriteMode(), true);
                } catch (DbException dbEx) {
                    throw new ConfigException(dbEx.getMessage(), dbEx);
                } catch (CommitException dbEx2) {
                    throw new DbTransactionException(dbEx2.getMessage(), dbEx2);
                }
            }
        } else {
            try {
                result = ProductGroupRepository.save(record, getMainConnection(), true, getWriteMode(), true);
            } catch (DbException dbEx) {
                throw new ConfigException(dbEx.getMessage(), dbEx);
            } catch (CommitException dbEx2) {
                throw new DbTransactionException(dbEx2.getMessage(), dbEx2);
            }
        }
        notifyListeners(DataUtils.asCursor(result), DbChangeType.PRODUCT_GROUP, false);
        return result;
    }

    /**
     * Makes the set of groups flagged for label printing equal the chosen set. It loads the groups
     * flagged now, adds any chosen group not yet loaded, clears the flag on unchosen groups and
     * sets it on chosen ones. Every change is saved in one transaction. Example: flagged {3,5} and
     * chosen {5,7}: group 3 is set to 0, group 5 is skipped if it already reads 1, group 7 is set
     * to 1, and the result is {5,7}. The returned record is null.
     */
    @Override
    public DataRecord setPrintLabelGroups(Set<ObjectId> wybrane) throws ConfigException {
        DataRecord rc = null;
        DbConnection conn = null;

        try {
            Set<Integer> idWybrane = new HashSet<Integer>();
            IdConverter converter = IdSequenceFactory.getInstance();
            for (ObjectId wybranyobjId : wybrane) {
                // The cast requires the converter to return an Integer database id for every
                // chosen ObjectId.
                idWybrane.add((Integer) converter.toDbId(wybranyobjId));
            }

            conn = getMainConnection();

            HashMap<Integer, ProductGroup> idGrupy = ProductGroup.findPrintLabelGroups(conn);
            for (Integer id : idWybrane) { // uzupenie mapy o te ktore jeszcze nie zostaly dodane
                // Groups already in the flagged map are not read again, so each id maps to a
                // single ProductGroup instance.
                if (idGrupy.containsKey(id)) continue;
                idGrupy.put(id, ProductGroup.findByGroupId(conn, id.intValue(), false));
            }

            List<ProductGroup> doWydruku = new ArrayList<ProductGroup>();
            for (Map.Entry<Integer, ProductGroup> next : idGrupy.entrySet()) {
                // Groups that are in the map but were not chosen get flag 0 and are queued for
                // saving.
                if (!idWybrane.contains(next.getKey())) {
                    ProductGroup pg = next.getValue();
                    pg.setPrintLabel(0);
                    doWydruku.add(pg);
                }
            }

            for (Integer id : idWybrane) {
                ProductGroup pg = idGrupy.get(id);
                // A group whose flag is already 1 needs no write. A null flag counts as unset and
                // is written as 1.
                if (pg.getPrintLabel() != null && pg.getPrintLabel().intValue() == 1) continue;
                pg.setPrintLabel(1);
                doWydruku.add(pg);
            }

            try {
                // All flag changes commit together. Listeners are told of each group only after
                // the commit, by reading its stored record again.
                conn.beginTransaction();
                for (ProductGroup pg : doWydruku) {
                    pg.save(true, false, conn, false);
                }
                conn.commit();
                for (ProductGroup pg : doWydruku) {
                    notifyListeners(DataUtils.asCursor(ProductGroupRepository.find(converter,
                            converter.toObjectId(pg.getGroupId().intValue()), conn, false)), DbChangeType.PRODUCT_GROUP, false);
                }

            } catch (Exception dbEx2) {
                // Any failure in the save or notify block rolls back and is wrapped. The outer
                // handler then wraps it once more.
                conn.rollback();
                throw new ConfigException(dbEx2.getMessage(), dbEx2);
            }

        } catch (Exception dbEx) {
            throw new ConfigException(dbEx.getMessage(), dbEx);
        } finally {
            if (conn != null) conn.close();
        }

        return rc;
    }

    /**
     * Lists sales records through the shared id converter on the main connection.
     */
    public ResultCursor getSalesRecords() throws ConfigException {
        try {
            return SalesRepository.list(IdConverterHolder.getConverter(), getMainConnection());
        } catch (DbException dbEx) {
            throw new ConfigException(dbEx.getMessage(), dbEx);
        }
    }

    /**
     * Forwards to StockUpdater with the filter passed before the below-minimum flag, the reverse
     * of this method's parameter order.
     */
    public ResultCursor getStockLevels(DateSource od, boolean ponizejMinimum, StockFilter stockFilter) throws ConfigException {
        return StockUpdater.listStock(getMainConnection(), od, stockFilter, ponizejMinimum, true);
    }

    /**
     * Returns sales records changed since the offset, with the flag passed as false.
     */
    ResultCursor getSalesRecordsSince(DateSource offset) throws ConfigException {
        try {
            return SalesRepository.listSince(IdConverterHolder.getConverter(), getMainConnection(), false, offset);
        } catch (DbException dbEx) {
            throw new ConfigException(dbEx.getMessage(), dbEx);
        }
    }

    /**
     * In the cash-desk role the shared DataSource is created once and reloaded from the main
     * connection on each later call, so the lookup sees current data. In other roles config2 gets
     * null in its place.
     */
    @Override
    public DataRecord getProduct(ObjectId id) throws ConfigException, ReservationException {
        if (isCashDeskRole()) {
            if (connection == null) {
                connection = DataSource.create(getMainConnection(), getDbSettings(), true);
            } else {
                DataSource.reload(getMainConnection(), connection, getDbSettings(), true);
            }
        }
        return config2.getProduct(id, isCashDeskRole() ? connection : null, autoCommit, isStockChangeEnabled());
    }

    @Override
    public ResultCursor getProducts(List<ObjectId> ids) throws ConfigException {
        // Looks up the products for the given ids in one call, with the flag set to true.
        return DocumentLoader.findProducts(IdConverterHolder.getConverter(), ids, getMainConnection(), true);
    }

    /**
     * Reconfigures the data updater from config before loading. If that fails, the cause's stack
     * trace is printed and a new ConfigException is thrown that asks the user to turn off
     * warehouse handling. Any later failure is wrapped with its own message.
     */
    public ResultCursor getAllProducts() throws ConfigException {
        try {
            configureDataUpdater(config);
        } catch (ConfigException ex) {
            ex.printStackTrace();
            throw new ConfigException("Wystąpił problem z wczytywaniem informacji o magazynie z bazy. " +
                    "Spróbuj wyłączyć obsługę magazynów.");
        }
        try {
            if (isCashDeskRole()) {
                if (connection == null) {
                    connection = DataSource.create(getMainConnection(), getDbSettings(), true);
                } else {
                    DataSource.reload(getMainConnection(), connection, getDbSettings(), true);
                }
            }
            // Loads all products with the current document, the cash-desk DataSource or null, the
            // auto-commit flag, the stock-change setting and the lot store count setting.
            return DocumentLoader.loadProducts(IdConverterHolder.getConverter(), getMainConnection(), currentDocument, true, isCashDeskRole() ? connection : null, autoCommit, isStockChangeEnabled(), hasLotStoreCount());
        } catch (Exception dbEx) {
            throw new ConfigException(dbEx.getMessage(), dbEx);
        }
    }

    /**
     * Follows the same steps as getAllProducts but limits the load to changes since the offset and
     * also passes config2. Exceptions after the configure step are not wrapped here.
     */
    ResultCursor getProductsSince(DateSource offset) throws ConfigException {
        try {
            configureDataUpdater(config);
        } catch (ConfigException ex) {
            ex.printStackTrace();
            throw new ConfigException("Wystąpił problem z wczytywaniem informacji o magazynie z bazy. " +
                    "Spróbuj wyłączyć obsługę magazynów.");
        }
        if (isCashDeskRole()) {
            if (connection == null) {
                connection = DataSource.create(getMainConnection(), getDbSettings(), true);
            } else {
                DataSource.reload(getMainConnection(), connection, getDbSettings(), true);
            }
        }
        return DocumentLoader.loadProductsSince(IdConverterHolder.getConverter(), getMainConnection(), false, offset, currentDocument, true, isCashDeskRole() ? connection : null, autoCommit, config2, isStockChangeEnabled(), true, hasLotStoreCount());
    }

    /**
     * CommitException is caught before DbException, so a commit failure is always reported as
     * DbTransactionException. Listeners receive the saved record under PRODUCT only after success.
     */
    @Override
    public DataRecord saveProduct(DataRecord record) throws ConfigException, DbTransactionException, StockException {
        DataRecord newRecord = null;
        if (isRemoteEnabled()) {
            if (DbHelper.isOffline()) {
                throw new ConfigException("Nie można zapisać produktu gdy praca w trybie offline");
            } else {
                try {
                    newRecord = DocumentLoader.saveProduct(record, getLocalSource().getConnection(), getModifiedBy(), getWriteMode(), false, IdConverterHolder.getConverter(), true);
                } catch (CommitException dbEx2) {
                    throw new DbTransactionException(dbEx2.getMessage(), dbEx2);
                } catch (DbException dbEx) {
                    throw new ConfigException(dbEx.getMessage(), dbEx);
                }
            }
        } else {
            try {
                newRecord = DocumentLoader.saveProduct(record, getMainConnection(), getModifiedBy(), getWriteMode(), false, IdConverterHolder.getConverter(), true);
            } catch (CommitException dbEx2) {
                throw new DbTransactionException(dbEx2.getMessage(), dbEx2);
            } catch (DbException dbEx) {
                throw new ConfigException(dbEx.getMessage(), dbEx);
            }
        }
        notifyListeners(DataUtils.asCursor(newRecord), DbChangeType.PRODUCT, false);
        return newRecord;
    }

    /**
     * Stores print-label marks as product descriptions of type 17 and brings them in line with the
     * chosen products. Marks already present for a chosen product are kept, marks for products not
     * chosen are deleted, and chosen products without a mark get a new one. Example: marks {10,11}
     * and chosen {11,12}: 11 is kept, 10 is deleted and 12 is created.
     */
    @Override
    public void setPrintLabelProducts(HashSet<ObjectId> productRecords) throws ConfigException {
        DbConnection conn = null;
        try {
            HashSet<Integer> plist = new HashSet<Integer>();
            for (ObjectId objId : productRecords) {
                // The cast requires each converted id to be an Integer.
                plist.add((Integer) IdSequenceFactory.getInstance().toDbId(objId));
            }

            conn = getMainConnection();
            //uzupelnenie descrycpcji uzupelnieniem i usunieciem informacji o wydruku etykiety dla wybranych produktow
            HashMap<Integer, ProductDescription> pDescrList = ProductDescription.findByType(conn, 17, false);
            conn.beginTransaction();

            HashSet<Integer> toDelete = new HashSet<Integer>();
            for (Map.Entry<Integer, ProductDescription> entry : pDescrList.entrySet()) {
                if (plist.contains(entry.getKey())) {
                    // Removing from plist while iterating pDescrList is allowed because the loop
                    // walks pDescrList, not plist. Whatever is left in plist afterwards still
                    // needs a mark.
                    plist.remove(entry.getKey());
                    continue;
                }
                toDelete.add(entry.getKey());
            }

            for (Integer newProductForPrint : plist) {
                ProductDescription newProduct = new ProductDescription();
                newProduct.setProductId(newProductForPrint);
                newProduct.setType(17);
                newProduct.setValue(0);
                newProduct.setText("");
                newProduct.save(false, conn, false);
                // Each added or removed mark also flags its product as modified.
                ProductRepository.markModified(conn, newProductForPrint.intValue(), false);
            }

            for (Integer productForDelete : toDelete) {
                // Deletes the mark by product id, type 17 and value 0, the same type and value
                // that new marks are created with.
                ProductDescription.deleteByKey(conn, productForDelete.intValue(), 17, 0, false);
                ProductRepository.markModified(conn, productForDelete.intValue(), false);
            }

            conn.commit();
        } catch (Exception dbEx) {
            throw new ConfigException(dbEx.getMessage(), dbEx);
        } finally {
            if (conn != null) conn.close();
        }
    }

    /**
     * Converts the product id of every type 17 description into an ObjectId. Duplicate product ids
     * collapse into a single set entry.
     */
    @Override
    public HashSet<ObjectId> getPrintLabelProducts() throws ConfigException {
        DbConnection conn = null;
        try {
            conn = getMainConnection();

            HashSet<ObjectId> toPrint = new HashSet<ObjectId>();
            for (ProductDescription productDescription : ProductDescription.findByType(conn, 17, false).values()) {
                toPrint.add(IdSequenceFactory.getInstance().toObjectId(productDescription.getProductId().intValue()));
            }
            return toPrint;
        } catch (Exception dbEx) {
            throw new ConfigException(dbEx.getMessage(), dbEx);
        } finally {
            if (conn != null) conn.close();
        }
    }

    /**
     * Returns the keys of the currently flagged groups as ObjectIds. The connection is closed in
     * every case.
     */
    @Override
    public HashSet<ObjectId> getPrintLabelGroups() throws ConfigException {
        DbConnection conn = null;
        try {
            conn = getMainConnection();

            HashSet<ObjectId> toPrint = new HashSet<ObjectId>();
            for (Integer groupId : ProductGroup.findPrintLabelGroups(conn).keySet()) {
                toPrint.add(IdSequenceFactory.getInstance().toObjectId(groupId.intValue()));
            }

            return toPrint;
        } catch (Exception dbEx) {
            throw new ConfigException(dbEx.getMessage(), dbEx);
        } finally {
            if (conn != null) conn.close();
        }
    }


    /**
     * Delegates to config2, so the result and any ConfigException come from the stock service.
     */
    @Override
    public boolean updateStock(ObjectId productId, Quantity newQty, boolean avgCostIsRecorded) throws ConfigException {
        return config2.updateQuantity(productId, newQty, avgCostIsRecorded);
    }

    @Override
    public Quantity getStock(ObjectId productId) throws ConfigException {
        return config2.getQuantity(productId);
    }

    /**
     * Differs from getAllPosList only in the argument after the connection: true here, false
     * there.
     */
    @Override
    public ResultCursor getPosList() throws ConfigException {
        try {
            return PosRepository.listPos(getMainConnection(), true, isEnabled(), true);
        } catch (DbException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public ResultCursor getAllPosList() throws ConfigException {
        try {
            return PosRepository.listPos(getMainConnection(), false, isEnabled(), true);
        } catch (DbException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    /**
     * The ConfigException carries only the DbException's message, not the exception itself as its
     * cause.
     */
    @Override
    public ObjectId[] findProductIds(String xmlString, boolean onlyUniqueItems) throws ConfigException {
        try {
            return DocumentLoader.findProductIds(xmlString, getMainConnection(), getDbSettings(), onlyUniqueItems, true);
        } catch (DbException ex) {
            throw new ConfigException(ex.getMessage());
        }
    }

    /**
     * Any failure is rethrown as a plain Exception with only the message kept. The finally block
     * still closes the connection.
     */
    @Override
	public ArrayList<ConfigRecord> getConfigRecords(int id) throws Exception {
		DbConnection conn = null;
		try{
			conn = getMainConnection();
			return ConfigRecord.listFor(conn, id, false);
		}catch(Exception ex){
			throw new Exception(ex.getMessage());
		}finally{
			if(conn!=null) conn.close();
		}
	}

}
