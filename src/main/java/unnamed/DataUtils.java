package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Helpers for records, ids and column maps. */
public final class DataUtils {

    private DataUtils() {
    }

    /** The id of a record not yet saved. */
    public static ObjectId newRecordId() {
        return new ObjectId();
    }

    public static ObjectId newId() {
        return newRecordId();
    }

    public static ColumnMap newColumnMap() {
        return new ColumnMap();
    }

    public static ColumnMap createColumnMap() {
        return newColumnMap();
    }

    /** A copy of the record. */
    public static DataMap toDataMap(DataRecord record) {
        return new DataMap(record);
    }

    public static DataMap copy(DataRecord record) {
        return toDataMap(record);
    }

    /** A copy of `record` with the fields of `changes` put over it. */
    public static DataRecord merge(DataRecord record, DataRecord changes) {
        DataMap result = new DataMap(record);
        for (Iterator<DataField> it = changes.fields(); it.hasNext();) {
            result.put(it.next());
        }
        return result;
    }

    /** The record with the fields of `changes` put over it, as a DbRecord. */
    public static DbRecord convert(DbRecord record, DataMap changes) {
        return DbRecord.of(merge(record, changes));
    }

    public static DataRecord withVariables(DataRecord record, DataMap variables) {
        return merge(record, variables);
    }

    public static ResultCursor toCursor(List<? extends DataRecord> records) {
        return new ResultCursor(new ArrayList<>(records));
    }

    /** An int from a number, a numeric text, an id or a flag. */
    public static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        } else if (value instanceof ObjectId) {
            return ((ObjectId) value).intValue();
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        } else if (value instanceof Amount) {
            return ((Amount) value).intValue();
        }
        try {
            return new java.math.BigDecimal(String.valueOf(value).trim()).intValue();
        } catch (NumberFormatException e) {
            throw new DataFormatException("To nie jest liczba: " + value, e);
        }
    }

    public static int asInt(Object value) {
        return toInt(value);
    }

    /** As toInt; null stays null. */
    public static Integer toInteger(Object value) {
        return value == null ? null : toInt(value);
    }

    public static Integer toCount(Object value) {
        return toInteger(value);
    }
}
