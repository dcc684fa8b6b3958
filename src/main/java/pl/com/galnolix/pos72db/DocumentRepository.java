package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.List;

import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataUtils;
import unnamed.DateSource;
import unnamed.DbConnection;
import unnamed.DbSessionFactory;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.IdSequenceFactory;
import unnamed.ObjectId;
import unnamed.QueryException;
import unnamed.RecordList;
import unnamed.ResultCursor;

/**
 * The documents of the POS database: a Receipt row each, its id {PosId, ReceiptId}, its kind in
 * Type, its lines in ReceiptItem and the documents it was made from in DocumentLink. A document
 * record has the Receipt columns (see DocumentMapper); read with its lines it has the list Items,
 * with its sources the list Sources. The other document libraries read and write through here.
 * The methods close the connection at the end when asked (close).
 */
public final class DocumentRepository {

    private static IdConverter converter = IdSequenceFactory.getConverter();

    private DocumentRepository() {
    }

    /** The converter of the ids the document and POS libraries give (PosRepository's too). */
    public static void init(IdConverter idConverter) {
        converter = idConverter;
        PosRepository.setIdConverter(idConverter);
    }

    static IdConverter converter() {
        return converter;
    }

    /** "(r.PosId = ? AND r.ReceiptId = ?)" for the id, its two parts added to values. */
    public static String idCondition(ObjectId id, List<Object> values) {
        int[] parts = converter.decode(id);
        values.add(parts[0]);
        values.add(parts[1]);
        return "(r.PosId = ? AND r.ReceiptId = ?)";
    }

    /** "?, ?, ..." for the values, added to values (ids as their database value). */
    public static String marks(List<?> items, List<Object> values) {
        StringBuilder marks = new StringBuilder();
        for (Object item : items) {
            marks.append(marks.length() == 0 ? "?" : ", ?");
            values.add(item instanceof ObjectId ? converter.toDbId((ObjectId) item) : item);
        }
        return marks.length() == 0 ? "NULL" : marks.toString();
    }

    /** " AND r.OperationDate >= ? AND r.OperationDate <= ?" for the dates given (null: no bound). */
    public static String dateRange(DateSource from, DateSource to, List<Object> values) {
        String range = "";
        if (from != null) {
            range += " AND r.OperationDate >= ?";
            values.add(from);
        }
        if (to != null) {
            range += " AND r.OperationDate <= ?";
            values.add(to);
        }
        return range;
    }

    /** The documents meeting the condition on Receipt r, in date order. */
    public static ResultCursor openDocuments(DbConnection c, String condition, List<Object> values, boolean close)
            throws QueryException {
        return DbSessionFactory.query(c, "SELECT r.* FROM Receipt r WHERE " + condition
                + " ORDER BY r.OperationDate, r.PosId, r.ReceiptId", DbSessionFactory.params(values.toArray()),
                new DocumentMapper(converter, true), close);
    }

    /** The document of that id meeting the condition ("" for none); QueryException when there is none. */
    public static DataRecord readDocument(DbConnection c, ObjectId id, String condition, List<Object> conditionValues,
            boolean withItems, boolean withSources, boolean close) throws QueryException {
        try {
            List<Object> values = new ArrayList<>();
            String where = idCondition(id, values) + condition;
            values.addAll(conditionValues);
            ResultCursor found = openDocuments(c, where, values, false);
            if (!found.next()) {
                throw new QueryException("Nie znaleziono dokumentu " + id);
            }
            DataMap document = new DataMap(found.getRecord());
            if (withItems) {
                document.put("Items", list(openItems(c, id, null, false)));
            }
            if (withSources) {
                List<Object> linked = new ArrayList<>();
                document.put("Sources", list(openDocuments(c, "EXISTS (SELECT 1 FROM DocumentLink l WHERE "
                        + "l.SourcePosId = r.PosId AND l.SourceReceiptId = r.ReceiptId AND l.PosId = ? AND l.ReceiptId = ?)",
                        linkValues(id, linked), false)));
            }
            return document;
        } finally {
            if (close) {
                c.close();
            }
        }
    }

    private static List<Object> linkValues(ObjectId id, List<Object> values) {
        for (int part : converter.decode(id)) {
            values.add(part);
        }
        return values;
    }

    /** The lines of the document; with at, only those made by then. */
    static ResultCursor openItems(DbConnection c, ObjectId id, DateSource at, boolean close) throws QueryException {
        try {
            List<Object> values = linkValues(id, new ArrayList<>());
            String sql = "SELECT * FROM ReceiptItem WHERE PosId = ? AND ReceiptId = ?";
            if (at != null) {
                sql += " AND Creation <= ?";
                values.add(at);
            }
            return DbSessionFactory.query(c, sql + " ORDER BY ItemNo", DbSessionFactory.params(values.toArray()),
                    new DocumentMapper(converter, false), close);
        } catch (Exception e) {
            if (close) {
                c.close();
            }
            throw e;
        }
    }

    static RecordList list(ResultCursor cursor) {
        DataList list = new DataList(FieldType.STRUCT);
        while (cursor.next()) {
            list.add(cursor.getRecord());
        }
        return list;
    }

    private static Object field(DataRecord record, String name) {
        return record.hasField(name) ? record.getValue(name) : null;
    }

