/*
 * Declares the operations of the back-office store as one interface, with no state or logic of its
 * own. Single reads give a DataRecord. Lists give a RecordList, a ResultCursor or an array of
 * PosInfo or PosGroupInfo. Writes take a DataRecord and give back a DataRecord or an ObjectId.
 * Date ranges come as two DateSource values. Every method except release and the three DataMapper
 * factories declares ConfigException, so callers must handle it on each read and write.
 */
package unnamed;

import java.util.List;

/**
 * The database of the back-office (PosAdmin) application: documents, receipts and invoices, POS
 * terminals and groups, sessions, operators and the reference data they use.
 */
public interface DbController {

    DataRecord readFormula(ObjectId formulaId) throws ConfigException;

    void copyDocument(ObjectId fromDocumentId, ObjectId toDocumentId) throws ConfigException;

    DataRecord readReceipt(ObjectId receiptId) throws ConfigException;

    ResultCursor openReceiptCursor(ObjectId receiptId) throws ConfigException;

    DataRecord readCashDocument(ObjectId docId) throws ConfigException;

    DataRecord readDocumentDefault(ObjectId documentId) throws ConfigException;

    /**
     * Declares no checked exception, unlike the reads and writes, so it can be called from cleanup
     * code without a try block.
     */
    void release();

    RecordList listSessions() throws ConfigException;

    /**
     * Takes a LoadCallback with the date, the same pair of arguments that readDocumentAtDate
     * takes.
     */
    DataRecord readSession(ObjectId sessionId, DateSource operDate, LoadCallback loadCallback) throws ConfigException;

    DataRecord readOperator(ObjectId operatorId) throws ConfigException;

    /**
     * Takes the same POS id and two-date range as listReceiptsInRange, plus a list of ObjectIds;
     * listInvoices has this shape too.
     */
    RecordList listReceiptsBetween(ObjectId posId, DateSource fd, DateSource td, List<ObjectId> codes) throws ConfigException;

    RecordList listReceiptsInRange(ObjectId posId, DateSource fd, DateSource td) throws ConfigException;

    DataRecord readInvoice(ObjectId fakturaId) throws ConfigException;

    RecordList listInvoices(ObjectId posId, DateSource fd, DateSource td, List<ObjectId> codes) throws ConfigException;

    /**
     * Needs a ShiftStatus, the type that readShiftStatus returns for a document, so a caller can
     * read the status first and pass it here.
     */
    RecordList readDocumentRecords(ObjectId documentId, ShiftStatus type) throws ConfigException;

    DataRecord readDocumentBasic(ObjectId documentId) throws ConfigException;

    ShiftStatus readShiftStatus(ObjectId documentId) throws ConfigException;

    ResultCursor listVatRates() throws ConfigException;

    DataRecord readCompanyData() throws ConfigException;

    PosInfo[] listPos() throws ConfigException;

    PosGroupInfo[] listPosGroups() throws ConfigException;

    RecordList listPosRecords(boolean onlyWithGroup, boolean onlyActive) throws ConfigException;

    void deactivatePosGroup(ObjectId posGroupId) throws ConfigException;

    void deletePos(ObjectId posId) throws ConfigException;

    DataRecord readReceiptById(ObjectId docId) throws ConfigException;

    DataRecord readDocumentById(ObjectId docId) throws ConfigException;

    DataRecord savePosGroupRecord(DataRecord record) throws ConfigException;

    /**
     * The one save that also declares PosValidationException, so its callers catch two checked
     * exceptions where savePosGroupRecord needs one.
     */
    DataRecord savePosRecord(DataRecord record) throws ConfigException, PosValidationException;

    /**
     * Gives back an ObjectId, as saveDocument and saveDayClosure do, whereas the POS and group
     * saves give back a DataRecord.
     */
    ObjectId saveReceipt(DataRecord record) throws ConfigException;

    RecordList listPosGroupRecords(boolean onlyActive) throws ConfigException;

    ResultCursor listDocumentRecords(ObjectId documentId) throws ConfigException;

    ObjectId saveDocument(DataRecord record) throws ConfigException;

    ResultCursor openDocumentRecords(ObjectId documentId, DateSource dateTime) throws ConfigException;

    DataRecord readDocumentCopy(ObjectId docId) throws ConfigException;

