package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Copies POS documents and session data between two databases of the same schema. A row goes
 * over with all its columns and replaces the target's row of the same key, or is added; ids are
 * the source's. A document is a Receipt row {PosId, ReceiptId} with its ReceiptItem,
 * ReceiptPayment and DocItemExt rows. The connections are closed at the end when asked.
 */
public final class DocumentTransfer {

    private static final String[] RECEIPT_KEY = {"PosId", "ReceiptId"};

    private DocumentTransfer() {
    }

    /**
     * Writes the row into the table: an UPDATE of its other columns when the target holds its key,
     * else an INSERT (identityInsert: with SQL Server's switch for an explicit identity value).
     * A row without a value for a key column is not written: false, or with strict a
     * DocumentTransferException.
     */
    public static boolean writeRow(DbConnection target, String table, String[] keys, DataRecord row,
            boolean identityInsert, boolean strict) {
        List<Object> keyValues = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        for (String key : keys) {
            if (!row.hasValue(key)) {
                if (strict) {
                    throw new DocumentTransferException("Rekord tabeli " + table + " bez klucza " + key);
                }
                return false;
            }
            keyValues.add(row.getValue(key));
            where.append(where.length() == 0 ? "" : " AND ").append(key).append("=?");
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Iterator<DataField> it = row.fields(); it.hasNext();) {
            DataField field = it.next();
            if (!isKey(keys, field.getName())) {
                columns.add(field.getName());
                values.add(field.getValue());
            }
        }
        boolean present = DbSessionFactory.findFirst(target, "SELECT 1 FROM " + table + " WHERE " + where,
                DbSessionFactory.params(keyValues.toArray()), null, false) != null;
        if (present) {
            if (!columns.isEmpty()) {
                values.addAll(keyValues);
                DbSessionFactory.executeUpdate(target, "UPDATE " + table + " SET " + String.join("=?, ", columns)
                        + "=? WHERE " + where, DbSessionFactory.params(values.toArray()), "", false);
            }
        } else {
            List<String> all = new ArrayList<>(List.of(keys));
            all.addAll(columns);
            keyValues.addAll(values);
            DbSessionFactory.executeUpdate(target, (identityInsert ? "SET IDENTITY_INSERT " + table + " ON; " : "")
                    + "INSERT INTO " + table + " (" + String.join(", ", all) + ") VALUES ("
                    + "?, ".repeat(all.size() - 1) + "?)" + (identityInsert ? "; SET IDENTITY_INSERT " + table + " OFF" : ""),
                    DbSessionFactory.params(keyValues.toArray()), "", false);
        }
        return true;
    }

