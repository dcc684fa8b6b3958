package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.List;

import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DbConnection;
import unnamed.DbSessionFactory;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.ObjectId;
import unnamed.QueryException;
import unnamed.RecordList;
import unnamed.ResultCursor;

/** Names under which the numbering formats of documents are kept (group 'DocFormatNumber' of Config). */
public final class DocNumberFormats {

    private DocNumberFormats() {
    }

    /** The format of a kind: the kind's name. */
    public static String formatName(DocumentKind kind) {
        return kind.name();
    }

    /** The format of one subtype of a kind: the kind's name and the subtype, e.g. FAKTURA_VAT_1. */
    public static String formatNameForSubtype(DocumentKind kind, int subtype) {
        return formatName(kind) + "_" + subtype;
    }

    /**
     * The invoice (a document of an invoice type) with its lines and, withSources, the documents
     * it was made from (Sources); QueryException when there is no such invoice.
     */
    public static DataRecord readInvoice(DbConnection c, ObjectId id, boolean withSources, boolean close)
            throws QueryException {
        return DocumentRepository.readDocument(c, id, " AND r.Type IN (?, ?, ?)", List.copyOf(DocumentDao.INVOICE_TYPES),
                true, withSources, close);
    }

    /**
     * Stores the last number of a document series (type, collection, period starting at the date,
     * table DocNumber). onlyGreater keeps a higher number already stored.
     */
    public static void saveLastNumber(int docType, int collectionId, DateSource periodStart, int number,
            DbConnection c, boolean onlyGreater, boolean close) {
        try {
            DataRecord stored = DbSessionFactory.findFirst(c, "SELECT LastNumber FROM DocNumber WHERE DocType=?"
                    + " AND CollectionId=? AND PeriodStart=?", DbSessionFactory.params(docType, collectionId,
                            periodStart), null, false);
            if (stored == null) {
                DbSessionFactory.executeUpdate(c, "INSERT INTO DocNumber (LastNumber, DocType, CollectionId,"
                        + " PeriodStart) VALUES (?, ?, ?, ?)", DbSessionFactory.params(number, docType, collectionId,
                                periodStart), "", false);
            } else if (!onlyGreater || stored.getInt("LastNumber") < number) {
                DbSessionFactory.executeUpdate(c, "UPDATE DocNumber SET LastNumber=? WHERE DocType=? AND"
                        + " CollectionId=? AND PeriodStart=?", DbSessionFactory.params(number, docType, collectionId,
                                periodStart), "", false);
            }
        } finally {
            if (close) {
                c.close();
            }
        }
    }

    /** The document's text of that kind (ReceiptDescription.DescType), "" when it has none. */
    public static String getDescription(DbConnection c, ObjectId id, int type, IdConverter idConverter, boolean close)
            throws QueryException {
        try {
            int[] posAndId = idConverter.toPosAndId(id);
            DataRecord found = DbSessionFactory.findFirst(c, "SELECT Description FROM ReceiptDescription "
                    + "WHERE PosId = ? AND ReceiptId = ? AND DescType = ?",
                    DbSessionFactory.params(posAndId[0], posAndId[1], type), null, false);
            return found == null || found.getString("Description") == null ? "" : found.getString("Description");
        } finally {
            if (close) {
                c.close();
            }
        }
    }

    /** The document's texts as {Type, Description} records, by kind. */
    public static RecordList getDescriptionTable(DbConnection c, ObjectId id, IdConverter idConverter, boolean close)
            throws QueryException {
        try {
            List<Object> values = new ArrayList<>();
            for (int part : idConverter.toPosAndId(id)) {
                values.add(part);
            }
            ResultCursor rows = DbSessionFactory.query(c, "SELECT DescType, Description FROM ReceiptDescription "
                    + "WHERE PosId = ? AND ReceiptId = ? ORDER BY DescType", DbSessionFactory.params(values.toArray()),
                    null, false);
            DataList table = new DataList(FieldType.STRUCT);
            try {
                while (rows.next()) {
                    table.add(new DataMap().put("Type", rows.getRecord().getInteger("DescType"))
                            .put("Description", rows.getRecord().getString("Description")));
                }
            } finally {
                rows.close();
            }
            return table;
        } finally {
            if (close) {
                c.close();
            }
        }
    }
}