    /**
     * Writes the document (and, withItems, its lines in place of the stored ones) under id: over
     * the stored document, or as a new one when there is none. An empty id is the next ReceiptId
     * of the document's PosId. Type defaults to defaultType, IsActive follows IsDeleted. With
     * inTransaction it is all one transaction.
     */
    static ObjectId save(DataRecord document, ObjectId id, int defaultType, boolean withItems, String source,
            boolean inTransaction, DbConnection c, boolean close) throws QueryException {
        try {
            if (inTransaction) {
                c.beginTransaction();
            }
            if (id == null || id.isEmpty()) {
                int posId = DataUtils.toInt(document.getValue("PosId"));
                DataRecord last = DbSessionFactory.findFirst(c, "SELECT COALESCE(MAX(ReceiptId), 0) + 1 AS NextId "
                        + "FROM Receipt WHERE PosId = ?", DbSessionFactory.params(posId), null, false);
                id = converter.toId(posId, last.getInt("NextId"));
            }
            Object type = field(document, "Type") == null ? defaultType : field(document, "Type");
            int active = Boolean.TRUE.equals(document.hasField("IsDeleted") ? document.getBoolean("IsDeleted") : null)
                    ? 0 : 1;
            Object pending = field(document, "IsPending") == null ? 0 : DataUtils.toInt(field(document, "IsPending"));
            List<Object> values = new ArrayList<>(List.of(type));
            for (String name : new String[] { "DocNr", "OperationDate", "OperatorId", "ShiftId", "Total" }) {
                Object value = field(document, name);
                values.add(value instanceof ObjectId ? converter.toDbId((ObjectId) value) : value);
            }
            values.addAll(List.of(active, pending));
            values.add(field(document, "ExternalId"));
            values.add(source);
            linkValues(id, values);
            int updated = DbSessionFactory.executeUpdate(c, "UPDATE Receipt SET Type = ?, DocNr = ?, OperationDate = ?, "
                    + "OperatorId = ?, ShiftId = ?, Total = ?, IsActive = ?, IsPending = ?, ExternalId = ?, "
                    + "ModifiedBy = ?, LastUpdate = getdate() WHERE PosId = ? AND ReceiptId = ?",
                    DbSessionFactory.params(values.toArray()), "", false);
            if (updated == 0) {
                DbSessionFactory.executeUpdate(c, "INSERT INTO Receipt (Type, DocNr, OperationDate, OperatorId, ShiftId, "
                        + "Total, IsActive, IsPending, ExternalId, ModifiedBy, PosId, ReceiptId, Creation, LastUpdate) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, getdate(), getdate())",
                        DbSessionFactory.params(values.toArray()), "", false);
            }
            if (withItems && document.hasField("Items")) {
                DbSessionFactory.executeUpdate(c, "DELETE FROM ReceiptItem WHERE PosId = ? AND ReceiptId = ?",
                        DbSessionFactory.params(linkValues(id, new ArrayList<>()).toArray()), "", false);
                RecordList items = document.getList("Items");
                for (int i = 0; i < items.size(); i++) {
                    DataRecord item = (DataRecord) items.get(i);
                    List<Object> itemValues = linkValues(id, new ArrayList<>());
                    itemValues.add(i + 1);
                    for (String name : new String[] { "ProductId", "Name", "Quantity", "Price", "Value", "Creation" }) {
                        itemValues.add(field(item, name));
                    }
                    DbSessionFactory.executeUpdate(c, "INSERT INTO ReceiptItem (PosId, ReceiptId, ItemNo, ProductId, "
                            + "Name, Quantity, Price, Value, Creation) VALUES (?, ?, ?, ?, ?, ?, ?, ?, "
                            + "COALESCE(?, getdate()))", DbSessionFactory.params(itemValues.toArray()), "", false);
                }
            }
            if (inTransaction) {
                c.commit();
            }
            return id;
        } catch (java.sql.SQLException e) {
            throw new QueryException("Nie można zatwierdzić zapisu dokumentu " + id + ": " + e.getMessage(), e);
        } finally {
            if (inTransaction) {
                c.abort();
            }
            if (close) {
                c.close();
            }
        }
    }

    /** Copies the document, with its lines, to the id given (over a document stored there). */
    public static void copyDocument(ObjectId fromId, ObjectId toId, IdConverter idConverter, DbConnection c,
            boolean close) throws QueryException {
        try {
            DataRecord document = readDocument(c, fromId, "", List.of(), true, false, false);
            save(document, toId, 0, true, "", true, c, false);
        } finally {
            if (close) {
                c.close();
            }
        }
    }

    /** Saves the document with its lines: a new one without DocumentId. Gives its id. */
    public static ObjectId saveDocument(DataRecord document, IdConverter idConverter, String source, DbConnection c,
            boolean close) throws QueryException {
        return save(document, field(document, "DocumentId") == null ? null : document.getId("DocumentId"), 0, true,
                source, true, c, close);
    }

    /** The document's lines made by the given time. */
    public static ResultCursor openRecordsAt(ObjectId id, DateSource at, DbConnection c, boolean close)
            throws QueryException {
        return openItems(c, id, at, close);
    }

    public static ResultCursor openRecords(ObjectId id, DbConnection c, boolean close) throws QueryException {
        return openItems(c, id, null, close);
    }
}
