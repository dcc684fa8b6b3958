/*
 * Exposes point-of-sale database operations, such as configuration values, records, receipt items,
 * shift closing data, kitchen flags and document settings, through the DbController interface.
 * Most methods pass a connection from getMainConnection() and the settings from getDbSettings() to
 * a static helper in the pos72db or shared data layer, and return its result unchanged. Data-layer
 * exceptions are wrapped into ConfigException, ReceiptException, DataExchangeException or
 * IllegalStateException, keeping the original as the cause. Some methods keep the connection in a
 * local and close it in a finally block. runImport hands work to a SaveTask thread and blocks
 * until the DbSettings object reports completion.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import pl.com.galnolix.pos72db.AttributeType;
import pl.com.galnolix.pos72db.Batch;
import pl.com.galnolix.pos72db.DocumentSettingType;
import pl.com.galnolix.pos72db.DocumentSettings;
import pl.com.galnolix.pos72db.ListQueries;
import pl.com.galnolix.pos72db.Operator;
import pl.com.galnolix.pos72db.Pos72ReceiptDescription;
import pl.com.galnolix.pos72db.PosConfigDb;
import pl.com.galnolix.pos72db.Product;
import pl.com.galnolix.pos72db.ReceiptItem;
import pl.com.galnolix.pos72db.ReceiptItemAttributes;
import pl.com.galnolix.pos72db.ReceiptItemStore;
import pl.com.galnolix.pos72db.RecordQueries;
import pl.com.galnolix.pos72db.RecordStore;
import pl.com.galnolix.pos72db.ShiftAmounts;
import pl.com.galnolix.pos72db.WriteMode;
import unnamed.ShiftDateHelper;
import unnamed.ReceiptException;
import unnamed.ReceiptRecords;
import unnamed.RemoteStockDataSource;
import unnamed.ChangeListener;
import unnamed.ConfigException;
import unnamed.DbController;
import unnamed.DbListener;
import unnamed.DataExchangeException;
import unnamed.DbRequest;
import unnamed.DbSettings;
import unnamed.DbSettingsException;
import unnamed.PaymentFormType;
import unnamed.PaymentFormTypes;
import unnamed.DbException;
import unnamed.DbConnection;
import unnamed.NamedQueryHelper;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.ResultCursor;
import unnamed.DataAccessException;
import unnamed.DataUtils;
import unnamed.ObjectId;
import unnamed.RowMapper;
import unnamed.DataRecord;
import unnamed.FieldType;
import unnamed.RecordList;
import unnamed.IdConverter;
import unnamed.IdSequenceFactory;
import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.ItemFilter;
import unnamed.ItemOptions;

class PosPremiumDbController implements DbController {
    ConcurrentHashMap<String, ObjectId> objectIdCache = null;
    ConcurrentHashMap<String, String> stringCache = null;
    ControllerContext context;
    private DbRequest config;
    private DataSource2 mainDataSource = null;
    private DataSource2 localDataSource = null;
    private ArrayList<DbListener> listeners = new ArrayList<>();
    private boolean active = false;
    private String infoText = "";
    private String detailText = "";
    private Thread workerThread = null;
    private BackgroundTask worker = null;
    private String databaseLabel = "Database";
    private String applicationLabel = "Application";

    @Override
    public void setRemoteStockDataSource(RemoteStockDataSource dataSource) {
        // Passing null fails here with a NullPointerException before configureDataUpdater runs.
        System.out.println("setRemoteStockDataSource: " + dataSource.toString());
        try {
            // config2 is used right after this call, so configureDataUpdater(config) must leave it
            // non-null by then.
            configureDataUpdater(config);
            config2.setRemoteStockDataSource(dataSource);
        } catch (ConfigException e) {
            // A ConfigException from either step is printed and not rethrown, so the caller sees
            // no failure.
            e.printStackTrace();
        }
    }

    @Override
    public ObjectId saveRecord(DataRecord record) throws ConfigException {
        try {
            return PremiumOperatorDb.writeProfile(getMainConnection(), record, getDbSettings(), getPosCodeText(), WriteMode.NORMAL, false, true, true);
        } catch (DataAccessException e) {
            // Both data-layer exception types become a ConfigException with the same message and
            // keep the original as the cause.
            throw new ConfigException(e.getMessage(), e);
        } catch (DbException e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

    @Override
    public DataRecord[] searchRecords(String tex) throws ConfigException {
        try {
            // When remote mode is on but RemoteStatus reports no connection, the search runs
            // against the local data source; otherwise it uses the main connection.
            if (isRemoteEnabled() && !RemoteStatus.isConnected()) {
                return RecordQueries.searchByText(tex, true, getDbSettings(), getLocalSource().getConnection(), true);
            }
            return RecordQueries.searchByText(tex, true, getDbSettings(), getMainConnection(), true);
        } catch (Throwable ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public HashMap<String, Amount> lookupByCodes(String[] codeList) throws ConfigException {
        try {
            // Unlike searchRecords, there is no local fallback here; the main connection is always
            // used.
            return RecordQueries.findByCodes(codeList, getDbSettings(), getMainConnection(), true);
        } catch (Throwable ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    /**
     * setRemoteStockDataSource reads this field only after configureDataUpdater(config) has run.
     */
    DataUpdaterInterface config2 = null;

    boolean isLoaded = false;
    private Exception lastError = null;

    public boolean getActive() {
        return active;
    }

    @Override
    public ChangeListener createAdapter() {
        // The listener wraps this controller and the adapter wraps the listener, so changes
        // reported through the adapter reach this instance.
        return new ControllerListenerAdapter(new ControllerListener(this));
    }

    @Override
    public ResultCursor listAllItems() throws ConfigException {
        try {
            return ListQueries.listItems(getMainConnection(), getDbSettings());
        } catch (DbException e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

    @Override
    public ResultCursor listAllDocs() throws ConfigException {
        try {
            return ListQueries.listDocuments(getMainConnection(), getDbSettings());
        } catch (DbException e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

    @Override
    public void markDocument(ObjectId id, boolean val) throws ConfigException {
        try {
            DocumentLoader.mark(id, val, getMainConnection(), getDbSettings(), true);
        } catch (DbException e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

    @Override
    public void deleteRecord(ObjectId operatorId) throws ConfigException {
        try {
            RecordStore.delete(operatorId, getMainConnection(), getDbSettings(), true);
        } catch (DbException e) {
            throw new ConfigException(e.getMessage(), e);
        } catch (DataAccessException e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

    /**
     * Builds a map describing the operator's latest active cash clearing: result flag, operator id
     * and login, close time, the cash total in the default currency and a list of nonzero
     * foreign-currency cash totals.
     */
    @Override
    public DataRecord getShiftClosing(ObjectId operatorId, boolean includeCashEntryValue) throws DataExchangeException {
        int cashRegisterId;
        int shiftId;
        DbConnection con = null;
        int min = -1;
        int max = -1;
        // Descending OperationTime puts the most recent active clearing of the operator first.
        String queryOperators = "select * from CashierClearing where OperatorId = :dOperatorId and IsActive = 1 order by OperationTime desc";
        // Each payment row of one clearing, shift and operator is joined through subqueries with
        // its currency's default flag, its payment form type and the exchange rate stored for that
        // same clearing, operator, shift and currency.
        String queryCurrencies = "select CCP.*, "
                + "(select IsDefault from Currency C where CCP.CurrencyId = C.CurrencyId)"
                + " as IsDefaultCurrency, "
                + " (select Type from PaymentForm PF where CCP.PaymentFormId = PF.PaymentFormId) as PfType, "
                + " (select CurrencyRate from CCCurrency CCC where CCC.CCId = CCP.CCId and CCC.OperatorId = CCP.OperatorId and CCC.ShiftId = CCP.ShiftId and CCC.CurrencyId = CCP.CurrencyId) as CurrencyRate "
                + "from CCPayment CCP where CCId = :dCCId and ShiftId = :dShiftId and OperatorId = :dOperatorId order by CurrencyId, PaymentFormId";
        
        try {
            // With local login enabled the data comes from the local source; either connection is
            // closed in the finally block.
            if( isLocalLoginEnabled() ) {
                DataSource2 localSource = getLocalSource();
                con = localSource.getConnection();
            }
            else {
                con = getMainConnection();
            }
            
            DataRecord result = null;
            int operatorExtId = -1;
            // With no operator given, the cashier is taken from the active type 0 clearing with
            // the highest CCId; if none is found or its cashierId is null, -1 is kept.
            if (operatorId == null) {
                operatorExtId = -1;
                String query = " SELECT cashierId FROM CashierClearing "
                        + " WHERE CCId=(select max(ccid) FROM CashierClearing WHERE "
                        + " type = 0 AND IsActive = 1) ";

                DataRecord dr = NamedQueryHelper.queryRecord(con, query, NamedQueryHelper.newParams(), (RowMapper) null, false);
                if (dr != null && dr.getNumber("cashierid") != null) {
                    operatorExtId = AmountFactory.of(dr.getNumber("cashierid")).intValue();
                }
            } else {
                // A given ObjectId is turned into the external integer id that the queries use.
                operatorExtId = getDbSettings().toExtId(operatorId);
            }
            
            Operator operator = Operator.load(con, operatorExtId, false);
            
            DataMap root = new DataMap();
            ArrayList params = NamedQueryHelper.newParams();
            params.add(NamedQueryHelper.param("dOperatorId", operatorExtId));
            // The parameter list holds only the operator id here; it is rebuilt below with CCId
            // and ShiftId for the currency query.
            DataRecord closingRecord = NamedQueryHelper.queryRecord(con, queryOperators, params, (RowMapper) null, false);
            DataList tb = null;
            if (closingRecord != null) {
                Amount cashOnClose = AmountFactory.ZERO;
                DateSource shiftClose = DateUtils.toDate(closingRecord.getDateTime("ShiftStop"));

                tb = new DataList(FieldType.STRUCT);
                result = closingRecord;
                // CCId and ShiftId of the chosen clearing restrict the currency query to that
                // clearing and shift.
                cashRegisterId = result.getInteger("CCId");
                shiftId = result.getInteger("ShiftId");

                root.put("Result", Boolean.valueOf(true));
                root.put("OperatorExtId", operator.getExtId());
                root.put("OperatorLogin", operator.getLogin());
                root.put("ShiftCloseTime", shiftClose.format());

                params = NamedQueryHelper.newParams();
                params.add(NamedQueryHelper.param("dOperatorId", operatorExtId));
                params.add(NamedQueryHelper.param("dCCId", cashRegisterId));
                params.add(NamedQueryHelper.param("dShiftId", shiftId));
                ResultCursor currencyCursor = NamedQueryHelper.queryCursor(con, queryCurrencies, params, (RowMapper) null, false);
                
                while (currencyCursor.next()) {
                    DataRecord curr = currencyCursor.getRecord();
                    DataMap currentCurrency = new DataMap();
                    // A null IsDefaultCurrency raises a NullPointerException here, which the outer
                    // catch turns into DataExchangeException.
                    boolean isDefaultCurrency = curr.getInteger("IsDefaultCurrency").intValue() == 1;

                    Integer paymentFormType = curr.getInteger("PfType");
                    // Only cash payment rows are used; rows of any other payment form type are
                    // skipped.
                    if (paymentFormType.intValue() == PaymentFormTypes.getCode(PaymentFormType.CASH)) {

                        // cash in the default currency is reported as a single total, other currencies are listed
                        if (isDefaultCurrency) {
                            // Each default-currency cash row replaces cashOnClose rather than
                            // adding to it, so the last such row decides the value.
                            cashOnClose = AmountFactory.of(curr.getNumber("TotalCashier"));
                            if (includeCashEntryValue) {
                                // With includeCashEntryValue the figure is Total plus
                                // PaymentInOnOpen instead of TotalCashier; for example Total
                                // 500.00 and PaymentInOnOpen 100.00 give 600.00.
                                cashOnClose = AmountFactory.of(curr.getNumber("Total")).add(
                                        AmountFactory.of(curr.getNumber("PaymentInOnOpen")));
                            }
                        } else {
                            currentCurrency.put("CurrencyId", getDbSettings().fromExtId(DataUtils.toInt(curr.getValue("CurrencyId"))));
                            Amount currencyRate = AmountFactory.of(curr.getNumber("CurrencyRate"));
                            Amount currencyValue = AmountFactory.of(curr.getNumber("TotalCashier"));
                            if (includeCashEntryValue) {
                                currencyValue = AmountFactory.of(curr.getNumber("Total")).add(AmountFactory.of(curr.getNumber("PaymentInOnOpen")));
                            }
                            // The foreign amount is converted with the stored rate and round(2);
                            // for example 12.50 at rate 4.3211 gives 54.01375, which becomes
                            // 54.01.
                            Amount result2 = currencyValue.multiply(currencyRate).round(2);
                            currentCurrency.put("CurrencyRate", currencyRate.toBigDecimal());
                            currentCurrency.put("ValueInCurrency", currencyValue.toBigDecimal());
                            currentCurrency.put("Value", result2.toBigDecimal());
                            // Currencies with a zero amount are left out, so CashOutValues can be
                            // an empty list.
                            if (!currencyValue.isZero()) {
                                tb.add(currentCurrency);
                            }
                        }
                    }
                }                
                currencyCursor.close();
                root.put("CashOutValues", tb);
                root.put("CashInDefaultCurrency", cashOnClose.toBigDecimal());
                
            } else {
                // Without an active clearing the map holds only Result set to false, with no
                // operator or cash entries.
                root.put("Result", Boolean.valueOf(false));
            }

            // The returned record is the assembled map, not the clearing row read from the
            // database.
            return root;
                    
        } catch (Throwable ex) {
            throw new DataExchangeException(ex.getMessage(), ex);
        } finally {
            if (con != null) {
                con.close();
            }
        }
    }

    @Override
    public void runImport(final DbSettings dbsettings, final String operatorOrContractorString, final String reason, final boolean forcePeriodicJob) throws ConfigException {

        // The import runs on its own thread while this thread waits on the settings object for
        // completion.
        SaveTask saveTask = new SaveTask(this, dbsettings, operatorOrContractorString, reason, forcePeriodicJob);
        new Thread(saveTask).start();
        try {
            dbsettings.waitForCompletion();
        } catch (DbSettingsException e) {
            // A failure while waiting is only printed; the method then goes on to check the task's
            // error.
            e.printStackTrace();
        }

        // An error stored by the task is rethrown here, so the caller still sees import failures.
        if (saveTask.error != null) {
            throw saveTask.error;
        }
    }

    @Override
    public ResultCursor listBetween(DateSource dateFrom, DateSource dateTo) throws ConfigException {
        try {
            return ReceiptItemAttributes.listBetween(getMainConnection(), dateFrom, dateTo, true);
        } catch (DbException e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

    @Override
    public String readConfigValue(String section, String key) throws ConfigException {
        try {
            // Every configuration value here lives under the fixed name "Config", with section and
            // key chosen by the caller.
            return PosConfigDb.readValue(getMainConnection(), "Config", section, key, true);
        } catch (DbException e) {
            throw new ConfigException(e.getMessage(), e);
        } catch (DataAccessException e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

    @Override
    public void writeConfigValue(String section, String key, String value, boolean isLowPriority) throws ConfigException {
        try {
            // The flag only chooses between the low-priority and the normal write; both get the
            // same arguments.
            if (isLowPriority) {
                PosConfigDb.writeLowPriorityValue(getMainConnection(), "Config", section, key, value, true);
            } else {
                PosConfigDb.writeValue(getMainConnection(), "Config", section, key, value, true);
            }
        } catch (DbException e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

    @Override
    public void deleteConfigValue(String section, String key) throws ConfigException {
        try {
            PosConfigDb.deleteValue(getMainConnection(), "Config", section, key, true);
        } catch (DbException e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

    @Override
    public Amount adjustAmount(ObjectId shiftExtId, Amount amountAdjustment, ObjectId operatorId) throws ConfigException, DbException {
        // Unlike most methods here, a DbException from this call reaches the caller unwrapped.
        return ShiftAmounts.adjust(shiftExtId, amountAdjustment, operatorId, getMainConnection(), true);
    }

    @Override
    public ResultCursor getProductSalesFiltered(int[] posIdArray, DateSource dateFrom, DateSource dateTo, ItemFilter pf, ObjectId extId, Integer indexTypes, ItemOptions publicFilterData) throws ReceiptException {
        try {
            // All three checked exception types from the query become a ReceiptException with the
            // original as cause.
            return ReceiptRecords.listProductSales(getMainConnection(), posIdArray, dateFrom, dateTo, false, getDbSettings(), pf, extId, indexTypes, true, publicFilterData);
        } catch (DbException e) {
            throw new ReceiptException(e.getMessage(), e);

        } catch (DataAccessException e) {
            throw new ReceiptException(e.getMessage(), e);
        } catch (ConfigException ex) {
            throw new ReceiptException(ex.getMessage(), ex);
        }
    }

    @Override
    public ResultCursor getChangesBetween(DateSource dateFrom, DateSource dateTo, ObjectId extShiftId) throws ReceiptException {
        try {
            return ReceiptRecords.listChanges(getMainConnection(), dateFrom, dateTo, getDbSettings(), extShiftId);
        } catch (Throwable e) {
            throw new ReceiptException(e.getMessage(), e);
        }
    }

    @Override
    public DataRecord findRecordById(int id) throws ConfigException {
        try {
            return RecordQueries.findById(id, getDbSettings(), getMainConnection(), true);
        } catch (DbException e) {
            e.printStackTrace();
            // DbException uses its description as message, while DataAccessException uses its
            // localized message.
            throw new ConfigException(e.getDescription(), e);
        } catch (DataAccessException e) {
            e.printStackTrace();
            throw new ConfigException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public ResultCursor getItemsByReceipt(int id) throws ConfigException {
        try {
            return ReceiptItemStore.listItems(getMainConnection(), id, false, true);
        } catch (DbException e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

    @Override
    public void deleteRecords(DataRecord[] dr) throws ConfigException {
        try {
            ReceiptItemStore.delete(getMainConnection(), dr, true);
        } catch (DbException e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

    @Override
    public int writeRecord(DataRecord dr, IdConverter sourceShiftId) throws ConfigException {
        try {
            return ReceiptItemStore.write(getMainConnection(), dr, sourceShiftId, getPosCodeText(), true);
        } catch (DbException e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

    @Override
    public void saveRecordFlag(DataRecord dr, boolean isPlusQuantity) throws ConfigException {
        try {
            ReceiptItemStore.saveFlag(getMainConnection(), dr, isPlusQuantity, true);
        } catch (DbException e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

    @Override
    public ResultCursor listFilteredItems(DateSource fromDate, DateSource toDate, int[] posIdArray, ObjectId posSourceId, int indexType, int[] docTypeArray, int[] orderTypeList, ObjectId[] idList) throws ConfigException {
        try {
            return ReceiptItemStore.listFiltered(getDbSettings(), getMainConnection(), fromDate, toDate, posIdArray, posSourceId, indexType, docTypeArray, orderTypeList, idList, true);
        } catch (DbException e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

    @Override
    public ResultCursor listByCode(String itemCode) throws ConfigException {
        try {
            return ReceiptItemAttributes.findByAttribute(getMainConnection(), AttributeType.CODE, itemCode, true);
        } catch (DbException e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

    /**
     * Reads one receipt item and returns its ids, quantity, storno state, kitchen flags and UUID
     * as a map, with each attribute read through its own getMainConnection() call.
     */
    @Override
    public DataRecord getReceiptItemStatus(int sourcePosId, int id, int receiptItemId) throws ConfigException {
        try {
            ReceiptItem rib = ReceiptItem.load(getMainConnection(), sourcePosId, id, receiptItemId, true);
            DataMap str = new DataMap();
            str.put("PosId", rib.getPosId());
            str.put("ReceiptId", rib.getReceiptId());
            str.put("ReceiptItemId", rib.getReceiptItemId());
            str.put("Quantity", rib.getQuantity().getValue());
            // The item counts as storno only when the stored value equals 1.
            str.put("IsStorno", Boolean.valueOf(rib.getStorno().intValue() == 1));

            String ss = ReceiptItemAttributes.readAttribute(getMainConnection(), sourcePosId, id, receiptItemId, AttributeType.SENT_TO_KITCHEN, true);
            // The flag is true only for the exact text "true", as written by sendToKitchen; null,
            // empty text or "TRUE" give false.
            str.put("SentToKitchen", Boolean.valueOf(ss != null && ( !ss.isEmpty() ) ? ss.equals("true") : false));

            // attribute 29 holds the flag blocking the item from being sent to the kitchen
            ss = ReceiptItemAttributes.readAttribute(getMainConnection(), sourcePosId, id, receiptItemId, 29, true);
            // Here the stored text must be exactly "1", the value sendToKitchen writes for a
            // blocked item.
            str.put("itemBlockSendToKitchen", Boolean.valueOf(ss != null && ( !ss.isEmpty() ) ? ss.equals("1") : false));

            ss = ReceiptItemAttributes.readAttribute(getMainConnection(), sourcePosId, id, receiptItemId, AttributeType.UUID, true);
            str.put("UUID", ss);
            return str;
        } catch (Exception ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    /**
     * Writes the kitchen flags of every item in the receipt's DocItems list, finding each stored
     * item through its UUID attribute.
     */
    @Override
    public void sendToKitchen(DataRecord dr) throws ConfigException {
        DbConnection con = getMainConnection();
        try {
            DataRecord str = dr.getStruct("Receipt");
            int sourcePosId, id;
            // Defaults to the current POS and document id -1; these change only when the receipt's
            // TransactionUUID matches a stored document.
            sourcePosId = getDbSettings().toExtId(getCurrentPos());
            id = -1;

            ObjectId extDocId = findDocumentByUuid(str.getString("TransactionUUID"));
            if (extDocId != null) {
                // The reference array holds the POS id first and the document id second.
                int[] idArray = getDbSettings().toRef(extDocId);
                sourcePosId = idArray[0];
                id = idArray[1];
            }

            RecordList items = str.getList("DocItems");
            for (int x = 0; x < items.size(); x++) {
                DataRecord item = (DataRecord) items.get(x);
                boolean itemStatus = item.getBoolean("SentToKitchen");
                boolean itemBlocked = false;
                if (item.hasField("itemBlockSendToKitchen")) {
                    itemBlocked = item.getBoolean("itemBlockSendToKitchen");
                }

                // If several items share this UUID, the loop keeps the ReceiptItemId of the last
                // row.
                ResultCursor res = ReceiptItemAttributes.findByAttribute(con, AttributeType.UUID, item.getString("UUID"), false);
                int receiptItemId = -1;
                while (res.next()) {
                    DataRecord itemRef = res.getRecord();
                    receiptItemId = itemRef.getNumber("ReceiptItemId").intValue();
                }

                // Items with no stored match keep -1 and are skipped, so no attribute is written
                // for them.
                if (receiptItemId > 0) {
                    // The boolean is stored as "true" or "false", the form getReceiptItemStatus
                    // compares against.
                    ReceiptItemAttributes.writeAttribute(String.valueOf(itemStatus), AttributeType.SENT_TO_KITCHEN, sourcePosId, id, receiptItemId, con, false);
                }

                // The block flag is only ever written as "1"; an unblocked item leaves any earlier
                // value in place.
                if (receiptItemId > 0 && itemBlocked) {
                    ReceiptItemAttributes.writeAttribute("1", 29, sourcePosId, id, receiptItemId, con, false);
                }

                res.close();
            }
        } catch (Exception ex) {
            // Errors include the IllegalStateException from findDocumentByUuid, which is rewrapped
            // here as ConfigException.
            throw new ConfigException(ex.getMessage(), ex);
        } finally {
            if (con != null) {
                con.close();
            }
        }
    }

    /**
     * Returns null when no object reference matches the UUID, otherwise the ObjectId built from
     * that reference.
     */
    @Override
    public ObjectId findDocumentByUuid(String uuid) {
        ObjectId sourceDocId = null;
        try {
            int[] objectRef = Pos72ReceiptDescription.findObjectRef(getMainConnection(), uuid, 20, true);
            if (objectRef != null) {
                sourceDocId = getDbSettings().fromRef(objectRef);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Failures become an unchecked IllegalStateException, since this method declares no
            // checked exception.
            throw new IllegalStateException(ex.getMessage(), ex);
        }

        return sourceDocId;
    }

    @Override
    public String readDocumentValue(ObjectId extId, DocumentSettingType type, String key) throws ConfigException {
        DbConnection con = getMainConnection();
        try {
            return DocumentSettings.readValue(con, getDbSettings().toExtId(extId), type, key, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getMessage(), ex);
        } finally {
            if (con != null) {
                con.close();
            }
        }
    }

    @Override
    public void writeDocumentValue(ObjectId extId, DocumentSettingType type, String key, String value) throws ConfigException {
        DbConnection con = getMainConnection();
        try {
            // A date selection is stored as a single value at index 0, with a true flag where the
            // column branch passes false.
            if (type == DocumentSettingType.selectDate) {
                DocumentSettings.writeValue(con, getDbSettings().toExtId(extId), type, key, 0, value, true, false);
            } else if (type == DocumentSettingType.documentListColumn || type == DocumentSettingType.documentColumn) {
                // Old parts are deleted before the new value is split, so a null value still
                // removes them before the NullPointerException is wrapped.
                DocumentSettings.deleteValues(con, getDbSettings().toExtId(extId), type, key, false);
                // column settings are stored as numbered parts of at most 255 characters
                int chunkSize = 255;
                // The capacity is the ceiling of length divided by 255; a 600-character value
                // gives (600+254)/255 = 3 parts covering 0–254, 255–509 and 510–599.
                List<String> parts = new ArrayList<String>((value.length() + chunkSize - 1) / chunkSize);
                for (int start = 0; start < value.length(); start += chunkSize) {
                    parts.add(value.substring(start, Math.min(value.length(), start + chunkSize)));
                }
                // Each part is written with its position as index, so reading them back in index
                // order restores the full text; an empty value writes no parts.
                for (int start = 0; start < parts.size(); start++) {
                    DocumentSettings.writeValue(con, getDbSettings().toExtId(extId), type, key, start, parts.get(start), false, false);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getMessage(), ex);
        } finally {
            if (con != null) {
                con.close();
            }
        }
    }

    @Override
    public DataRecord[] searchRecordsByText(String subString) throws ConfigException {
        DbConnection con = getMainConnection();
        try {
            // Same search as searchRecords but with the second argument false and always on the
            // main connection, which is closed afterwards.
            return RecordQueries.searchByText(subString, false, getDbSettings(), con, true);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getMessage(), ex);
        } finally {
            if (con != null) {
                con.close();
            }
        }
    }

    @Override
    public RecordList findItemsBetween(ObjectId[] productArray, ObjectId dateFrom, ObjectId dateTo, int productTypeMask) throws ConfigException {
        DbConnection con = getMainConnection();
        try {
            return RecordQueries.findItemsBetween(productArray, dateFrom, dateTo, getDbSettings(), con, productTypeMask);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getMessage(), ex);
        } finally {
            if (con != null) {
                con.close();
            }
        }
    }

    @Override
    public RecordList findLotsByBatch(ObjectId batchId) throws ConfigException {
        DbConnection con = getMainConnection();
        try {
            return RecordQueries.findLotsByBatch(batchId, getDbSettings(), con);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getMessage(), ex);
        } finally {
            if (con != null) {
                con.close();
            }
        }
    }

    @Override
    public RecordList findItemsByPos(int posId) throws ConfigException {
        DbConnection con = getMainConnection();
        try {
            // The integer POS id is turned into an ObjectId before the query, which also gets the
            // settings.
            return RecordQueries.findItemsByPos(con, getDbSettings().fromExtId(posId), getDbSettings(), true);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getMessage(), ex);
        } finally {
            if (con != null) {
                con.close();
            }
        }
    }

    @Override
    public RecordList listItemsByReceipt(int posId, int id, int rid) throws ConfigException {
        DbConnection con = getMainConnection();
        try {
            return RecordQueries.findReceiptItems(con, posId, id, rid);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getMessage(), ex);
        } finally {
            if (con != null) {
                con.close();
            }
        }
    }

    @Override
    public DataRecord readRecordForDate(ObjectId recordId, DateSource currentDate, boolean isActive) throws ConfigException {
        DbConnection con = getMainConnection();
        try {
            // The id is converted with the IdSequenceFactory singleton rather than
            // getDbSettings().
            return RecordStore.readForDate(con, IdSequenceFactory.getInstance().toExtId(recordId), currentDate, isActive, true);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getMessage(), ex);
        } finally {
            if (con != null) {
                con.close();
            }
        }
    }

    @Override
    public ObjectId findBatchId(String batch) throws ConfigException {
        ObjectId sourceDocId = null;
        DbConnection con = getMainConnection();
        try {
            // Returns null when no batch has this code; otherwise the batch's integer id becomes
            // an ObjectId.
            Batch objectRef = Batch.findByCode(con, batch, true, false);
            if (objectRef != null) {
                sourceDocId = IdSequenceFactory.getInstance().fromExtId(objectRef.getId().intValue());
            }
        } catch (Throwable th) {
            throw new ConfigException(th.getMessage(), th);

        } finally {
            if (con != null) {
                con.close();
            }
        }

        return sourceDocId;
    }

    @Override
    public ObjectId findProductId(String code) throws ConfigException {
        ObjectId sourceDocId = null;
        DbConnection con = getMainConnection();

        try {
            // As in findBatchId, a missing product gives null and a found one has its integer id
            // converted through IdSequenceFactory.
            Product objectRef = Product.findByCode(con, code, true, false);
            if (objectRef != null) {
                sourceDocId = IdSequenceFactory.getInstance().fromExtId(objectRef.getId().intValue());
            }
        } catch (Throwable th) {
            throw new ConfigException(th.getMessage(), th);
        } finally {
            if (con != null) {
                con.close();
            }
        }

        return sourceDocId;
    }

    @Override
    public DateSource readServerTime() throws ConfigException {
        DbConnection con = getMainConnection();
        try {
            // Server time is read for the current POS, and the connection is closed whether or not
            // the read succeeds.
            return ShiftDateHelper.readServerTime(getCurrentPos(), con, false);
        } catch (Throwable th) {
            throw new ConfigException(th.getMessage(), th);
        } finally {
            if (con != null) {
                con.close();
            }
        }
    }

}
