/*
 * Builds document queries by composing a WHERE clause. Each public method picks a private helper
 * that turns its ids into a condition with placeholders, and open adds the IsActive filter and the
 * date range before DocumentRepository.openDocuments runs it and returns the cursor.
 * Single-document reads go straight to DocumentRepository.readDocument with an extra condition and
 * its values. Each call keeps one list of bound values, and every part appends its values in the
 * order its placeholders appear, so list and SQL stay aligned.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.List;

import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DbConnection;
import unnamed.DocumentType;
import unnamed.ObjectId;
import unnamed.QueryException;
import unnamed.RecordList;
import unnamed.ResultCursor;

/**
 * Reads the documents (receipts and the rest) of the POS database by POS, POS group, id, day or
 * link, in a date range (OperationDate, a null bound left open). The "All" forms give inactive
 * (deleted) documents too, the others only active ones. A "store" is a POS, as the receipt queries
 * name it; a day is the shift of a day-closure document. See DocumentRepository.
 */
public final class ReceiptDao {

    private ReceiptDao() {
    }

    /**
     * Composes the filter, then the condition, then the date range. The caller has already put the
     * condition's values in values, and dateRange appends the bounds' values after them, in the
     * same order as their placeholders. With all the filter is 1 = 1, so inactive rows pass.
     */
    private static ResultCursor open(DbConnection c, boolean close, boolean all, DateSource start, DateSource end,
            String condition, List<Object> values) throws QueryException {
        String where = (all ? "1 = 1" : "r.IsActive = 1") + " AND " + condition
                + DocumentRepository.dateRange(start, end, values);
        return DocumentRepository.openDocuments(c, where, values, close);
    }

    private static ResultCursor byPos(DbConnection c, boolean close, boolean all, DateSource start, DateSource end,
            List<ObjectId> posIds) throws QueryException {
        List<Object> values = new ArrayList<>();
        // marks adds one value per POS id while it builds the placeholder list; as an argument to
        // open it runs first, so these values precede the date range's.
        return open(c, close, all, start, end, "r.PosId IN (" + DocumentRepository.marks(posIds, values) + ")", values);
    }

    private static ResultCursor byGroups(DbConnection c, boolean close, DateSource start, DateSource end,
            List<ObjectId> groupIds) throws QueryException {
        List<Object> values = new ArrayList<>();
        // Always active documents only, reached through the POSes whose PosGroupId is listed; a
        // group with no POS yields nothing.
        return open(c, close, false, start, end, "r.PosId IN (SELECT PosId FROM Pos WHERE PosGroupId IN ("
                + DocumentRepository.marks(groupIds, values) + "))", values);
    }

    private static ResultCursor byIds(DbConnection c, boolean close, boolean all, DateSource start, DateSource end,
            List<ObjectId> ids) throws QueryException {
        List<Object> values = new ArrayList<>();
        List<String> each = new ArrayList<>();
        for (ObjectId id : ids) {
            each.add(DocumentRepository.idCondition(id, values));
        }
        // An empty list gives 1 = 0, so no documents; several ids are joined by OR, e.g. two ids
        // give (c1 OR c2) with the values of c1 before those of c2.
        return open(c, close, all, start, end, "(" + (each.isEmpty() ? "1 = 0" : String.join(" OR ", each)) + ")",
                values);
    }

    /** The documents of the shifts of the day-closure documents. */
    private static ResultCursor byDays(DbConnection c, boolean close, DateSource start, DateSource end,
            List<ObjectId> dayIds) throws QueryException {
        List<Object> values = new ArrayList<>();
        List<String> each = new ArrayList<>();
        for (ObjectId id : dayIds) {
            each.add(DocumentRepository.idCondition(id, values));
        }
        // The subquery takes the ShiftId of each matching day-closure row, so the result is every
        // active document sharing one of those shifts; any r. reference in the idCondition
        // fragments resolves to the inner Receipt. An empty list again gives 1 = 0.
        return open(c, close, false, start, end, "r.ShiftId IN (SELECT r.ShiftId FROM Receipt r WHERE "
                + (each.isEmpty() ? "1 = 0" : String.join(" OR ", each)) + ")", values);
    }

    private static ResultCursor linked(DbConnection c, boolean close, boolean all, ObjectId docId)
            throws QueryException {
        List<Object> values = new ArrayList<>();
        // decode splits the id into its integer parts, bound in order to l.PosId and l.ReceiptId;
        // with both bounds null no date range applies.
        for (int part : DocumentRepository.converter().decode(docId)) {
            values.add(part);
        }
        return open(c, close, all, null, null, "EXISTS (SELECT 1 FROM DocumentLink l WHERE l.SourcePosId = r.PosId "
                + "AND l.SourceReceiptId = r.ReceiptId AND l.PosId = ? AND l.ReceiptId = ?)", values);
    }

    /** The document (with its lines when withItems), active or not. */
    public static DataRecord readReceipt(ObjectId id, boolean withItems, DbConnection c, boolean close)
            throws QueryException {
        // No extra condition, so the document is found whether active or not.
        return DocumentRepository.readDocument(c, id, "", List.of(), withItems, false, close);
    }

    /** The document, if it was made (OperationDate) by the given time. */
    public static DataRecord readAtDate(ObjectId id, DateSource at, DbConnection c, boolean close)
            throws QueryException {
        // The time is the only extra value, for the condition's single placeholder.
        return DocumentRepository.readDocument(c, id, " AND r.OperationDate <= ?", List.of(at), true, false, close);
    }

    /** The document, if it was deleted (is not active). */
    public static DataRecord readDeletedReceipt(ObjectId id, DbConnection c, boolean close) throws QueryException {
        return DocumentRepository.readDocument(c, id, " AND r.IsActive = 0", List.of(), true, false, close);
    }

