/*
 * Defines a record through two abstract lookups, getField and fields, and builds every other
 * accessor on them. Presence checks go through getField, while the typed getters go through field
 * and getValue, which throw on a missing name, and then convert the raw value. Many getters are
 * plain aliases of another one. The numeric getters and getId pass through getNumber, and the
 * timestamp getter passes through getDate.
 */
package unnamed;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;

/**
 * A record: named fields, looked up without regard to case. A missing field is a
 * DataAccessException; a null value gives null (0 and false for the primitive getters).
 */
public interface DataRecord {

    /** The field, or null when the record has none of that name. */
    DataField getField(String name);

    Iterator<DataField> fields();

    default Iterator<DataField> fieldIterator() {
        return fields();
    }

    default boolean hasField(String name) {
        return getField(name) != null;
    }

    default boolean has(String name) {
        return hasField(name);
    }

    default boolean hasKey(String name) {
        return hasField(name);
    }

    default boolean contains(String name) {
        return hasField(name);
    }

    default boolean containsKey(String name) {
        return hasField(name);
    }

    /** Present and not null. */
    default boolean hasValue(String name) {
        DataField f = getField(name);
        return f != null && f.getValue() != null;
    }

    default boolean isNotNull(String name) {
        return hasValue(name);
    }

    default FieldType getFieldType(String name) {
        return field(name).getType();
    }

    default DataField field(String name) {
        DataField f = getField(name);
        // A missing field throws here, while a present field holding null passes through the
        // getters as null.
        if (f == null) {
            throw new DataAccessException("Brak pola " + name);
        }
        return f;
    }

    default Object getValue(String name) {
        return field(name).getValue();
    }

    default Object get(String name) {
        return getValue(name);
    }

    default Object getObject(String name) {
        return getValue(name);
    }

    default String getString(String name) {
        Object v = getValue(name);
        return v == null ? null : v.toString();
    }

    default String getText(String name) {
        return getString(name);
    }

    default Number getNumber(String name) {
        Object v = getValue(name);
        // Conversion order: a Number as it is (null too, since casting null succeeds), a Boolean
        // as 1 or 0, an Amount as its decimal, an ObjectId as its int, and anything else parsed
        // from its trimmed text, so " 12.50 " gives BigDecimal 12.50.
        if (v == null || v instanceof Number) {
            return (Number) v;
        } else if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        } else if (v instanceof Amount) {
            return ((Amount) v).toDecimal();
        } else if (v instanceof ObjectId) {
            return ((ObjectId) v).intValue();
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            throw new DataAccessException("Pole " + name + " nie jest liczbą: " + v, e);
        }
    }

    default Integer getInteger(String name) {
        Number n = getNumber(name);
        return n == null ? null : n.intValue();
    }

    default int getInt(String name) {
        Number n = getNumber(name);
        // Unlike getInteger, a null value gives 0 here; intValue truncates, so 2.9 gives 2.
        return n == null ? 0 : n.intValue();
    }

    default Long getLong(String name) {
        Number n = getNumber(name);
        return n == null ? null : n.longValue();
    }

    default BigDecimal getDecimal(String name) {
        Number n = getNumber(name);
        // A number that is not a BigDecimal is copied through its text, so Double 0.1 becomes
        // BigDecimal 0.1 rather than its exact binary value.
        return n == null || n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
    }

    default BigDecimal getBigDecimal(String name) {
        return getDecimal(name);
    }

    default Amount getAmount(String name) {
        BigDecimal d = getDecimal(name);
        return d == null ? null : AmountFactory.of(d);
    }

    default Boolean getBoolean(String name) {
        Object v = getValue(name);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        } else if (v instanceof Number) {
            // A number is true when its int part is nonzero, so 0.5 gives false.
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        // Trimmed text counts as true only for 1, true or T in any case; any other text, "yes"
        // included, gives false, not an error.
        return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("T");
    }

    default boolean isTrue(String name) {
        return Boolean.TRUE.equals(getBoolean(name));
    }

    default Date getDate(String name) {
        Object v = getValue(name);
        if (v == null || v instanceof Date) {
            return (Date) v;
        } else if (v instanceof DateSource) {
            return ((DateSource) v).toDate();
        }
        throw new DataAccessException("Pole " + name + " nie jest datą: " + v);
    }

    default Date getDateValue(String name) {
        return getDate(name);
    }

    default Timestamp getTimestamp(String name) {
        Date d = getDate(name);
        // A Timestamp value is returned as it is; any other Date is rewrapped with the same
        // milliseconds.
        return d == null || d instanceof Timestamp ? (Timestamp) d : new Timestamp(d.getTime());
    }

    default ObjectId getId(String name) {
        Object v = getValue(name);
        if (v == null || v instanceof ObjectId) {
            return (ObjectId) v;
        }
        // Values that are not ids go through getNumber, so text "42" gives id 42 and non-numeric
        // text throws DataAccessException.
        return new ObjectId(getNumber(name).intValue());
    }

    default ObjectId getObjectId(String name) {
        return getId(name);
    }

    default ObjectId getNullableId(String name) {
        // The value is checked first, so a missing field gives null here instead of the
        // DataAccessException that getId would throw.
        return hasValue(name) ? getId(name) : null;
    }

    default RecordList getList(String name) {
        // A plain cast: a value of another type fails with ClassCastException, not
        // DataAccessException.
        return (RecordList) getValue(name);
    }

    default RecordList getRecordList(String name) {
        return getList(name);
    }

    default DataRecord getRecord(String name) {
        return (DataRecord) getValue(name);
    }

    default DataRecord getSubRecord(String name) {
        return getRecord(name);
    }
}
