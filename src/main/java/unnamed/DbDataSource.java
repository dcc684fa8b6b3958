/*
 * Adapts a PosContext database handle, and when requested a PcPos7Numbering worker, to the
 * DataExchangeSource interface. Most data methods forward their arguments to db and turn a failure
 * into a DataExchangeException that keeps the original message and cause. Many of them first pass
 * the failure to reportError, which stores it in lastError and logs a bundle message to the
 * listener when one is set. Save methods that end in checkClosedPeriod also turn a closed-period
 * marker in the returned record into an exception. The block and index methods go to syncWorker
 * instead and rethrow any Throwable as a DatabaseException, while the constructor builds db and
 * finishSession and closeDatabase tear it down.
 */
package unnamed;

import java.util.ArrayList;

import pl.com.galnolix.pos72db.DocumentKind;

public class DbDataSource implements DataExchangeSource {
    /**
     * Set only through setListener and null until then; reportError and reportErrorWithDetail skip
     * logging while it is null.
     */
    private LogSink listener = null;
    /**
     * Holds the most recent failure passed to reportError or reportErrorWithDetail, and is reset
     * to null when closePeriod calls reportError(null).
     */
    private Throwable lastError = null;
    /**
     * Assigned in the constructor, so it is non-null once construction finishes; every database
     * call in this class except the block and index operations goes through it.
     */
    private PosContext db = null;
    /**
     * Created and opened in the constructor only when its session argument is true, otherwise it
     * stays null. It serves the block, record and index methods and is closed by closeDatabase.
     */
    private PcPos7Numbering syncWorker = null;
    /**
     * The constructor always overwrites this default with its parent argument as its last step, so
     * getSettings returns that argument.
     */
    private ResourceLoader settings = ResourceLoaderProvider.getDefault();

    @Override
    public void disconnect() {
        // Delegates directly, with no reporting or wrapping of whatever db throws.
        this.db.disconnect();
    }

    @Override
    public void releaseResources() {
    }

    @Override
    public void startSession() throws DatabaseException {
        // A DatabaseException from db reaches the caller unwrapped, because the interface method
        // declares it.
        this.db.startSession();
    }

    @Override
    public boolean isConnected() {
        return this.db.isConnected();
    }

    @Override
    public boolean isOpen() {
        return this.db.isOpen();
    }