    /** The document, if it is a pay-in or a pay-out. */
    public static DataRecord readCashOperation(ObjectId id, DbConnection c, boolean close) throws QueryException {
        // The two codes fill the two placeholders in order.
        return DocumentRepository.readDocument(c, id, " AND r.Type IN (?, ?)",
                List.of(DocumentType.PAY_IN.getCode(), DocumentType.PAY_OUT.getCode()), true, false, close);
    }

    public static ResultCursor openForPos(DateSource start, DateSource end, List<ObjectId> posIds, DbConnection c,
            boolean close) throws QueryException {
        return byPos(c, close, false, start, end, posIds);
    }

    public static ResultCursor openForGroups(DateSource start, DateSource end, List<ObjectId> groupIds, DbConnection c,
            boolean close) throws QueryException {
        return byGroups(c, close, start, end, groupIds);
    }

    public static ResultCursor openForStores(DateSource start, DateSource end, List<ObjectId> storeIds, DbConnection c,
            boolean close) throws QueryException {
        // Same query as openForPos, with the store ids used as POS ids.
        return byPos(c, close, false, start, end, storeIds);
    }

    public static ResultCursor openForPosIdAll(DateSource start, DateSource end, ObjectId posId, DbConnection c,
            boolean close) throws QueryException {
        // all is true, so the POS's inactive documents come too.
        return byPos(c, close, true, start, end, List.of(posId));
    }

    public static ResultCursor openForPosId(DateSource start, DateSource end, ObjectId posId, DbConnection c,
            boolean close) throws QueryException {
        return byPos(c, close, false, start, end, List.of(posId));
    }

    public static ResultCursor openAll(DbConnection c, boolean close) throws QueryException {
        // Every document, active or not, with no date bounds.
        return open(c, close, true, null, null, "1 = 1", new ArrayList<>());
    }

    public static ResultCursor openForPosIdRange(ObjectId posId, DateSource start, DateSource end, DbConnection c,
            boolean close) throws QueryException {
        // Same query as openForPosId; only the argument order differs.
        return byPos(c, close, false, start, end, List.of(posId));
    }

    public static ResultCursor openForList(List<ObjectId> ids, DateSource start, DateSource end, DbConnection c,
            boolean close) throws QueryException {
        return byIds(c, close, false, start, end, ids);
    }

    public static ResultCursor openForListAll(List<ObjectId> ids, DateSource start, DateSource end, DbConnection c,
            boolean close) throws QueryException {
        return byIds(c, close, true, start, end, ids);
    }

    public static ResultCursor openForGroup(ObjectId groupId, DateSource start, DateSource end, DbConnection c,
            boolean close) throws QueryException {
        // Wraps the single group id in a list for byGroups.
        return byGroups(c, close, start, end, List.of(groupId));
    }

    public static ResultCursor openForGroupList(List<ObjectId> groupIds, DateSource start, DateSource end,
            DbConnection c, boolean close) throws QueryException {
        return byGroups(c, close, start, end, groupIds);
    }

    public static ResultCursor openForDayList(List<ObjectId> dayIds, DateSource start, DateSource end, DbConnection c,
            boolean close) throws QueryException {
        return byDays(c, close, start, end, dayIds);
    }

    public static ResultCursor openForDay(ObjectId dayId, DateSource start, DateSource end, DbConnection c,
            boolean close) throws QueryException {
        return byDays(c, close, start, end, List.of(dayId));
    }

    public static ResultCursor openForRange(List<ObjectId> ids, DateSource start, DateSource end, DbConnection c,
            boolean close) throws QueryException {
        // Same query as openForList.
        return byIds(c, close, false, start, end, ids);
    }

    public static ResultCursor openForRangeAll(List<ObjectId> ids, DateSource start, DateSource end, DbConnection c,
            boolean close) throws QueryException {
        return byIds(c, close, true, start, end, ids);
    }

    /** The active documents the given one was made from. */
    public static ResultCursor openDocuments(ObjectId docId, DbConnection c, boolean close) throws QueryException {
        return linked(c, close, false, docId);
    }

    /**
     * Like openDocuments, but inactive source documents are included.
     */
    public static ResultCursor openDocumentsAll(ObjectId docId, DbConnection c, boolean close) throws QueryException {
        return linked(c, close, true, docId);
    }

    /**
     * The POS's active documents of the range; documentType: their Type codes, comma-separated
     * (empty or null: all); notOnHold: not those held pending.
     */
    public static RecordList listFiltered(ObjectId posId, DateSource start, DateSource end, String documentType,
            boolean notOnHold, DbConnection c, boolean close) throws QueryException {
        List<Object> values = new ArrayList<>();
        String condition = "r.PosId = ?";
        // The POS's database id is bound first, matching r.PosId = ? at the head of the condition.
        values.add(DocumentRepository.converter().toDbId(posId));
        if (documentType != null && !documentType.trim().isEmpty()) {
            List<Integer> types = new ArrayList<>();
            // Parts are trimmed, e.g. " 1, 3" gives types 1 and 3 and two placeholders; a part
            // that is not an integer, such as the empty middle of 1,,3, makes Integer.valueOf
            // throw NumberFormatException before any query runs.
            for (String type : documentType.split(",")) {
                types.add(Integer.valueOf(type.trim()));
            }
            condition += " AND r.Type IN (" + DocumentRepository.marks(types, values) + ")";
        }
        if (notOnHold) {
            condition += " AND r.IsPending = 0";
        }
        // The opened cursor is turned into the RecordList returned.
        return DocumentRepository.list(open(c, close, false, start, end, condition, values));
    }
}
