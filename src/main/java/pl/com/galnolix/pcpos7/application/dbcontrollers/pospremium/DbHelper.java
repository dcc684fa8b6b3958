package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.pos72db.DocumentRepository;
import pl.com.galnolix.pos72db.ReceiptDao;
import unnamed.ConfigException;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DbConnection;
import unnamed.DbSessionFactory;
import unnamed.DocumentTransfer;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.LoadCallback;
import unnamed.ObjectId;
import unnamed.QueryException;
import unnamed.RecordList;
import unnamed.ResultCursor;
import unnamed.ShiftStatus;

/**
 * The back-office's sessions (the shifts of table Shift) with their documents, and the states of
 * the shifts (ShiftStatus, stored as its toStatusCode). The methods close the connection at the
 * end when asked.
 */
public final class DbHelper {

    private DbHelper() {
    }

    private static DataMap session(DataRecord row, IdConverter converter) {
        return new DataMap().put("SessionId", converter.toId(row.getInt("ShiftId")))
                .put("PosId", converter.toId(row.getInt("PosId"))).put("OperatorId", row.getNullableId("OperatorId"))
                .put("Status", ShiftStatus.values()[row.getInt("Status")]).put("ShiftStart", row.getDate("ShiftStart"))
                .put("ShiftStop", row.getDate("ShiftStop"));
    }

    /** The sessions of the POS of that name ("": of every POS), the oldest first. */
    public static RecordList listSessions(DbConnection c, String posName, IdConverter converter, boolean close)
            throws ConfigException {
        try {
            ResultCursor rows = DbSessionFactory.query(c, "SELECT s.* FROM Shift s LEFT JOIN Pos p ON p.PosId = s.PosId "
                    + "WHERE ? = '' OR p.Name = ? ORDER BY s.ShiftStart, s.ShiftId", DbSessionFactory.params(posName, posName),
                    null, false);
            DataList sessions = new DataList(FieldType.STRUCT);
            while (rows.next()) {
                sessions.add(session(rows.getRecord(), converter));
            }
            return sessions;
        } finally {
            if (close) {
                c.close();
            }
        }
    }

    /**
     * The session with its documents (Documents); given a day, only the documents of that day.
     * QueryException when there is no such session.
     */
    public static DataRecord readSession(DbConnection c, ObjectId sessionId, DateSource day, LoadCallback callback)
            throws ConfigException {
        IdConverter converter = ApplicationContext.getIdConverter();
        DataRecord row = DbSessionFactory.readRecord(c, "SELECT * FROM Shift WHERE ShiftId = ?",
                DbSessionFactory.idParams(sessionId, converter), null, "Nie znaleziono sesji " + sessionId, false);
        List<Object> values = new ArrayList<>(List.of(converter.toDbId(sessionId)));
        String condition = "r.ShiftId = ?";
        if (day != null) {
            condition += " AND r.OperationDate >= ? AND r.OperationDate < ?";
            values.add(day.dateOnly());
            values.add(day.dateOnly().addDays(1));
        }
        DataList documents = new DataList(FieldType.STRUCT);
        ResultCursor found = DocumentRepository.openDocuments(c, condition, values, false);
        while (found.next()) {
            documents.add(found.getRecord());
        }
        return session(row, converter).put("Documents", documents);
    }

    /** The POS's active documents of the range, of the types whose codes are given (none: all). */
    public static ResultCursor openReceipts(ObjectId posId, DateSource from, DateSource to, List<ObjectId> codes,
            DbConnection c, boolean close) throws ConfigException {
        List<Object> values = new ArrayList<>();
        values.add(ApplicationContext.getIdConverter().toDbId(posId));
        String condition = "r.IsActive = 1 AND r.PosId = ?";
        if (!codes.isEmpty()) {
            condition += " AND r.Type IN (" + DocumentRepository.marks(codes, values) + ")";
        }
        return DocumentRepository.openDocuments(c, condition + DocumentRepository.dateRange(from, to, values), values,
                close);
    }

    /** The active documents of the document's shift, when that shift is in the state given (else none). */
    public static RecordList readRecords(DbConnection c, ObjectId documentId, ShiftStatus status, boolean close)
            throws ConfigException {
        try {
            DataList records = new DataList(FieldType.STRUCT);
            if (readShiftStatus(c, null, documentId, false) == status) {
                ResultCursor found = ReceiptDao.openForDay(documentId, null, null, c, false);
                while (found.next()) {
                    records.add(found.getRecord());
                }
            }
            return records;
        } finally {
            if (close) {
                c.close();
            }
        }
    }

