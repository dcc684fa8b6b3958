/*
 * Declares the calls between the exchange code and one backend: connection and session control,
 * document and master-data queries, document saves and deletes, and low-level block and indexed
 * access. Queries return ResultCursor, RecordList or DataRecord; saves take a DataRecord and
 * return one. Most data methods declare DataExchangeException, which is unchecked and so never
 * forces a catch. startSession, closePeriod, applyChanges, closeDatabase and the block and indexed
 * methods declare DatabaseException. getDocumentsByDate alone declares Exception.
 */
package unnamed;

import java.util.ArrayList;

import pl.com.galnolix.pos72db.DocumentKind;

/**
 * The database side of the data exchange between the POS and the back-office: its reads and saves
 * of documents and master data, its session, and the stock and counter calls of the numbering
 * worker.
 */
public interface DataExchangeSource {

    /**
     * Declares no exception, like releaseResources, isConnected, isOpen, flushCache and
     * finishSession; any failure in these reaches callers only as an unchecked exception.
     */
    void disconnect();

    void releaseResources();

    /**
     * Declares DatabaseException, not DataExchangeException, like closePeriod, applyChanges,
     * closeDatabase and the block and indexed methods below.
     */
    void startSession() throws DatabaseException;

    boolean isConnected();

    boolean isOpen();

    /**
     * The only method that takes and returns a RecordEntry.
     */
    RecordEntry findRecord(RecordEntry ls) throws DataExchangeException;

    ResultCursor queryDocuments(DocumentFilter doc_filter, DateSource path, boolean dr_exist_flag) throws DataExchangeException;

    ResultCursor getCurrentSet() throws DataExchangeException;

    RecordList queryByDate(DateSource path) throws DataExchangeException;

    /**
     * Mixes a DateSource with two ints, doc_type and ywt, and returns one record.
     */
    DataRecord queryPage(DateSource path, int doc_type, int ywt) throws DataExchangeException;

    DataRecord queryByRange(int size, int mode, boolean first_flag) throws DataExchangeException;

    boolean checkSchema() throws DataExchangeException;

    DataRecord queryByType(CashDocumentType dmt) throws DataExchangeException;

    ResultCursor getDefaultSet() throws DataExchangeException;

    ResultCursor queryByDay(DateSource path) throws DataExchangeException;

    RecordList getOperators() throws DataExchangeException;

    DataRecord queryByDateAndIndex(DateSource path, int record_type, boolean first_flag) throws DataExchangeException;

    ResultCursor getPayments() throws DataExchangeException;

    ResultCursor getReceipts() throws DataExchangeException;

    ResultCursor getInvoices() throws DataExchangeException;

    ResultCursor getCustomers(boolean no_sorting_flag) throws DataExchangeException;

    ResultCursor getAuthorities() throws DataExchangeException;

    ResultCursor getDiscounts() throws DataExchangeException;

    ResultCursor getTaxRates() throws DataExchangeException;

    DataRecord queryByPosAndDate(int pos_numer, DateSource date_time, boolean first_pos_flag) throws DataExchangeException;

    ResultCursor getUnits() throws DataExchangeException;

    ResultCursor getStock() throws DataExchangeException;

    ResultCursor getById(int wyt) throws DataExchangeException;

    DataRecord queryByDateWithFlag(DateSource path, int size, boolean first_flag) throws DataExchangeException;

    DataRecord getDocument(int id) throws DataExchangeException;

    ResultCursor getBalances() throws DataExchangeException;

    ResultCursor queryWithFilters(DateSource path, String[] key, boolean first_flag, boolean no_sorting_flag, boolean spec) throws DataExchangeException;

    /**
     * Takes Integer rather than int, as queryDocumentsByFilter does, so the type admits null; what
     * a null operator means is left to the implementation.
     */
    DataRecord queryByOperator(Integer operator_id) throws DataExchangeException;

    DataRecord getCashRegisters() throws DataExchangeException;

    ResultCursor getArchive() throws DataExchangeException;

    ResultCursor getHistory() throws DataExchangeException;

    /**
     * Every saveWith method below has this shape: one DataRecord in, one DataRecord out, and
     * DataExchangeException declared.
     */
    DataRecord saveDocument(DataRecord dt) throws DataExchangeException;

    DataRecord loadDocument(DataRecord dt) throws DataExchangeException;

    DataRecord saveAndCheckPeriod(DataRecord dt) throws DataExchangeException;

    DataRecord saveWithBarcode(DataRecord dt) throws DataExchangeException;

    DataRecord saveWithCorrection(DataRecord dt) throws DataExchangeException;

    DataRecord saveWithPayment(DataRecord dt) throws DataExchangeException;

    DataRecord saveWithReceipt(DataRecord dt) throws DataExchangeException;