    @Override
    public RecordEntry findRecord(RecordEntry ls) throws DataExchangeException {
        try {
            // Only the key of ls is passed to db, so the other fields of the given entry have no
            // effect on which record is found.
            return this.db.findRecord(ls.getKey());
        } catch (DatabaseException dss) {
            // Most methods handle failure the same way: reportError stores the exception and logs
            // the connection-lost bundle message, then the exception is rethrown as a
            // DataExchangeException with the same message and the original as its cause.
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public ResultCursor queryDocuments(DocumentFilter doc_filter, DateSource path, boolean dr_exist_flag) throws DataExchangeException {
        try {
            // The filter, date source and flag pass through unchanged and in the same order.
            return this.db.queryDocuments(doc_filter, path, dr_exist_flag);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public ResultCursor getCurrentSet() throws DataExchangeException {
        try {
            return this.db.getCurrentSet();
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public RecordList queryByDate(DateSource path) throws DataExchangeException {
        try {
            return this.db.queryByDate(path);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord queryPage(DateSource path, int doc_type, int ywt) throws DataExchangeException {
        try {
            return this.db.queryPage(path, doc_type, ywt);
        } catch (Exception ex) {
            this.reportError(ex);
            throw new DataExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord queryByRange(int size, int mode, boolean first_flag) throws DataExchangeException {
        try {
            // The three arguments pass through unchanged; a failure is reported and wrapped as in
            // the other query methods.
            return this.db.queryByRange(size, mode, first_flag);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public boolean checkSchema() throws DataExchangeException {
        try {
            return this.db.checkSchema();
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord queryByType(CashDocumentType dmt) throws DataExchangeException {
        try {
            // Each supported CashDocumentType constant maps to its own getter on db, tested in
            // turn by identity until one matches.
            if (dmt == CashDocumentType.PayIn) {
                return this.db.getPayInDocument();
            }
            if (dmt == CashDocumentType.PayOut) {
                return this.db.getPayOutDocument();
            }
            if (dmt == CashDocumentType.Receipt) {
                return this.db.getReceiptDocument();
            }
            if (dmt == CashDocumentType.InvoiceForReceipt) {
                return this.db.getInvoiceForReceiptDocument();
            }
            if (dmt == CashDocumentType.ReceiptRefund) {
                return this.db.getReceiptRefundDocument();
            }
            if (dmt == CashDocumentType.InternalDeliveryCorrection) {
                return this.db.getInternalDeliveryCorrectionDocument();
            }
            if (dmt == CashDocumentType.Domestic_Release) {
                return this.db.getDomesticReleaseDocument();
            }
            // Any type not matched above, including null, falls back to the PayIn document instead
            // of failing.
            return this.db.getPayInDocument();
            
        } catch (DatabaseException dss) {
            // Unlike most methods here, the failure is wrapped without calling reportError, so the
            // listener is not told and lastError keeps its earlier value.
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public ResultCursor getDefaultSet() throws DataExchangeException {
        try {
            return this.db.getDefaultSet();
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public ResultCursor queryByDay(DateSource path) throws DataExchangeException {
        try {
            return this.db.queryByDay(path);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public RecordList getOperators() throws DataExchangeException {
        try {
            return this.db.getOperators();
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord queryByDateAndIndex(DateSource path, int record_type, boolean first_flag) throws DataExchangeException {
        try {
            return this.db.queryByDateAndIndex(path, record_type, first_flag);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public ResultCursor getPayments() throws DataExchangeException {
        try {
            return this.db.getPayments();
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public ResultCursor getReceipts() throws DataExchangeException {
        try {
            return this.db.getReceipts();
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public ResultCursor getInvoices() throws DataExchangeException {
        try {
            return this.db.getInvoices();
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public ResultCursor getCustomers(boolean no_sorting_flag) throws DataExchangeException {
        try {
            return this.db.getCustomers(no_sorting_flag);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public ResultCursor getAuthorities() throws DataExchangeException {
        try {
            // Authorities have no dedicated db method; they are read through the generic
            // queryTable call with this fixed table name.
            return this.db.queryTable("authorities");
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public ResultCursor getDiscounts() throws DataExchangeException {
        try {
            return this.db.getDiscounts();
        } catch (Throwable dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public ResultCursor getTaxRates() throws DataExchangeException {
        try {
            return this.db.getTaxRates();
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord queryByPosAndDate(int pos_numer, DateSource date_time, boolean first_pos_flag) throws DataExchangeException {
        try {
            // db takes these arguments in a different order: the date and flag come first and the
            // POS number last.
            return this.db.queryByPosAndDate(date_time, first_pos_flag, pos_numer);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public ResultCursor getUnits() throws DataExchangeException {
        try {
            // Catches Exception, so unchecked exceptions are reported and wrapped as well as
            // database errors.
            return this.db.getUnits();
        } catch (Exception ex) {
            this.reportError(ex);
            throw new DataExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public ResultCursor getStock() throws DataExchangeException {
        try {
            return this.db.getStock();
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public ResultCursor getById(int wyt) throws DataExchangeException {
        try {
            // As with getUnits, any Exception is reported and wrapped, not just DatabaseException.
            return this.db.getById(wyt);
        } catch (Exception ex) {
            this.reportError(ex);
            throw new DataExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord queryByDateWithFlag(DateSource path, int size, boolean first_flag) throws DataExchangeException {
        try {
            // The third and fifth arguments of db's method are fixed to null and false; only path,
            // size and first_flag come from the caller.
            return this.db.queryByDateWithFlag(path, size, null, first_flag, false);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord getDocument(int id) throws DataExchangeException {
        try {
            return this.db.getDocument(id);
        } catch (DataAccessException ex) {
            this.reportError(ex);
            throw new DataExchangeException(ex.getMessage(), ex);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public ResultCursor getBalances() throws DataExchangeException {
        try {
            return this.db.getBalances();
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public ResultCursor queryWithFilters(DateSource path, String[] key, boolean first_flag, boolean no_sorting_flag, boolean spec) throws DataExchangeException {
        try {
            // spec selects querySpecial, which takes no sorting flag, so no_sorting_flag matters
            // only when spec is false.
            if (spec) {
                return this.db.querySpecial(path, key, first_flag);
            }
            return this.db.queryWithFilters(path, key, first_flag, no_sorting_flag);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord queryByOperator(Integer operator_id) throws DataExchangeException {
        try {
            return this.db.queryByOperator(operator_id);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord getCashRegisters() throws DataExchangeException {
        try {
            return this.db.getCashRegisters();
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public ResultCursor getArchive() throws DataExchangeException {
        try {
            return this.db.getArchive();
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public ResultCursor getHistory() throws DataExchangeException {
        try {
            return this.db.getHistory();
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveDocument(DataRecord dt) throws DataExchangeException {
        try {
            DataRecord result = this.db.saveDocument(dt);
            // The closed-period check runs only on a record db returned normally, so this method
            // can throw even though the save call itself succeeded.
            this.checkClosedPeriod(result);
            return result;
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord loadDocument(DataRecord dt) throws DataExchangeException {
        try {
            return this.db.loadDocument(dt);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveAndCheckPeriod(DataRecord dt) throws DataExchangeException {
        try {
            // Same shape as saveDocument: the record from db is checked for the closed-period
            // marker before it is returned.
            DataRecord result = this.db.saveAndCheckPeriod(dt);
            this.checkClosedPeriod(result);
            return result;
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveWithBarcode(DataRecord dt) throws DataExchangeException {
        try {
            // The barcode variant follows the same save, check and return sequence.
            DataRecord result = this.db.saveWithBarcode(dt);
            this.checkClosedPeriod(result);
            return result;
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveWithCorrection(DataRecord dt) throws DataExchangeException {
        try {
            DataRecord result = this.db.saveWithCorrection(dt);
            this.checkClosedPeriod(result);
            return result;
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveWithPayment(DataRecord dt) throws DataExchangeException {
        try {
            DataRecord result = this.db.saveWithPayment(dt);
            this.checkClosedPeriod(result);
            return result;
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveWithReceipt(DataRecord dt) throws DataExchangeException {
        try {
            // The result is checked for the closed-period marker before it reaches the caller, as
            // in the other checked save methods.
            DataRecord ret = this.db.saveWithReceipt(dt);
            this.checkClosedPeriod(ret);
            return ret;
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveWithRefund(DataRecord dt) throws DataExchangeException {
        try {
            DataRecord ret = this.db.saveWithRefund(dt);
            this.checkClosedPeriod(ret);
            return ret;
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    // Throws when the returned record reports a closed accounting period.
    private void checkClosedPeriod(DataRecord dt) throws DataExchangeException {
        // Without the OkresZamknietyError key the method does nothing and the caller returns the
        // record unchanged.
        if (dt.hasKey("OkresZamknietyError")) {
            try {
                // The message starts with the error text and gains one line for each optional
                // detail key present, always in the order DataOkresu, DataDok, NrDok. For example,
                // error text E with only OkresZamknietyNrDok set to 17 gives E, a newline, then
                // NrDok=17.
                String error = dt.getString("OkresZamknietyError");
                if (dt.hasKey("OkresZamknietyDataOkresu")) {
                    error = error + "\nDataOkresu=" + dt.getString("OkresZamknietyDataOkresu");
                }
                if (dt.hasKey("OkresZamknietyDataDok")) {
                    error = error + "\nDataDok=" + dt.getString("OkresZamknietyDataDok");
                }
                if (dt.hasKey("OkresZamknietyNrDok")) {
                    error = error + "\nNrDok=" + dt.getString("OkresZamknietyNrDok");
                }
                DataExchangeException ex = new DataExchangeException(error);
                // reportErrorWithDetail stores this exception in lastError and logs the
                // connection-lost bundle text followed by these detail lines, before the exception
                // is thrown to the caller.
                this.reportErrorWithDetail(ex, error);
                throw ex;
            } catch (DataAccessException errorValue) {
                throw new DataExchangeException(errorValue.getMessage(), errorValue);
            }
        }
    }

    @Override
    public DataRecord queryByCodeDocument(DataRecord doc) throws DataExchangeException {
        try {
            // Although this is a lookup, its result goes through the same closed-period check as
            // the save methods.
            DataRecord result = this.db.queryByCodeDocument(doc);
            this.checkClosedPeriod(result);
            return result;
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public void deleteDocument(DataRecord doc) throws DataExchangeException {
        try {
            // No record is returned, so no closed-period check applies; only a failure of the
            // delete itself is reported.
            this.db.deleteDocument(doc);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public void updateDocument(DataRecord doc) throws DataExchangeException {
        try {
            // As with deleteDocument, only a failure is handled; nothing from db is returned or
            // checked.
            this.db.updateDocument(doc);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveWithTransfer(DataRecord doc) throws DataExchangeException {
        try {
            // The transfer save is followed by the closed-period check like the other checked
            // saves.
            DataRecord ret = this.db.saveWithTransfer(doc);
            this.checkClosedPeriod(ret);
            return ret;
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveWithAudit(DataRecord doc) throws DataExchangeException {
        try {
            DataRecord ret = this.db.saveWithAudit(doc);
            this.checkClosedPeriod(ret);
            return ret;
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord queryDocumentLines(DataRecord d) throws DataExchangeException {
        try {
            // Lines and totals below are plain lookups and skip the closed-period check.
            return this.db.queryDocumentLines(d);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord queryDocumentTotals(DataRecord d) throws DataExchangeException {
        try {
            return this.db.queryDocumentTotals(d);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public void setListener(LogSink listener) {
        // The sink is kept for reportError and reportErrorWithDetail, which log to it directly.
        this.listener = listener;
        // db receives a DataSourceLogListener built from this instance and the sink, not the sink
        // itself, so db's own messages reach the sink through that wrapper.
        this.db.setListener(new DataSourceLogListener(this, listener));
    }

    private void reportError(Throwable error) {
        // lastError is set first, so the null test below amounts to a test of the argument. Null
        // means success, as when closePeriod calls reportError(null), and logs the
        // restored-connection message as info; any Throwable logs the connection-lost message as
        // an error.
        this.lastError = error;
        if (this.listener != null) {
            if (this.lastError == null) {
                this.listener.logInfo(Messages.getBundle().getString("TDataExchangePcm72DataSourceDb.Polaczenie_z_baza_przywrocone"));
            } else {
                // The Throwable's own message is not part of the logged text; only the fixed
                // bundle string is written.
                this.listener.logError(Messages.getBundle().getString("TDataExchangePcm72DataSourceDb.Brak_polaczenie_z_baza"));
            }
        }
    }

    private void reportErrorWithDetail(Exception e, String error) {
        this.lastError = e;
        if (this.listener != null) {
            // Uses the same connection-lost bundle string as reportError, then a newline and the
            // detail text, so the closed-period details appear in the log.
            String msg = Messages.getBundle().getString("TDataExchangePcm72DataSourceDb.Brak_polaczenie_z_baza") + "\n" + error;
            this.listener.logError(msg);
        }
    }

    @Override
    public void flushCache() {
        this.db.flushCache();
    }

    @Override
    public DataRecord getSummary(boolean first_flag) throws DataExchangeException {
        try {
            return this.db.getSummary(first_flag);
        } catch (DatabaseException dss) {
            // The failure is wrapped without reportError, so the listener hears nothing of it.
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord closePeriod() throws DatabaseException {
        // Steps run in order: resume db, read the period summary, add the invoice-for-receipt
        // info, complete the close, then clear the error state. The summary and info are read
        // before completePeriodClose is called.
        this.db.setSuspended(false);
        // Converted to a DataMap so that an extra key can be added; that map is what the method
        // returns.
        DataMap ret = DataUtils.toDataMap(this.db.getPeriodSummary());
        ret.put("FakturaDoParInfo", this.db.getInvoiceForReceiptInfo());
        this.db.completePeriodClose();
        // Clears lastError and, with a listener, logs the restored-connection message. It is
        // reached only when every earlier step succeeded, since a DatabaseException from them
        // propagates unwrapped and unreported.
        this.reportError(null);
        return ret;
    }

    @Override
    public void applyChanges(String tablename, int[] changes) throws DatabaseException {
        // Forwards directly, so a DatabaseException reaches the caller unwrapped and unreported.
        this.db.applyChanges(tablename, changes);
    }

    @Override
    public DateSource getCurrentDate(DateSource date) throws DataExchangeException {
        try {
            // The date argument is not used; the value comes from db alone. Any Exception is
            // wrapped without reporting.
            return this.db.getCurrentDate();
        } catch (Exception ex) {
            throw new DataExchangeException(ex.getMessage(), ex);
        }
    }

    /**
     * The steps run in order: close the transaction, suspend, release the connection, shut down. The
     * connection is released and shut down even if closing or suspending fails. A DatabaseException
     * is only printed, so the caller always returns normally.
     */
    @Override
    public void finishSession() {
        try {
            try {
                // closeTransaction is skipped when db reports itself unavailable, but
                // setSuspended(true) still runs.
                if (this.db.isAvailable()) {
                    this.db.closeTransaction();
                }
                this.db.setSuspended(true);
            } finally {
                this.db.releaseConnection();
                this.db.shutdown();
            }
        } catch (DatabaseException dss) {
            dss.printStackTrace();
        }
    }

    /**
     * The database is closed first. syncWorker is closed even if that throws.
     */
    @Override
    public void closeDatabase() throws DatabaseException {
        try {
            this.db.close();
        } finally {
            if (this.syncWorker != null) {
                this.syncWorker.close();
            }
        }
    }

    DbDataSource(DatabaseKind kind, String db, String no, String player, String file, Logger catalog, int book, boolean border, boolean prop, ResourceLoader parent, boolean entry, boolean page, boolean item, boolean matrix, boolean feature, boolean session, boolean bound, boolean age, boolean dst, boolean dim, boolean reality, boolean depth, boolean joined, boolean overlay, boolean layer) {
        // Most constructor arguments are copied into this config before PosContext is built from
        // it; item and overlay go to initialize instead, and session decides whether syncWorker is
        // created.
        PosContextConfig config = new PosContextConfig();
        config.kind = kind;
        // config.db receives the String parameter named db, which shadows the field; the field
        // itself is assigned only when the PosContext is created below.
        config.db = db;
        config.no = no;
        config.player = player;
        config.file = file;
        config.catalog = catalog;
        config.book = book;
        config.border = border;
        config.prop = prop;
        config.entry = entry;
        config.page = page;
        config.feature = feature;
        config.bound = bound;
        config.age = age;
        config.layer = layer;
        config.dst = dst;
        config.dim = dim;
        config.reality = reality;
        config.depth = depth;
        config.joined = joined;
        // auxiliary is set to false for every instance built here.
        config.auxiliary = false;
        this.db = new PosContext(config);
        // Besides book, kind, item and overlay, initialize gets the connection and session options
        // from MainApplication, and the fixed empty string and -1 as given.
        this.db.initialize(book, pl.com.galnolix.pcpos7.application.main.MainApplication.getConnectionOption(), kind, item, "", pl.com.galnolix.pcpos7.application.main.MainApplication.getSessionOption(), overlay, -1);
        try {
            if (session) {
                // The worker receives the same String db, no, player, file, catalog and book
                // values that went into the config.
                this.syncWorker = new PcPos7Numbering(db, no, player, file, catalog, book);
                this.syncWorker.open();
            }
        } catch (DatabaseException dss) {
            // syncWorker is assigned before open is called, so if open throws it stays non-null
            // and closeDatabase will still call close on it. The error is only printed and
            // construction continues.
            dss.printStackTrace();
        }
        // Assigned last, replacing the field's default loader with the caller's one.
        this.settings = parent;
    }

    @Override
    public DataRecord saveWithCheck(DataRecord doc) throws DataExchangeException {
        try {
            // This and the following checked saves run db's save, then checkClosedPeriod, and
            // report a DatabaseException before wrapping it.
            DataRecord result = this.db.saveWithCheck(doc);
            this.checkClosedPeriod(result);
            return result;
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveWithAmount(DataRecord doc) throws DataExchangeException {
        try {
            DataRecord result = this.db.saveWithAmount(doc);
            this.checkClosedPeriod(result);
            return result;
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveWithCorrectionLines(DataRecord doc) throws DataExchangeException {
        try {
            DataRecord result = this.db.saveWithCorrectionLines(doc);
            this.checkClosedPeriod(result);
            return result;
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveWithSignature(DataRecord doc) throws DataExchangeException {
        try {
            DataRecord result = this.db.saveWithSignature(doc);
            this.checkClosedPeriod(result);
            return result;
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public void deleteRecord(DataRecord doc) throws DataExchangeException {
        try {
            // A plain delete: failure is reported and wrapped, and there is no result to check.
            this.db.deleteRecord(doc);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveWithNotes(DataRecord doc) throws DataExchangeException {
        try {
            DataRecord result = this.db.saveWithNotes(doc);
            this.checkClosedPeriod(result);
            return result;
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public ResourceLoader getSettings() {
        return this.settings;
    }

    @Override
    public ResultCursor queryRange(DateSource path, int size, int info) throws DataExchangeException {
        try {
            // Catches Exception, so runtime failures from db are reported and wrapped too.
            return this.db.queryRange(path, size, info);
        } catch (Exception ex) {
            this.reportError(ex);
            throw new DataExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord saveWithSupplier(DataRecord doc) throws DataExchangeException {
        try {
            DataRecord result = this.db.saveWithSupplier(doc);
            this.checkClosedPeriod(result);
            return result;
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveWithCustomer(DataRecord doc) throws DataExchangeException {
        try {
            DataRecord result = this.db.saveWithCustomer(doc);
            this.checkClosedPeriod(result);
            return result;
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveWithWarehouse(DataRecord doc) throws DataExchangeException {
        try {
            DataRecord result = this.db.saveWithWarehouse(doc);
            this.checkClosedPeriod(result);
            return result;
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord queryWithExtras(DataRecord doc) throws DataExchangeException {
        try {
            // A lookup without the closed-period check, unlike queryByCodeDocument.
            return this.db.queryWithExtras(doc);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord queryByCode(DataRecord doc) throws DataExchangeException {
        try {
            return this.db.queryByCode(doc);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveWithVat(DataRecord doc) throws DataExchangeException {
        try {
            // The VAT save also passes its result through checkClosedPeriod before returning it.
            DataRecord result = this.db.saveWithVat(doc);
            this.checkClosedPeriod(result);
            return result;
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public ResultCursor getSalesByDay(DateSource dt) throws DataExchangeException {
        try {
            // Per-day and per-period sales are plain forwards with the usual report and wrap.
            return this.db.getSalesByDay(dt);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public ResultCursor getSalesByPeriod(DateSource dt) throws DataExchangeException {
        try {
            return this.db.getSalesByPeriod(dt);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public ResultCursor getActiveSet() throws DataExchangeException {
        try {
            return this.db.getActiveSet();
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord queryDocumentsFiltered(DataRecord doc) throws DataExchangeException {
        try {
            return this.db.queryDocumentsFiltered(doc);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord queryDocumentsSorted(DataRecord doc) throws DataExchangeException {
        try {
            return this.db.queryDocumentsSorted(doc);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord queryDocumentsGrouped(DataRecord doc) throws DataExchangeException {
        try {
            return this.db.queryDocumentsGrouped(doc);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord queryLinked(DataRecord doc) throws DataExchangeException {
        try {
            return this.db.queryLinked(doc);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveWithCheckAlt(DataRecord doc) throws DataExchangeException {
        try {
            DataRecord result = this.db.saveWithCheckAlt(doc);
            this.checkClosedPeriod(result);
            return result;
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public void removeDocument(DataRecord doc) throws DataExchangeException {
        try {
            // Like deleteDocument, a void call whose only handling is to report and wrap a
            // failure.
            this.db.removeDocument(doc);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public boolean readBlock(int adr, block block, boolean q) throws DatabaseException {
        try {
            // Needs syncWorker, which is null unless the constructor got session true. In that
            // case the NullPointerException is caught with every other Throwable and rethrown as a
            // DatabaseException, and none of these worker failures reach reportError.
            return this.syncWorker.readBlock(adr, block, q);
        } catch (Throwable dss) {
            throw new DatabaseException(dss.getMessage(), dss);
        }
    }

    @Override
    public block readRecord(int adr) throws DatabaseException {
        try {
            // Same wrapping as readBlock: any Throwable from the worker becomes a
            // DatabaseException with its message and cause.
            return this.syncWorker.readRecord(adr);
        } catch (Throwable dss) {
            throw new DatabaseException(dss.getMessage(), dss);
        }
    }

    @Override
    public void writeBlock(int adr, block block) throws DatabaseException {
        try {
            // Arguments pass straight through; failure handling matches the other worker methods.
            this.syncWorker.writeBlock(adr, block);
        } catch (Throwable dss) {
            throw new DatabaseException(dss.getMessage(), dss);
        }
    }

    @Override
    public void writeRecord(int adr, block block) throws DatabaseException {
        try {
            this.syncWorker.writeRecord(adr, block);
        } catch (Throwable dss) {
            throw new DatabaseException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveWithValidation(DataRecord doc) throws DataExchangeException {
        try {
            DataRecord result = this.db.saveWithValidation(doc);
            this.checkClosedPeriod(result);
            return result;
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveWithLog(DataRecord doc) throws DataExchangeException {
        try {
            // Catches Exception rather than only DatabaseException around both the save and the
            // closed-period check.
            DataRecord result = this.db.saveWithLog(doc);
            this.checkClosedPeriod(result);
            return result;
        } catch (Exception ex) {
            this.reportError(ex);
            throw new DataExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord saveWithStatus(DataRecord doc) throws DataExchangeException {
        try {
            DataRecord result = this.db.saveWithStatus(doc);
            this.checkClosedPeriod(result);
            return result;
        } catch (Exception ex) {
            this.reportError(ex);
            throw new DataExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public RecordList queryTotals(DateSource date1, DateSource date2, int book1, int book2, int source, boolean first_flag) throws DataExchangeException {
        try {
            // Catches Throwable, so every failure, Errors included, is reported and wrapped.
            return this.db.queryTotals(date1, date2, book1, book2, source, first_flag);
        } catch (Throwable dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public RecordList queryTotalsByPos(DateSource date1, DateSource date2, int book1, int book2, int pos_numer, boolean first_flag) throws DataExchangeException {
        try {
            // Same as queryTotals, except that a POS number takes the place of the source
            // argument.
            return this.db.queryTotalsByPos(date1, date2, book1, book2, pos_numer, first_flag);
        } catch (Throwable dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public RecordList queryCounts(int byte_1, int byte_2, boolean first_flag) throws DataExchangeException {
        try {
            // All three arguments pass through unchanged; any Throwable is reported and wrapped.
            return this.db.queryCounts(byte_1, byte_2, first_flag);
        } catch (Throwable dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord queryWithLimit(DataRecord doc) throws DataExchangeException {
        try {
            // The record is forwarded as is; only a DatabaseException is reported before wrapping.
            return this.db.queryWithLimit(doc);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public int readIndexed(DocumentKind dokind, int adr) throws DatabaseException {
        try {
            // Uses syncWorker, so the same null-worker case as readBlock applies.
            return this.syncWorker.readIndexed(dokind, adr);
        } catch (Throwable dss) {
            throw new DatabaseException(dss.getMessage(), dss);
        }
    }

    @Override
    public int readIndexedValue(DocumentKind dokind, int adr) throws DatabaseException {
        try {
            return this.syncWorker.readIndexedValue(dokind, adr);
        } catch (Throwable dss) {
            throw new DatabaseException(dss.getMessage(), dss);
        }
    }

    @Override
    public void writeIndexed(DocumentKind dokind, int int_dat, DateSource date, int int_wyt) throws DatabaseException {
        try {
            // The date argument is not forwarded; syncWorker receives only dokind, int_dat and
            // int_wyt.
            this.syncWorker.writeIndexed(dokind, int_dat, int_wyt);
        } catch (Throwable dss) {
            throw new DatabaseException(dss.getMessage(), dss);
        }
    }

    @Override
    public void writeBlockPair(int adr1, block block1, boolean first_flag, block block2) throws DatabaseException {
        try {
            // All four arguments pass through in their given order.
            this.syncWorker.writeBlockPair(adr1, block1, first_flag, block2);
        } catch (Throwable dss) {
            throw new DatabaseException(dss.getMessage(), dss);
        }
    }

    @Override
    public int getCounter() {
        return this.db.getCounter();
    }

    @Override
    public void setObservers(DataObserver[] observers) {
    }

    @Override
    public DataRecord saveOperatorLimits(DataRecord doc) throws DataExchangeException {
        try {
            Integer operator_id = doc.getInteger("OperatorId");
            // Defaults to false and is replaced only when KwotyWgZapisow has a value; hasValue is
            // the test here, not hasKey.
            Boolean first_flag = false;
            if (doc.hasValue("KwotyWgZapisow")) {
                first_flag = doc.getBoolean("KwotyWgZapisow");
            }
            // The result is db.getOperatorLimits for the operator id and flag; no other field of
            // doc is passed on.
            return this.db.getOperatorLimits(operator_id, first_flag);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        } catch (Throwable ex) {
            throw new DataExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord queryDocumentsByParams(DataRecord doc) throws DataExchangeException {
        try {
            Integer pos_numer = null;
            Integer system_numer = null;
            DateSource date = null;
            Integer shop_no = null;
            Integer operator_shop_no = null;
            Integer doc_id = null;
            boolean reading_flag = false;
            // Each key is optional: a missing key leaves its variable null, or false for
            // ReadFromKK. Numeric values arrive as strings and are parsed, so PosNumber "3"
            // becomes 3, while a non-numeric value throws NumberFormatException, which the last
            // catch wraps without reporting.
            if (doc.hasKey("PosNumber")) {
                pos_numer = Integer.parseInt(doc.getString("PosNumber"));
            }
            if (doc.hasKey("SystemNumber")) {
                system_numer = Integer.parseInt(doc.getString("SystemNumber"));
            }
            if (doc.hasKey("Date")) {
                // The stored date value is converted to a DateSource through DateUtils before it
                // is passed to db.
                date = DateUtils.toDateSource(doc.getDateValue("Date"));
            }
            if (doc.hasKey("ReadFromKK")) {
                reading_flag = doc.getBoolean("ReadFromKK");
            }
            if (doc.hasKey("NumerSklepuPytajacego")) {
                operator_shop_no = Integer.parseInt(doc.getString("NumerSklepuPytajacego"));
            }
            if (doc.hasKey("NumerSklepu")) {
                shop_no = Integer.parseInt(doc.getString("NumerSklepu"));
            }
            if (doc.hasKey("DokId")) {
                doc_id = doc.getInteger("DokId");
            }
            // db takes the values in a different order from how they are read: shop_no first, then
            // pos_numer, system_numer, date, reading_flag, operator_shop_no and doc_id.
            return this.db.queryDocumentsByParams(shop_no, pos_numer, system_numer, date, reading_flag, operator_shop_no, doc_id);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        } catch (Throwable ex) {
            throw new DataExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord queryDocumentsByFilter(Integer operator_id, DataRecord doc) throws DataExchangeException {
        try {
            // These four values are read without presence checks; FiltrDat becomes a DateFilter
            // and FilterStatus is applied to the filter after the optional fields.
            String doc_number = doc.getString("DocNumber");
            String ext_id = doc.getString("CustomerExternalId");
            String date_filter = doc.getString("FiltrDat");
            String status = doc.getString("FilterStatus");
            DateFilter filter_date = new DateFilter(date_filter);
            // The second argument of the filter is always null here.
            DocumentSearchFilter filter = new DocumentSearchFilter(doc_number, null, ext_id, filter_date, operator_id);
            // PosNumber and DocumentTypes are applied only when they carry a value, otherwise the
            // filter keeps its own defaults for them.
            if (doc.hasValue("PosNumber")) {
                filter.setPosNumber(doc.getInteger("PosNumber"));
            }
            if (doc.hasValue("DocumentTypes")) {
                filter.setDocumentTypes(doc.getString("DocumentTypes"));
            }
            filter.setStatus(status);
            return this.db.queryDocumentsByFilter(filter);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        } catch (Throwable ex) {
            throw new DataExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord getDocumentById(DataRecord doc) throws DataExchangeException {
        try {
            // Both getDocumentById and getDocumentByNumber take their argument from the DokId key,
            // but they call different db methods.
            Integer doc_id = doc.getInteger("DokId");
            return this.db.getDocumentById(doc_id);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        } catch (Throwable ex) {
            throw new DataExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord getDocumentByNumber(DataRecord doc) throws DataExchangeException {
        try {
            Integer doc_id = doc.getInteger("DokId");
            return this.db.getDocumentByNumber(doc_id);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        } catch (Throwable ex) {
            throw new DataExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public boolean isAvailable() {
        return this.db.isAvailable();
    }

    @Override
    public DataRecord saveWithRounding(DataRecord doc) throws DataExchangeException {
        try {
            // This method and the saveWith methods from Merge to Extras below return db's record
            // without checkClosedPeriod and wrap any Throwable without calling reportError.
            return this.db.saveWithRounding(doc);
        } catch (Throwable dss) {
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveWithDiscount(DataRecord doc) throws DataExchangeException {
        try {
            return this.db.saveWithDiscount(doc);
        } catch (Throwable dss) {
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveWithPrint(DataRecord doc) throws DataExchangeException {
        try {
            return this.db.saveWithPrint(doc);
        } catch (Throwable dss) {
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public ResultCursor getLastSync() throws DataExchangeException {
        try {
            // Wrapped without reportError, as in getSummary.
            return this.db.getLastSync();
        } catch (DatabaseException dss) {
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord queryByList(ArrayList<ConfigKey> ids) throws DataExchangeException {
        try {
            // The list is forwarded as given; a failure is wrapped without reporting.
            return this.db.queryByList(ids);
        } catch (DatabaseException dss) {
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord queryByDateFlag(DateSource date1, int source, boolean flag2) throws DataExchangeException {
        try {
            return this.db.queryByDateFlag(date1, source, flag2);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord getDocumentsByDate(DateSource date1) throws Exception {
        try {
            // Declared to throw Exception, but only a DatabaseException is caught, reported and
            // converted; other exceptions propagate unchanged.
            return this.db.getDocumentsByDate(date1);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveWithTax(DataRecord doc) throws DataExchangeException {
        try {
            // Reports its failures, but unlike the checked saves it returns db's record without
            // the closed-period check.
            return this.db.saveWithTax(doc);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public ResultCursor getDayTotals() throws DataExchangeException {
        try {
            // Day totals are a plain forward with the usual report and wrap.
            return this.db.getDayTotals();
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveWithMerge(DataRecord doc) throws DataExchangeException {
        try {
            return this.db.saveWithMerge(doc);
        } catch (Throwable dss) {
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveWithSplit(DataRecord doc) throws DataExchangeException {
        try {
            return this.db.saveWithSplit(doc);
        } catch (Throwable dss) {
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveWithJoin(DataRecord doc) throws DataExchangeException {
        try {
            return this.db.saveWithJoin(doc);
        } catch (Throwable dss) {
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveWithOrder(DataRecord doc) throws DataExchangeException {
        try {
            return this.db.saveWithOrder(doc);
        } catch (Throwable dss) {
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveWithGroup(DataRecord doc) throws DataExchangeException {
        try {
            return this.db.saveWithGroup(doc);
        } catch (Throwable dss) {
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveWithPriority(DataRecord doc) throws DataExchangeException {
        try {
            return this.db.saveWithPriority(doc);
        } catch (Throwable dss) {
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveWithTags(DataRecord doc) throws DataExchangeException {
        try {
            return this.db.saveWithTags(doc);
        } catch (Throwable dss) {
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public void saveLevels(RecordList levels) throws DataExchangeException {
        try {
            // db expects a DataMap holding the list under the PoziomyRabatu key, not the list
            // itself.
            DataMap level_list = new DataMap();
            level_list.put("PoziomyRabatu", levels);
            this.db.saveLevels(level_list);
        } catch (Throwable dss) {
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveWithExtras(DataRecord doc) throws DataExchangeException {
        try {
            return this.db.saveWithExtras(doc);
        } catch (Throwable dss) {
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public String[] getAvailableNames() throws DataExchangeException {
        try {
            // The name lists and entries below are plain forwards whose failures are wrapped
            // without reporting.
            return this.db.getAvailableNames();
        } catch (Throwable dss) {
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public String[] getAdditionalNames() throws DataExchangeException {
        try {
            return this.db.getAdditionalNames();
        } catch (Throwable dss) {
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public RecordList getEntries() throws DataExchangeException {
        try {
            return this.db.getEntries();
        } catch (Throwable dss) {
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord saveWithCheckAltDocs(DataRecord doc) throws DataExchangeException {
        try {
            // A checked save: the returned record goes through checkClosedPeriod like the others
            // of this kind.
            DataRecord result = this.db.saveWithCheckAltDocs(doc);
            this.checkClosedPeriod(result);
            return result;
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord getDocumentsFrom(DateSource date) throws DataExchangeException {
        try {
            return this.db.getDocumentsFrom(date);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord getDocumentsTo(DateSource date) throws DataExchangeException {
        try {
            return this.db.getDocumentsTo(date);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public ResultCursor queryPageByDate(DateSource date, int page, int count) throws DataExchangeException {
        try {
            // Date, page and count pass through unchanged; a failure is reported and wrapped.
            return this.db.queryPageByDate(date, page, count);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord findByBarcode(DataRecord doc) throws DataExchangeException {
        try {
            // Only the Barcode string from doc is passed to db; a failure while reading it is
            // wrapped without reporting.
            String barcode = doc.getString("Barcode");
            return this.db.findByBarcode(barcode);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        } catch (Throwable ex) {
            throw new DataExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord queryByName(DateSource number, String name) throws DataExchangeException {
        try {
            // Arguments pass through in order; a DatabaseException is reported before wrapping.
            return this.db.queryByName(number, name);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord getCurrentCounter(DateSource date) throws DataExchangeException {
        try {
            return this.db.getCurrentCounter(date);
        } catch (DatabaseException dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    @Override
    public DataRecord getDefaultCounter() throws DataExchangeException {
        try {
            // Catches Exception, so runtime failures are reported and wrapped as well.
            return this.db.getDefaultCounter();
        } catch (Exception ex) {
            this.reportError(ex);
            throw new DataExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public void saveSummary(RecordList summary) throws DataExchangeException {
        try {
            // The list goes to db unchanged; any Exception is reported and wrapped.
            this.db.saveSummary(summary);
        } catch (Exception ex) {
            this.reportError(ex);
            throw new DataExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public RecordList queryByPosition(int limit, DateSource date) throws DataExchangeException {
        try {
            // limit and date pass through in order; any Exception is reported and wrapped.
            return this.db.queryByPosition(limit, date);
        } catch (Exception ex) {
            this.reportError(ex);
            throw new DataExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord findUncheckedDocs(DataRecord doc) throws DataExchangeException {
        try {
            // Only the DocsToCheck list is passed to db; a failure while reading it is reported
            // like a database error, since this catches Exception.
            RecordList docs = doc.getList("DocsToCheck");
            return this.db.findUncheckedDocs(docs);
        } catch (Exception ex) {
            this.reportError(ex);
            throw new DataExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord getLastError() throws DataExchangeException {
        try {
            // Returns db's own last-error record and does not read this class's lastError field;
            // any Throwable while fetching it is reported and wrapped.
            return this.db.getLastError();
        } catch (Throwable dss) {
            this.reportError(dss);
            throw new DataExchangeException(dss.getMessage(), dss);
        }
    }

    
}