    private static boolean isKey(String[] keys, String name) {
        for (String key : keys) {
            if (key.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** Copies the rows of the table that `where` (with its '?' values) selects; gives their number. */
    public static int copyRows(DbConnection source, DbConnection target, String table, String[] keys,
            boolean identityInsert, String where, Object... values) {
        ResultCursor rows = DbSessionFactory.query(source, "SELECT * FROM " + table + " WHERE " + where,
                DbSessionFactory.params(values), null, false);
        int count = 0;
        while (rows.next()) {
            if (writeRow(target, table, keys, rows.getRecord(), identityInsert, false)) {
                count++;
            }
        }
        rows.close();
        return count;
    }

    private static void close(boolean close, DbConnection... connections) {
        if (close) {
            for (DbConnection c : connections) {
                c.close();
            }
        }
    }

    /** The Receipt row and its lines; ModifiedBy becomes whomp (when given). */
    private static int copyReceipt(DbConnection source, DbConnection target, int posId, int receiptId, String whomp) {
        int count = copyRows(source, target, "Receipt", RECEIPT_KEY, false, "PosId=? AND ReceiptId=?", posId,
                receiptId);
        if (count > 0 && whomp != null) {
            DbSessionFactory.executeUpdate(target, "UPDATE Receipt SET ModifiedBy=? WHERE PosId=? AND ReceiptId=?",
                    DbSessionFactory.params(whomp, posId, receiptId), "", false);
        }
        copyRows(source, target, "ReceiptItem", new String[] {"PosId", "ReceiptId", "ItemNo"}, false,
                "PosId=? AND ReceiptId=?", posId, receiptId);
        copyRows(source, target, "ReceiptPayment", new String[] {"ReceiptPaymentId"}, false,
                "PosId=? AND ReceiptId=?", posId, receiptId);
        copyRows(source, target, "DocItemExt", new String[] {"PosId", "ReceiptId", "ItemNo"}, false,
                "PosId=? AND ReceiptId=?", posId, receiptId);
        return count;
    }

    /**
     * Copies one row {PosId, id} of a table keyed by PosId and idColumn. With strict an id that
     * the source does not hold is a DocumentTransferException.
     */
    private static void copyPosRow(DbConnection source, DbConnection target, String table, String idColumn,
            ObjectId id, String whomp, IdConverter codec, boolean strict, boolean close) {
        try {
            int[] parts = codec.decode(id);
            int copied = "Receipt".equals(table) ? copyReceipt(source, target, parts[0], parts[1], whomp)
                    : copyRows(source, target, table, new String[] {"PosId", idColumn}, false,
                            "PosId=? AND " + idColumn + "=?", parts[0], parts[1]);
            if (copied == 0 && strict) {
                throw new DocumentTransferException("Brak w bazie źródłowej: " + table + " " + id);
            }
        } catch (DataAccessException | QueryException | ArrayIndexOutOfBoundsException e) {
            throw new DocumentTransferException("Błąd kopiowania " + table + " " + id + ": " + e.getMessage(), e);
        } finally {
            close(close, source, target);
        }
    }

    /**
     * Copies the document with the session whose latest document it is (PosSession.DocId); on SQL
     * Server the session's identity key goes in with IDENTITY_INSERT.
     */
    public static void copyDocument(DbConnection source, DbConnection target, ObjectId documentId, String whomp,
            IdConverter codec, boolean strict, boolean close) {
        copyPosRow(source, target, "Receipt", "ReceiptId", documentId, whomp, codec, strict, false);
        try {
            int[] parts = codec.decode(documentId);
            copyRows(source, target, "PosSession", new String[] {"SessionId"},
                    target.getVendor() == DbVendor.MS_SQL_SERVER, "PosId=? AND DocId=?", parts[0], parts[1]);
        } catch (DataAccessException | QueryException e) {
            throw new DocumentTransferException("Błąd kopiowania sesji dokumentu " + documentId + ": " + e.getMessage(), e);
        } finally {
            close(close, source, target);
        }
    }

    public static void copyFiscalReport(DbConnection source, DbConnection target, ObjectId reportId, String whomp,
            IdConverter codec, boolean strict, boolean close) {
        copyPosRow(source, target, "FiscalReport", "FiscalReportId", reportId, whomp, codec, strict, close);
    }

    public static void copySessionEvent(DbConnection source, DbConnection target, ObjectId eventId, String whomp,
            IdConverter codec, boolean strict, boolean close) {
        copyPosRow(source, target, "SessionEvent", "EventId", eventId, whomp, codec, strict, close);
    }

    /**
     * Copies the documents of the kind that the target does not hold yet, with their lines.
     * isMsSql and isPg name the target's server (nothing here differs between them).
     */
    public static void copyDocumentsOfKind(DbConnection source, DbConnection target, DocumentKind kind,
            IdConverter codec, boolean isPg, boolean isMsSql, boolean close) {
        try {
            ResultCursor documents = DbSessionFactory.query(source, "SELECT PosId, ReceiptId FROM Receipt WHERE Type=?"
                    + " ORDER BY PosId, ReceiptId", DbSessionFactory.params(kind.getCode()), null, false);
            while (documents.next()) {
                DataRecord doc = documents.getRecord();
                if (DbSessionFactory.findFirst(target, "SELECT 1 FROM Receipt WHERE PosId=? AND ReceiptId=?",
                        DbSessionFactory.params(doc.getInt("PosId"), doc.getInt("ReceiptId")), null, false) == null) {
                    copyReceipt(source, target, doc.getInt("PosId"), doc.getInt("ReceiptId"), null);
                }
            }
        } catch (DataAccessException | QueryException e) {
            throw new DocumentTransferException("Błąd kopiowania dokumentów " + kind + ": " + e.getMessage(), e);
        } finally {
            close(close, source, target);
        }
    }

    /**
     * Copies the session data of the POS (all POSes when posId is null): its sessions (PosSession)
     * with their shifts, documents, fiscal reports and events. Without always only the sessions the
     * target lacks are copied. On SQL Server (isMsSql) the identity keys go in with IDENTITY_INSERT.
     * With strict a session whose shift the source lacks is a DocumentTransferException.
     */
    public static void copySessionData(DbConnection source, DbConnection target, ObjectId posId, String whomp,
            IdConverter codec, boolean isPg, boolean isMsSql, boolean close, boolean strict, boolean always) {
        try {
            ResultCursor sessions = posId == null
                    ? DbSessionFactory.query(source, "SELECT * FROM PosSession ORDER BY SessionId", null, null, false)
                    : DbSessionFactory.query(source, "SELECT * FROM PosSession WHERE PosId=? ORDER BY SessionId",
                            DbSessionFactory.params(codec.toDbId(posId)), null, false);
            while (sessions.next()) {
                DataRecord session = sessions.getRecord();
                int sessionId = session.getInt("SessionId");
                if (!always && DbSessionFactory.findFirst(target, "SELECT 1 FROM PosSession WHERE SessionId=?",
                        DbSessionFactory.params(sessionId), null, false) != null) {
                    continue;
                }
                if (session.hasValue("ShiftId") && copyRows(source, target, "Shift", new String[] {"ShiftId"},
                        isMsSql, "ShiftId=?", session.getInt("ShiftId")) == 0 && strict) {
                    throw new DocumentTransferException("Brak zmiany " + session.getInt("ShiftId") + " sesji "
                            + sessionId);
                }
                ResultCursor documents = DbSessionFactory.query(source, "SELECT PosId, ReceiptId FROM Receipt"
                        + " WHERE PosId=? AND ShiftId=?", DbSessionFactory.params(session.getInt("PosId"),
                                session.getValue("ShiftId")), null, false);
                while (documents.next()) {
                    copyReceipt(source, target, documents.getRecord().getInt("PosId"),
                            documents.getRecord().getInt("ReceiptId"), whomp);
                }
                writeRow(target, "PosSession", new String[] {"SessionId"}, session, isMsSql, strict);
                copyRows(source, target, "FiscalReport", new String[] {"PosId", "FiscalReportId"}, false,
                        "SessionId=?", sessionId);
                copyRows(source, target, "SessionEvent", new String[] {"PosId", "EventId"}, false, "SessionId=?",
                        sessionId);
            }
        } catch (DataAccessException | QueryException e) {
            throw new DocumentTransferException("Błąd kopiowania danych sesji: " + e.getMessage(), e);
        } finally {
            close(close, source, target);
        }
    }
}