    DataRecord saveWithRefund(DataRecord dt) throws DataExchangeException;

    DataRecord queryByCodeDocument(DataRecord doc) throws DataExchangeException;

    /**
     * Returns nothing, as updateDocument, deleteRecord and removeDocument do, so failure can only
     * surface as an exception.
     */
    void deleteDocument(DataRecord doc) throws DataExchangeException;

    void updateDocument(DataRecord doc) throws DataExchangeException;

    DataRecord saveWithTransfer(DataRecord doc) throws DataExchangeException;

    DataRecord saveWithAudit(DataRecord doc) throws DataExchangeException;

    DataRecord queryDocumentLines(DataRecord d) throws DataExchangeException;

    DataRecord queryDocumentTotals(DataRecord d) throws DataExchangeException;

    /**
     * Takes a single LogSink, while setObservers takes an array of DataObserver; neither declares
     * an exception.
     */
    void setListener(LogSink listener);

    void flushCache();

    DataRecord getSummary(boolean first_flag) throws DataExchangeException;

    /**
     * Returns a DataRecord but declares DatabaseException, unlike the other DataRecord methods,
     * which declare DataExchangeException or, for getDocumentsByDate, Exception.
     */
    DataRecord closePeriod() throws DatabaseException;

    /**
     * Names the table by a String and the changes by an int array.
     */
    void applyChanges(String tablename, int[] changes) throws DatabaseException;

    /**
     * Takes a DateSource and returns one; it is the only method with a DateSource result.
     */
    DateSource getCurrentDate(DateSource date) throws DataExchangeException;

    void finishSession();

    void closeDatabase() throws DatabaseException;

    DataRecord saveWithCheck(DataRecord doc) throws DataExchangeException;

    DataRecord saveWithAmount(DataRecord doc) throws DataExchangeException;

    DataRecord saveWithCorrectionLines(DataRecord doc) throws DataExchangeException;

    DataRecord saveWithSignature(DataRecord doc) throws DataExchangeException;

    void deleteRecord(DataRecord doc) throws DataExchangeException;

    DataRecord saveWithNotes(DataRecord doc) throws DataExchangeException;

    /**
     * Gives a ResourceLoader and declares no exception.
     */
    ResourceLoader getSettings();

    ResultCursor queryRange(DateSource path, int size, int info) throws DataExchangeException;

    DataRecord saveWithSupplier(DataRecord doc) throws DataExchangeException;

    DataRecord saveWithCustomer(DataRecord doc) throws DataExchangeException;

    DataRecord saveWithWarehouse(DataRecord doc) throws DataExchangeException;

    DataRecord queryWithExtras(DataRecord doc) throws DataExchangeException;

    DataRecord queryByCode(DataRecord doc) throws DataExchangeException;

    DataRecord saveWithVat(DataRecord doc) throws DataExchangeException;

    ResultCursor getSalesByDay(DateSource dt) throws DataExchangeException;

    ResultCursor getSalesByPeriod(DateSource dt) throws DataExchangeException;

    ResultCursor getActiveSet() throws DataExchangeException;

    DataRecord queryDocumentsFiltered(DataRecord doc) throws DataExchangeException;

    DataRecord queryDocumentsSorted(DataRecord doc) throws DataExchangeException;

    DataRecord queryDocumentsGrouped(DataRecord doc) throws DataExchangeException;

    DataRecord queryLinked(DataRecord doc) throws DataExchangeException;

    DataRecord saveWithCheckAlt(DataRecord doc) throws DataExchangeException;

    void removeDocument(DataRecord doc) throws DataExchangeException;

    /**
     * The four block methods address storage by an int adr. readBlock alone takes a flag and
     * returns a boolean, readRecord returns the block, and the two writes return nothing.
     */
    boolean readBlock(int adr, block block, boolean q) throws DatabaseException;

    block readRecord(int adr) throws DatabaseException;

    void writeBlock(int adr, block block) throws DatabaseException;

    void writeRecord(int adr, block block) throws DatabaseException;

    DataRecord saveWithValidation(DataRecord doc) throws DataExchangeException;

    DataRecord saveWithLog(DataRecord doc) throws DataExchangeException;

    DataRecord saveWithStatus(DataRecord doc) throws DataExchangeException;

    /**
     * Both totals queries take a date pair and a book pair. They differ only in the fifth
     * argument: source here, pos_numer in queryTotalsByPos.
     */
    RecordList queryTotals(DateSource date1, DateSource date2, int book1, int book2, int source, boolean first_flag) throws DataExchangeException;

    RecordList queryTotalsByPos(DateSource date1, DateSource date2, int book1, int book2, int pos_numer, boolean first_flag) throws DataExchangeException;

