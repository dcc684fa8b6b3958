/*
 * Implements DbController for a point-of-sale database: each method gets a connection from
 * getMainConnection, hands the work to DAO, reader or query helper classes, and rethrows failures
 * as ConfigException, ReceiptException or Exception. Methods that hold their own connection
 * variable close it in a finally block. Some state is shared between calls: the connection field
 * is built or refreshed by getDocumentsById and passed on with currentDocument and autoCommit, and
 * defaultPosId fills in a missing POS in findPayIns. Some lookups are not fixed queries but
 * settings entries read from named sections, such as voivodeships, correction reasons and
 * per-assortment exchange rates. getVatSummaries sums per-rate totals through addToVatMap.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import pl.com.galnolix.pcpos7.application.main.AppContext;
import pl.com.galnolix.pcpos7.application.main.UserRole;
import pl.com.galnolix.pos72db.Country;
import pl.com.galnolix.pos72db.DeviceDao;
import pl.com.galnolix.pos72db.DocNumberFormats;
import pl.com.galnolix.pos72db.DocumentDao;
import pl.com.galnolix.pos72db.DocumentKind;
import pl.com.galnolix.pos72db.DocumentReader;
import pl.com.galnolix.pos72db.DocumentSearch;
import pl.com.galnolix.pos72db.PaymentDao;
import pl.com.galnolix.pos72db.ProductDao;
import pl.com.galnolix.pos72db.ProductDescription;
import pl.com.galnolix.pos72db.ProductLookup;
import pl.com.galnolix.pos72db.SettingsDao;
import pl.com.galnolix.pos72db.StockMovement;
import pl.com.galnolix.pos72db.VatRateDao;
import unnamed.DocumentQueries;
import unnamed.ReceiptException;
import unnamed.ReceiptRecords;
import unnamed.DataEntry;
import unnamed.DataEntryFactory;
import unnamed.ConfigException;
import unnamed.DbController;
import unnamed.ReceiptKind;
import unnamed.DbListener;
import unnamed.EventSink;
import unnamed.DocumentCallback;
import unnamed.ProductInfo;
import unnamed.DeviceInfo;
import unnamed.Promotion;
import unnamed.QueryException;
import unnamed.DbConnection;
import unnamed.NamedQueryHelper;
import unnamed.TextUtils;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.ResultCursor;
import unnamed.DataAccessException;
import unnamed.ObjectId;
import unnamed.RowMapper;
import unnamed.DataRecord;
import unnamed.FieldType;
import unnamed.RecordList;
import unnamed.IdSequenceFactory;
import unnamed.CalendarDate;
import unnamed.DateUtils;
import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.SaleFilter;
import unnamed.SaleMode;

class PosPremiumDbController implements DbController {

    ConcurrentHashMap<String, ObjectId> objectIdCache = null;
    ConcurrentHashMap<String, String> valueCache = null;
    /**
     * Created on the first getDocumentsById call made in the cash desk role and refreshed on later
     * ones. It is handed to DocumentLoader only when isStockSyncRequired is true, so it can still
     * be null when used.
     */
    DataSourceFactory connection;
    private boolean initialized = false;
    /**
     * Used by findPayIns as the POS filter when the caller passes no posId and the user is not a
     * PosAdmin.
     */
    private ObjectId defaultPosId;
    /**
     * Passed unchanged into DocumentLoader.load together with autoCommit.
     */
    private ObjectId currentDocument = null;
    private ArrayList<DbListener> listeners = new ArrayList<>();
    private boolean autoCommit = true;
    private String lastMessage = "";
    private SyncTask syncTask = null;
    private Thread syncThread = null;
    private DataRecord currentRecord;
    private EventSink eventSink;
    private DocumentCallback documentCallback;
    private String databaseName = "Database";
    private String applicationName = "Application";
    private boolean disposed = false;

    @Override
    public ArrayList<DataEntry> getVatSummaries(CalendarDate day) throws ConfigException {
        DbConnection conn = this.getMainConnection();
        ResultCursor paymentsRecords = null, vatRecords = null;
        final ArrayList<DataEntry> result = new ArrayList<>();
        try {
            HashMap<String, VatSummary> vatMap = new HashMap<>();
            // The configured rates are read first so that every rate has a bucket before any day
            // record is added.
            paymentsRecords = VatRateDao.readAll(conn, this.getDbSettings(), false, false);
            while (paymentsRecords.hasNext()) {
                final DataRecord r = paymentsRecords.current();
                Amount vatRate = AmountFactory.parse(r.getValue("Value"));
                // Rates that need rounding are rescaled the same way here and at the second
                // cursor, so that the same rate from either source gives the same string key in
                // vatMap.
                if (vatRate.needsRounding()) {
                    vatRate = vatRate.setScale(AmountFactory.DEFAULT_SCALE, 2);
                }
                addToVatMap(vatMap, vatRate, AmountFactory.ZERO, AmountFactory.ZERO);
            }
            // Records are limited to the current POS and the given day. A rate found here but not
            // in the rate table gets a new bucket in addToVatMap.
            vatRecords = DocumentQueries.readVatRecords(conn, this.getCurrentPos(), day, false);
            DataMap values;
            DataRecord item;
            while (vatRecords.hasNext()) {
                item = vatRecords.current();
                Amount vatRate = AmountFactory.parse(item.getValue("vatrate"));
                if (vatRate.needsRounding()) {
                    vatRate = vatRate.setScale(AmountFactory.DEFAULT_SCALE, 2);
                }
                addToVatMap(vatMap, vatRate, AmountFactory.parse(item.getValue("brutto")), AmountFactory.parse(item.getValue("vat")));
            }

            // Entries come out in HashMap iteration order, not sorted by rate.
            for (final Map.Entry<String, VatSummary> summary : vatMap.entrySet()) {
                values = new DataMap();
                values.put("brutto", summary.getValue().getBrutto().toDbValue());
                values.put("Vat", summary.getValue().getVat().toDbValue());
                // The map key is the rate's string form, so it is parsed back into an Amount for
                // the database value.
                values.put("vatRateValue", AmountFactory.parse(summary.getKey()).toDbValue());
                result.add(DataEntryFactory.create(values));
            }
        } catch (Throwable ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } finally {
            // Cursors are closed before the connection they were read through, and each only if it
            // was opened.
            if (vatRecords != null) {
                vatRecords.close();
            }
            if (paymentsRecords != null) {
                paymentsRecords.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return result;
    }

    /**
     * Buckets totals by vatRate.toString(). The first call for a rate creates a VatSummary holding
     * the given amounts, and later calls for the same string pass the amounts to that summary's
     * add. Two Amounts only share a bucket when their string forms match, which is why callers
     * rescale rates beforehand.
     */
    private void addToVatMap(final HashMap<String, VatSummary> vatMap, Amount vatRate, Amount brutto, Amount vat) {
        if (vatMap.containsKey(vatRate.toString())) {
            vatMap.get(vatRate.toString()).add(brutto, vat);
        } else {
            vatMap.put(vatRate.toString(), new VatSummary(this, brutto, vat));
        }
    }

    @Override
    public ArrayList<DataRecord> findReceipts(String searchText) throws ConfigException {
        DbConnection conn = this.getMainConnection();
        try {
            return DocumentSearch.search(conn, searchText, false);
        } catch (Throwable ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }

    }

    @Override
    public Amount convertAmount(Amount amount, ObjectId currencyId) throws ConfigException, QueryException {
        // Converts the amount into the given currency through DocumentDao, using a connection from
        // getMainConnection.
        return DocumentDao.convert(amount, currencyId, this.getMainConnection(), true);
    }

    @Override
    public DataRecord getDocument(final ObjectId docId) throws ConfigException {
        try {
            return DocumentReader.read(docId, this.getDbSettings(), this.getMainConnection(), true);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public void refreshStock() throws ConfigException {
        DbConnection conn = this.getMainConnection();
        try {
            StockUpdater.update(this.getDbSettings(), new StockRequest(this.getLogger()), conn, false);
        } catch (Throwable ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    @Override
    public void saveReceiptItems(final RecordList itemsList) throws ConfigException {
        DbConnection conn = this.getMainConnection();
        try {
            // The connection is already open at this point, so returning early for a null list
            // still closes it in finally.
            if (itemsList == null) {
                return;
            }
            for (int i = 0; i < itemsList.size(); i++) {
                final DataRecord item = (DataRecord) itemsList.get(i);
                int posId = item.getInt("posId");
                int receiptId = item.getInt("receiptId");
                int receiptItemId = item.getInt("receiptItemId");
                String externalId = item.getString("ExternalId");
                Amount quantity = AmountFactory.parse(item.getValue("Quantity"));
                int type = item.getInt("Type");
                CalendarDate date = null;
                Amount srpPrice = null;
                // Date is optional. Without it the movement is saved with a null date.
                if (item.hasField("Date")) {
                    date = DateUtils.parse(item.getDate("Date"));
                }
                if (item.hasField("CenaMagPrt")) {
                    srpPrice = AmountFactory.parse(item.getValue("CenaMagPrt"));
                }
                final ProductLookup lookup = ProductLookup.find(conn, externalId, false);
                // A null lookup means no product matches the external id, and the item is dropped.
                if (lookup != null) {
                    StockMovement movement = new StockMovement();
                    movement.setProductId(lookup.getId());
                    movement.setDate(date);
                    movement.setQuantity(quantity);
                    movement.setType(type);
                    movement.setPosId(posId);
                    movement.setReceiptId(Integer.valueOf(receiptId));
                    movement.setReceiptItemId(Integer.valueOf(receiptItemId));
                    movement.save(true, conn, false);
                }
            }
        } catch (Exception ex) {
            // The stack trace is printed before wrapping, so the failure is visible even if the
            // caller swallows the ConfigException.
            ex.printStackTrace();
            throw new ConfigException(ex.getLocalizedMessage(), ex);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    @Override
    public HashMap<Integer, DataRecord> getDocumentsById(ObjectId[] orders) throws ConfigException {
        if (this.isCashDeskRole()) {
            if (connection == null) {
                connection = DataSourceFactory.create(this.getMainConnection(), this.getDbSettings(), true);
            } else {
                DataSourceFactory.refresh(this.getMainConnection(), connection, this.getDbSettings(), true);
            }
        }
        try {
            return DocumentLoader.load(orders, currentDocument, this.getDbSettings(), this.getMainConnection(), this.isStockSyncRequired() ? connection : null, autoCommit, this.isStockChangeEnabled(), true);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public ObjectId getFiscalDocument(ObjectId orderId) throws ConfigException {
        try {
            // When the application settings report disabled, null is returned without touching the
            // database.
            if (!AppContext.getApplication().getSettings().isEnabled()) {
                return null;
            }
            return DocumentReader.readFiscal(this.getMainConnection(), orderId, this.getDbSettings(), true);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public ResultCursor findPayIns(CalendarDate date1, CalendarDate date2, String receiptNumber, String payInNumber, ObjectId posId) throws ConfigException {
        try {
            if (posId == null && AppContext.getCurrentUserRole() != UserRole.PosAdmin) {
                posId = defaultPosId;
            }
            if (this.isRemoteEnabled()) {
                return PaymentDao.find(this.getLocalSource().get(), DocumentKind.PAY_IN, date1, date2, receiptNumber, payInNumber, posId, null);
            }
            return PaymentDao.find(this.getMainConnection(), DocumentKind.PAY_IN, date1, date2, receiptNumber, payInNumber, posId, null);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord getPayment(ObjectId payId) throws ConfigException {
        try {
            // Any Throwable from reading the payment, including a failure to obtain the
            // connection, becomes a ConfigException.
            return PaymentDao.readPayment(payId, this.getMainConnection(), true);
        } catch (Throwable ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    /**
     * Loads promotions matching the code value and status through PromotionLoader, then closes the
     * connection.
     */
    public ArrayList<Promotion> findByCode(String value, final Integer status) throws ConfigException {

        DbConnection conn = null;
        try {
            conn = this.getMainConnection();
            return PromotionLoader.load(conn, value, status);
        } catch (Exception ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    @Override
    public DataRecord getPaymentOfType(ObjectId documentId, final ReceiptKind payType) throws ConfigException {
        DbConnection conn = null;
        try {
            conn = this.getMainConnection();
            if (payType == ReceiptKind.PAY_IN) {
                return PaymentDao.readById(documentId, conn, false);
            }
            return PaymentDao.readById(documentId, conn, false);
        } catch (Exception ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    @Override
    public ResultCursor getSalesBetween(CalendarDate date1, CalendarDate date2, ObjectId posId) throws ConfigException {
        try {
            return DocumentQueries.readSalesBetween(this.getMainConnection(), date1, date2);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord getReport(ObjectId documentId) throws ConfigException {
        try {
            return DocumentQueries.readDocument(documentId, this.getMainConnection(), true);
        } catch (QueryException ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public String[] getVoivodeships() throws ConfigException {
        DbConnection conn = null;
        String[] wojewodztwa = {};
        try {
            conn = this.getMainConnection();
            String tmp = SettingsDao.readValue(conn, "Dane_wojewodztwa", "Wojewodztwa", false);
            if (tmp != null) {
                wojewodztwa = TextUtils.split(tmp, "[;]");
            }
        } catch (Exception ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
        return wojewodztwa;
    }

    @Override
    public String[] getCorrectionReasons() throws ConfigException {
        DbConnection conn = null;
        String[] reasons = {};
        try {
            conn = this.getMainConnection();
            String tmp = SettingsDao.readValue(conn, "Dane_PowodyKorekty", "PowodyKorekty", false);
            if (tmp != null) {
                reasons = TextUtils.split(tmp, "[;]");
            }
        } catch (Exception ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
        return reasons;
    }

    @Override
    public RecordList getCountries() throws ConfigException {
        DbConnection conn = null;
        DataList countries = new DataList(FieldType.STRUCT);

        try {
            conn = this.getMainConnection();
            ArrayList<Country> countriesList = Country.listAll(conn, true, false);
            for (int i = 0; i < countriesList.size(); i++) {
                Country country = countriesList.get(i);
                DataMap map = new DataMap();
                map.put("CountryId", this.getDbSettings().getId(country.getCountryId()));
                map.put("Name", country.getName());
                map.put("Code", country.getCode());
                countries.add(map);
            }
        } catch (Exception ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
        return countries;
    }

    @Override
    public CalendarDate getDocumentDate(ObjectId docId) throws Exception {
        try {
            return DocNumberFormats.readDate(docId, this.getMainConnection(), true);
        } catch (Throwable e) {
            throw new Exception(e.getMessage(), e);
        }

    }

    @Override
    public void setDocumentStatus(ObjectId docId, int statusValue) throws ConfigException {
        DbConnection conn = null;
        try {
            conn = this.getMainConnection();
            ReceiptRecords.updateStatus(conn, docId, statusValue, this.getDbSettings());
            if (AppContext.getAppLogger() != null) {
                AppContext.getAppLogger().log(Level.INFO, "Zmiana statusu dokumentu -> id = " + docId.toString() + ", status = " + statusValue);
            }
        } catch (Exception ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    @Override
    public HashMap<String, String> getProductsByVatRate(final int correctionKind) throws ConfigException {
        DbConnection conn = null;
        HashMap<String, String> map = new HashMap<>();
        try {
            int search_value = 15;
            if (correctionKind == 1) {
                search_value = 16;
            }

            conn = this.getMainConnection();
            // Only the int description type is concatenated into the SQL, and no parameters are
            // bound.
            ResultCursor cursor = NamedQueryHelper.query(conn, "select P.ProductId, VR.Value from Product P join VatRate VR on (P.VatRateId=VR.VatRateId) join ProductDescription PD on (P.ProductId=PD.ProductId and PD.DescType=" + Integer.toString(search_value) + ")", NamedQueryHelper.params(), (RowMapper) null, false);
            while (cursor.hasNext()) {
                final DataRecord product = cursor.current();
                Amount vatRate = AmountFactory.parse(product.getValue("Value"));
                String key = "";
                // the zero rate is stored under the key "-1"
                if (vatRate.compareTo(AmountFactory.ZERO_RATE.toAmount()) == 0) {
                    key = "-1";
                } else {
                    key = vatRate.round(-2).format("0.0000");
                }

                map.put(key, product.getInt("ProductId").toString());
            }
            cursor.close();
        } catch (Exception ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
        return map;
    }

    @Override
    public void saveProductVatMapping(final int correctionKind, HashMap<String, String> productMap) throws ConfigException {
        DbConnection conn = null;
        try {
            // Same selection as getProductsByVatRate: kind 1 means type 16, anything else 15.
            int search_value = 15;
            if (correctionKind == 1) {
                search_value = 16;
            }

            conn = this.getMainConnection();
            final HashSet<String> set = new HashSet<>();
            ResultCursor cursor = NamedQueryHelper.query(conn, "select P.ProductId from Product P join ProductDescription PD on (P.ProductId=PD.ProductId and PD.DescType=" + Integer.toString(search_value) + ")", NamedQueryHelper.params(), (RowMapper) null, false);
            while (cursor.hasNext()) {
                final DataRecord item = cursor.current();
                set.add(item.getInt("ProductId").toString());
            }
            cursor.close();
            for (String key : productMap.keySet()) {
                String value = productMap.get(key);
                // An empty value means no product for that rate. It is skipped, so an existing
                // marker for a product that no key names is deleted below.
                if (value.length() > 0) {
                    if (set.contains(value)) {
                        set.remove(value);
                    } else {
                        ProductDescription track = new ProductDescription();
                        // A non-numeric value throws NumberFormatException, which is rethrown as
                        // ConfigException.
                        track.setProductId(Integer.valueOf(Integer.parseInt(value)));
                        track.setDescription("1");
                        track.setOrdinal(0);
                        track.setDescType(search_value);
                        track.save(true, conn, false);
                    }
                }

            }

            // descriptions left in the set are no longer mapped
            for (String id : set) {
                ProductDescription.deleteByKey(conn, Integer.parseInt(id), search_value, 0, false);
            }

        } catch (Exception ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    @Override
    public void removeDocument(ObjectId docId) throws Exception {
        try {
            DocNumberFormats.remove(docId, this.getMainConnection(), true);
        } catch (Throwable e) {
            throw new Exception(e.getMessage(), e);
        }

    }

    @Override
    public boolean hasDocument(ObjectId docId) throws Exception {
        {
            try {
                return DocNumberFormats.exists(docId, this.getMainConnection(), true);
            } catch (Throwable e) {
                throw new Exception(e.getMessage(), e);
            }
        }
    }

    @Override
    public ProductInfo[] getProductsByIds(final int[] productIds) throws ConfigException {
        DbConnection conn = null;
        try {
            conn = this.getMainConnection();
            return ProductDao.getByIds(conn, productIds, false);
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    @Override
    public DeviceInfo[] getDevices() throws ConfigException {
        DbConnection conn = null;
        try {
            conn = this.getMainConnection();
            return DeviceDao.list(conn);
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    @Override
    public ResultCursor getProductSales(final int[] productIds, CalendarDate dateFrom, CalendarDate dateTo, SaleFilter filter, SaleMode mode) throws ReceiptException {
        try {
            return ReceiptRecords.querySales(this.getMainConnection(), productIds, dateFrom, dateTo, this.getDbSettings(), filter, true, mode);
        } catch (QueryException | DataAccessException ex) {
            throw new ReceiptException(ex.getMessage(), ex);
        } catch (ConfigException ex) {
            throw new ReceiptException(ex.getMessage(), ex);
        }
    }

    @Override
    public boolean isDatabaseEmpty() throws ConfigException {
        boolean tmp = false;
        DbConnection conn = null;
        try {
            boolean prodGroup = false;
            boolean prod = false;
            boolean customer = false;
            boolean receipt = false;

            conn = this.getMainConnection();
            String sql1 = NamedQueryHelper.buildSql(conn, 1, "select * from ProductGroup order by GroupId");
            String sql2 = NamedQueryHelper.buildSql(conn, 1, "select * from Product order by ProductId");
            String sql3 = NamedQueryHelper.buildSql(conn, 1, "select * from Customer order by CustomerId");
            String sql4 = NamedQueryHelper.buildSql(conn, 1, "select * from Receipt order by ReceiptId");

            DataRecord prodS = NamedQueryHelper.run(conn, sql1, NamedQueryHelper.params(), (RowMapper) null, false);
            DataRecord prodsS = NamedQueryHelper.run(conn, sql2, NamedQueryHelper.params(), (RowMapper) null, false);
            DataRecord contS = NamedQueryHelper.run(conn, sql3, NamedQueryHelper.params(), (RowMapper) null, false);
            DataRecord docS = NamedQueryHelper.run(conn, sql4, NamedQueryHelper.params(), (RowMapper) null, false);
            if (prodS == null) {
                prodGroup = true;
            }
            if (prodsS == null) {
                prod = true;
            }
            if (contS == null) {
                customer = true;
            }
            if (docS == null) {
                receipt = true;
            }
            // All four tables must be empty. A single row in any of them makes the result false.
            if (prodGroup && customer && prod && receipt) {
                tmp = true;
            }
        } catch (Throwable e) {
            throw new ConfigException(e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }

        return tmp;
    }

    @Override
    public boolean hasReceiptOfType(int docType, ObjectId posId, CalendarDate refreshDate) throws ConfigException {
        {
            DbConnection conn = null;
            try {
                conn = this.getMainConnection();
                String sql = "select 1 WHERE EXISTS  (SELECT receiptID from receipt where PosId = :posId AND Receipt.Type = :docType AND Creation < :dtLess) ";
                final ArrayList params = new ArrayList<>();
                params.add(NamedQueryHelper.param("docType", docType));
                // posId is converted to its database id through IdSequenceFactory before binding.
                params.add(NamedQueryHelper.param("posId", IdSequenceFactory.get().toDbId(posId)));
                params.add(NamedQueryHelper.param("dtLess", refreshDate));
                DataRecord tmp = NamedQueryHelper.run(conn, sql, params, (RowMapper) null, false);
                // A null record means the EXISTS found nothing, and the method falls through to
                // false.
                if (tmp != null) {
                    return true;
                }
            } catch (Throwable e) {
                throw new ConfigException(e.getMessage(), e);
            } finally {
                if (conn != null) {
                    conn.close();
                }
            }
            return false;
        }
    }

    /**
     * Creates a new document through DocumentDao, passing a null Integer as its second argument,
     * and returns its id.
     */
    public ObjectId createDocument() throws ConfigException {
        DbConnection conn = null;
        try {
            conn = this.getMainConnection();
            return DocumentDao.create(conn, (Integer) null, false);
        } catch (Throwable e) {
            throw new ConfigException(e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Returns the id of the last document as reported by DocumentDao.last, passing null as its
     * second argument.
     */
    public ObjectId getLastDocument() throws ConfigException {
        DbConnection conn = null;
        try {
            conn = this.getMainConnection();
            return DocumentDao.last(conn, null, false);
        } catch (Throwable e) {
            throw new ConfigException(e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    @Override
    public DataRecord getExchangeRates() throws ConfigException {

        DbConnection conn = null;
        DataMap container = new DataMap();
        try {
            conn = this.getMainConnection();
            String sectionName = "KursDlaAsortymentow";
            String assotykementKey = "Asortymenty";
            String isExistingKey = "KursDostepny";
            String stalValueKey = "KursEur";
            String availeble = SettingsDao.readValue(conn, sectionName, isExistingKey, false);
            // The comparison ignores case, and any value other than "0", such as "1", counts as
            // available.
            if (availeble == null || availeble.equalsIgnoreCase("0")) {
                container.put(isExistingKey, false);
                return container;
            }

            container.put(isExistingKey, true);
            DataList marketCourses = new DataList(FieldType.STRUCT);
            int i = 0;

            // numbered rate/assortment pairs are read until the first missing one
            while (true) {
                String course = String.format("%s_%d", stalValueKey, i);
                String assotment = String.format("%s_%d", assotykementKey, i);
                String courseValue = SettingsDao.readValue(conn, sectionName, course, false);
                String assotmentValue = SettingsDao.readValue(conn, sectionName, assotment, false);
                // A pair is complete only when the rate exists and the assortment text is
                // non-empty. A gap ends the loop, so pairs numbered after it are never read.
                if (courseValue != null && assotmentValue != null && !assotmentValue.isEmpty()) {
                    i++;
                } else {
                    break;
                }
                DataMap courseRecord = new DataMap();

                courseRecord.put(stalValueKey, AmountFactory.parse(courseValue).toDbValue());
                DataList ids = new DataList(FieldType.IDENTIFIER);
                // Empty pieces from trailing or doubled semicolons are skipped. A non-numeric
                // piece throws and surfaces as ConfigException.
                String[] ids1 = assotmentValue.split("[;]");
                for (int u = 0; u < ids1.length; u++) {
                    if (!ids1[u].isEmpty()) {
                        ids.add(this.getDbSettings().getId(Integer.parseInt(ids1[u])));
                    }
                }
                courseRecord.put(assotykementKey, ids);
                marketCourses.add(courseRecord);
            }

            // This list is stored even when it is empty, which happens when the _0 pair is
            // missing.
            container.put("KursyWgAsort_Eur", marketCourses);
        } catch (Throwable e) {
            throw new ConfigException(e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }

        return container;
    }
}
