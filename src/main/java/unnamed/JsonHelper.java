package unnamed;

/** Reads typed values out of records. */
public final class JsonHelper {

    private JsonHelper() {
    }

    /** The text of the field; "" when the record has none. */
    public static String getString(DataRecord record, String name) {
        return record.hasValue(name) ? record.getString(name) : "";
    }

    /** The number of the field; 0 when the record has none. */
    public static int getInt(DataRecord record, String name) {
        return record.hasValue(name) ? record.getInt(name) : 0;
    }

    /** The decimal of the field; zero when the record has none. */
    public static java.math.BigDecimal getDecimal(DataRecord record, String name) {
        return record.hasValue(name) ? record.getDecimal(name) : java.math.BigDecimal.ZERO;
    }

    public static Amount getAmount(DataRecord record, String name) {
        return record.getAmount(name);
    }

    /** The list field; an empty list when the record has none (or null). */
    public static RecordList getList(DataRecord record, String name) {
        return record.hasValue(name) ? record.getList(name) : new DataList(FieldType.STRING);
    }

    /** The elements of the list field joined with ';' (empty ones left out, ';' taken out of each). */
    public static String joinValues(DataRecord record, String name) {
        RecordList list = getList(record, name);
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            String value = list.get(i) == null ? "" : list.get(i).toString().replace(";", "");
            if (!value.isEmpty()) {
                joined.append(joined.length() > 0 ? ";" : "").append(value);
            }
        }
        return joined.toString();
    }
}
