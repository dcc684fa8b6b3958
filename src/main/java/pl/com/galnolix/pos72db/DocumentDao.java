package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.List;

import unnamed.ConfigException;
import unnamed.DataAccessException;
import unnamed.DataRecord;
import unnamed.DataUtils;
import unnamed.DateSource;
import unnamed.DbConnection;
import unnamed.DocumentException;
import unnamed.DocumentType;
import unnamed.IdConverter;
import unnamed.ObjectId;
import unnamed.QueryException;
import unnamed.ResultCursor;

/** Reads and saves the documents of the POS database by kind: formulas, invoices, receipts, day closures. */
public final class DocumentDao {

    /** The DocumentType code of a day closure (the daily fiscal report, "FiscalDaily"). */
    private static final int DAY_CLOSURE = 7;

    static final List<Integer> INVOICE_TYPES = List.of(DocumentType.INVOICE_FOR_CUSTUMER.getCode(),
            DocumentType.RECEIPT_REFUND_INVOICE.getCode(), DocumentType.INVOICE_VAT.getCode());

    private DocumentDao() {
    }

    public static DataRecord readFormula(ObjectId id, DbConnection c, boolean close) throws QueryException {
        return DocumentRepository.readDocument(c, id, " AND r.Type = ?", List.of(DocumentType.FORMULA.getCode()), true,
                false, close);
    }

    /** The POS's invoices of the range, of the types whose codes are given (none: every invoice type). */
    public static ResultCursor openInvoices(DbConnection c, ObjectId posId, DateSource start, DateSource end,
            List<ObjectId> codes, boolean close) throws QueryException, ConfigException, DataAccessException {
        List<Object> types = new ArrayList<>();
        for (ObjectId code : codes) {
            types.add(DocumentRepository.converter().toDbId(code));
        }
        List<Object> values = new ArrayList<>();
        values.add(DocumentRepository.converter().toDbId(posId));
        String condition = "r.IsActive = 1 AND r.PosId = ? AND r.Type IN ("
                + DocumentRepository.marks(types.isEmpty() ? INVOICE_TYPES : types, values) + ")"
                + DocumentRepository.dateRange(start, end, values);
        return DocumentRepository.openDocuments(c, condition, values, close);
    }

    /** The document without its lines. */
    public static DataRecord readBasic(DbConnection c, ObjectId id, boolean close) throws QueryException {
        return DocumentRepository.readDocument(c, id, "", List.of(), false, false, close);
    }

    /** The receipt (with its lines when withItems); DocumentException when the document is of another kind. */
    public static DataRecord readReceipt(DbConnection c, ObjectId id, boolean withItems, boolean close)
            throws QueryException, DocumentException {
        DataRecord document = DocumentRepository.readDocument(c, id, "", List.of(), withItems, false, close);
        if (document.getInt("Type") != DocumentType.RECEIPT.getCode()) {
            throw new DocumentException("Dokument " + id + " nie jest paragonem");
        }
        return document;
    }

    /** Saves a receipt with its lines (a new one without DocumentId); gives its id. */
    public static ObjectId saveReceipt(DataRecord receipt, DbConnection c, String source, boolean close)
            throws QueryException {
        return DocumentRepository.save(receipt, receipt.getNullableId("DocumentId"), DocumentType.RECEIPT.getCode(),
                true, source, true, c, close);
    }

    /** The document with its lines as a new document: its id empty, to be saved as a copy. */
    public static DataRecord readCopy(ObjectId id, IdConverter converter, DbConnection c, boolean close)
            throws QueryException {
        return DataUtils.merge(DocumentRepository.readDocument(c, id, "", List.of(), true, false, close),
                new unnamed.DataMap().put("DocumentId", converter.newId()));
    }

    /**
     * Saves a day closure (a new one without DocumentId), its lines only withItems, in one
     * transaction when inTransaction; gives its id.
     */
    public static ObjectId saveDayClosure(DbConnection c, DataRecord closure, boolean withItems, String source,
            IdConverter converter, boolean inTransaction, boolean close) throws QueryException {
        return DocumentRepository.save(closure, closure.getNullableId("DocumentId"), DAY_CLOSURE, withItems, source,
                inTransaction, c, close);
    }

    public static ResultCursor openDocumentsForPos(ObjectId posId, DateSource start, DateSource end, DbConnection c,
            boolean close) throws QueryException, ConfigException, DataAccessException {
        return ReceiptDao.openForPosId(start, end, posId, c, close);
    }

    public static ResultCursor openDocumentsForList(List<ObjectId> ids, DateSource start, DateSource end,
            DbConnection c, boolean close) throws QueryException, ConfigException, DataAccessException {
        return ReceiptDao.openForList(ids, start, end, c, close);
    }

    public static ResultCursor openDocumentsForListAll(List<ObjectId> ids, DateSource start, DateSource end,
            DbConnection c, boolean close) throws QueryException, ConfigException, DataAccessException {
        return ReceiptDao.openForListAll(ids, start, end, c, close);
    }
}