    RecordList queryCounts(int byte_1, int byte_2, boolean first_flag) throws DataExchangeException;

    DataRecord queryWithLimit(DataRecord doc) throws DataExchangeException;

    /**
     * The indexed methods key on a DocumentKind from the pos72db library. The two reads return
     * int, and writeIndexed takes two ints and a date.
     */
    int readIndexed(DocumentKind dokind, int adr) throws DatabaseException;

    int readIndexedValue(DocumentKind dokind, int adr) throws DatabaseException;

    void writeIndexed(DocumentKind dokind, int int_dat, DateSource date, int int_wyt) throws DatabaseException;

    /**
     * Takes one address with two blocks and a flag between them, unlike the single-block writes
     * above.
     */
    void writeBlockPair(int adr1, block block1, boolean first_flag, block block2) throws DatabaseException;

    /**
     * A plain int with no exception declared, unlike getCurrentCounter and getDefaultCounter,
     * which return a DataRecord.
     */
    int getCounter();

    void setObservers(DataObserver[] observers);

    DataRecord saveOperatorLimits(DataRecord doc) throws DataExchangeException;

    DataRecord queryDocumentsByParams(DataRecord doc) throws DataExchangeException;

    DataRecord queryDocumentsByFilter(Integer operator_id, DataRecord doc) throws DataExchangeException;

    DataRecord getDocumentById(DataRecord doc) throws DataExchangeException;

    DataRecord getDocumentByNumber(DataRecord doc) throws DataExchangeException;

    boolean isAvailable();

    DataRecord saveWithRounding(DataRecord doc) throws DataExchangeException;

    DataRecord saveWithDiscount(DataRecord doc) throws DataExchangeException;

    DataRecord saveWithPrint(DataRecord doc) throws DataExchangeException;

    ResultCursor getLastSync() throws DataExchangeException;

    /**
     * Demands an ArrayList, not a List, so a caller holding another List type must copy it first.
     */
    DataRecord queryByList(ArrayList<ConfigKey> ids) throws DataExchangeException;

    DataRecord queryByDateFlag(DateSource date1, int source, boolean flag2) throws DataExchangeException;

    /**
     * The only method declaring checked Exception, so every caller must catch or declare it, even
     * when an implementation throws only DataExchangeException.
     */
    DataRecord getDocumentsByDate(DateSource date1) throws Exception;

    DataRecord saveWithTax(DataRecord doc) throws DataExchangeException;

    ResultCursor getDayTotals() throws DataExchangeException;

    DataRecord saveWithMerge(DataRecord doc) throws DataExchangeException;

    DataRecord saveWithSplit(DataRecord doc) throws DataExchangeException;

    DataRecord saveWithJoin(DataRecord doc) throws DataExchangeException;

    DataRecord saveWithOrder(DataRecord doc) throws DataExchangeException;

    DataRecord saveWithGroup(DataRecord doc) throws DataExchangeException;

    DataRecord saveWithPriority(DataRecord doc) throws DataExchangeException;

    DataRecord saveWithTags(DataRecord doc) throws DataExchangeException;

    void saveLevels(RecordList levels) throws DataExchangeException;

    DataRecord saveWithExtras(DataRecord doc) throws DataExchangeException;

    /**
     * Both name lookups return String arrays rather than a cursor or record.
     */
    String[] getAvailableNames() throws DataExchangeException;

    String[] getAdditionalNames() throws DataExchangeException;

    RecordList getEntries() throws DataExchangeException;

    DataRecord saveWithCheckAltDocs(DataRecord doc) throws DataExchangeException;

    DataRecord getDocumentsFrom(DateSource date) throws DataExchangeException;

    DataRecord getDocumentsTo(DateSource date) throws DataExchangeException;

    /**
     * page and count are plain ints, and the contract sets no range for them.
     */
    ResultCursor queryPageByDate(DateSource date, int page, int count) throws DataExchangeException;

    DataRecord findByBarcode(DataRecord doc) throws DataExchangeException;

    DataRecord queryByName(DateSource number, String name) throws DataExchangeException;

    DataRecord getCurrentCounter(DateSource date) throws DataExchangeException;

    DataRecord getDefaultCounter() throws DataExchangeException;

    /**
     * saveSummary and saveLevels take a whole RecordList and return nothing, unlike the record
     * saves.
     */
    void saveSummary(RecordList summary) throws DataExchangeException;

    RecordList queryByPosition(int limit, DateSource date) throws DataExchangeException;

    DataRecord findUncheckedDocs(DataRecord doc) throws DataExchangeException;

    /**
     * The last error comes back as a DataRecord, and the call may itself fail with
     * DataExchangeException.
     */
    DataRecord getLastError() throws DataExchangeException;
}