    /** The state of the shift the document (its id holds its POS) belongs to. */
    public static ShiftStatus readShiftStatus(DbConnection c, ObjectId posId, ObjectId documentId, boolean close)
            throws ConfigException {
        try {
            List<Object> values = new ArrayList<>();
            DataRecord row = DbSessionFactory.findFirst(c, "SELECT s.Status FROM Receipt r JOIN Shift s ON "
                    + "s.ShiftId = r.ShiftId WHERE " + DocumentRepository.idCondition(documentId, values),
                    DbSessionFactory.params(values.toArray()), null, false);
            if (row == null) {
                throw new ConfigException("Dokument " + documentId + " nie należy do żadnej zmiany");
            }
            return ShiftStatus.values()[row.getInt("Status")];
        } finally {
            if (close) {
                c.close();
            }
        }
    }

    /** The document with its lines and the documents it was made from. */
    public static DataRecord readDocument(ObjectId documentId, DbConnection c, boolean close) throws QueryException {
        return DocumentRepository.readDocument(c, documentId, "", List.of(), true, true, close);
    }

    public static void updateShiftStatus(DbConnection c, ObjectId shiftId, int statusCode, boolean close)
            throws ConfigException {
        try {
            DbSessionFactory.executeUpdate(c, "UPDATE Shift SET Status = ? WHERE ShiftId = ?",
                    DbSessionFactory.params(statusCode, ApplicationContext.getIdConverter().toDbId(shiftId)), "", false);
        } finally {
            if (close) {
                c.close();
            }
        }
    }

    public static int toStatusCode(ShiftStatus status) {
        return status.ordinal();
    }

    // buy documents (BuyDocument) and their products (BuyProduct), copied between databases by id

    /** The rows of the table with an id above the marker, by id. */
    private static ResultCursor readAfter(DbConnection c, String table, String key, Integer marker, boolean close) {
        return DbSessionFactory.query(c, "SELECT * FROM " + table + " WHERE " + key + " > ? ORDER BY " + key,
                DbSessionFactory.params(marker == null ? 0 : marker), null, close);
    }

    /** The highest id of the table; 0 when it is empty. */
    private static Integer lastMarker(DbConnection c, String table, String key, boolean close) {
        try {
            return DbSessionFactory.findFirst(c, "SELECT MAX(" + key + ") AS Marker FROM " + table, null, null, false)
                    .getInt("Marker");
        } finally {
            if (close) {
                c.close();
            }
        }
    }

    /** Writes the row under its id (replacing a stored one); with strict a row without its id is an error. */
    private static void write(DbConnection c, String table, String key, DataRecord row, boolean strict,
            boolean identityInsert, boolean close) throws ConfigException {
        try {
            DocumentTransfer.writeRow(c, table, new String[] {key}, row, identityInsert, strict);
        } catch (RuntimeException e) {
            throw new ConfigException("Błąd zapisu " + table + ": " + e.getMessage(), e);
        } finally {
            if (close) {
                c.close();
            }
        }
    }

    public static ResultCursor readBuyDocumentsAfter(DbConnection c, Integer marker, boolean close) {
        return readAfter(c, "BuyDocument", "BuyDocumentId", marker, close);
    }

    public static Integer getLastBuyDocumentMarker(DbConnection c, boolean close) {
        return lastMarker(c, "BuyDocument", "BuyDocumentId", close);
    }

    public static void writeBuyDocument(DbConnection c, DataRecord document, boolean strict, boolean identityInsert,
            boolean close) throws ConfigException {
        write(c, "BuyDocument", "BuyDocumentId", document, strict, identityInsert, close);
    }

    public static ResultCursor readBuyProductsAfter(DbConnection c, Integer marker, boolean close) {
        return readAfter(c, "BuyProduct", "BuyProductId", marker, close);
    }

    public static Integer getLastBuyProductMarker(DbConnection c, boolean close) {
        return lastMarker(c, "BuyProduct", "BuyProductId", close);
    }

    public static void writeBuyProduct(DbConnection c, DataRecord product, boolean strict, boolean identityInsert,
            boolean close) throws ConfigException {
        write(c, "BuyProduct", "BuyProductId", product, strict, identityInsert, close);
    }

    /**
     * Copies the shift of the session (its ShiftId) from one database into the other; with strict a
     * shift the source lacks is an error.
     */
    public static void copyShift(DbConnection source, DbConnection target, DataRecord session, boolean strict,
            boolean close) throws ConfigException {
        try {
            int shiftId = ApplicationContext.getIdConverter().toDbId(session.getId("ShiftId"));
            if (DocumentTransfer.copyRows(source, target, "Shift", new String[] {"ShiftId"}, true, "ShiftId=?",
                    shiftId) == 0 && strict) {
                throw new ConfigException("Brak zmiany " + shiftId + " w bazie źródłowej");
            }
        } finally {
            if (close) {
                source.close();
                target.close();
            }
        }
    }
}