    DataRecord readDocumentAtDate(ObjectId docId, DateSource dateTime, LoadCallback loadCallback) throws ConfigException;

    /**
     * Pairs with unlinkDocuments, which takes the same two ids in the same order.
     */
    void linkDocuments(ObjectId docId, ObjectId sourceId) throws ConfigException;

    void unlinkDocuments(ObjectId docId, ObjectId sourceId) throws ConfigException;

    ObjectId saveDayClosure(DataRecord dayClosure) throws ConfigException;

    ResultCursor listAuditEntries(ObjectId docId, DateSource fromDate, DateSource toDate) throws ConfigException;

    /**
     * These three factories declare no checked exception, so a mapper can be built before any
     * database call is made.
     */
    DataMapper createPosDataMapper();

    DataMapper createDelegatingDataMapper();

    DataMapper createDocumentDataMapper();

    /**
     * The only method that declares UnsupportedDocumentTypeException next to ConfigException; the
     * DocumentType comes before the id.
     */
    DataRecord readDocumentByType(DocumentType receiptType, ObjectId docId) throws UnsupportedDocumentTypeException, ConfigException;

    /**
     * The cursor methods from here on put the date range either first or after the id or list, so
     * check the argument order per method: openReceiptsForPosIdRange puts the id first,
     * openReceiptsForPosId puts it last.
     */
    ResultCursor openReceiptsForPos(DateSource startDate, DateSource endDate, List<ObjectId> posIds) throws ConfigException;

    ResultCursor openReceiptsForGroups(DateSource startDate, DateSource endDate, List<ObjectId> posGroupIds) throws ConfigException;

    ResultCursor openReceiptsForStores(DateSource startDate, DateSource endDate, List<ObjectId> storeIds) throws ConfigException;

    ResultCursor listPosGroupsSimple() throws ConfigException;

    ResultCursor listPosGroupsAll() throws ConfigException;

    ResultCursor openReceiptsForPosIdAll(DateSource startDate, DateSource endDate, ObjectId posId) throws ConfigException;

    ResultCursor openReceiptsForPosId(DateSource startDate, DateSource endDate, ObjectId posId) throws ConfigException;

    ResultCursor openAllReceipts() throws ConfigException;

    ResultCursor openReceiptsForPosIdRange(ObjectId posId, DateSource startDate, DateSource endDate) throws ConfigException;

    ResultCursor openReceiptsForList(List<ObjectId> receiptIds, DateSource startDate, DateSource endDate) throws ConfigException;

    ResultCursor openReceiptsForListAll(List<ObjectId> receiptIds, DateSource startDate, DateSource endDate) throws ConfigException;

    ResultCursor openReceiptsForGroup(ObjectId groupId, DateSource startDate, DateSource endDate) throws ConfigException;

    ResultCursor openReceiptsForGroupList(List<ObjectId> receiptIds, DateSource startDate, DateSource endDate) throws ConfigException;

    ResultCursor openReceiptsForDayList(List<ObjectId> dayIds, DateSource startDate, DateSource endDate) throws ConfigException;

    ResultCursor openReceiptsForDay(ObjectId dayReceiptId, DateSource startDate, DateSource endDate) throws ConfigException;

    ResultCursor openReceiptsForRange(List<ObjectId> rangeIds, DateSource startDate, DateSource endDate) throws ConfigException;

    ResultCursor openReceiptsForRangeAll(List<ObjectId> rangeIds, DateSource startDate, DateSource endDate) throws ConfigException;

    ResultCursor openDocumentsForPos(ObjectId posId, DateSource startDate, DateSource endDate) throws ConfigException;

    ResultCursor openDocumentsForList(List<ObjectId> rangeIds, DateSource startDate, DateSource endDate) throws ConfigException;

    ResultCursor openDocumentsForId(ObjectId docId) throws ConfigException;

    ResultCursor openDocumentsForIdAll(ObjectId docId) throws ConfigException;

    ResultCursor openDocumentsForListAll(List<ObjectId> rangeIds, DateSource startDate, DateSource endDate) throws ConfigException;

    /**
     * Takes a document type as a String and a notOnHold flag, where the other receipt lists take
     * ObjectIds.
     */
    RecordList listReceiptsFiltered(ObjectId posId, DateSource fd, DateSource td, String documentType, boolean notOnHold) throws ConfigException;
}
