/*
 * Stores a record's fields in a LinkedHashMap keyed by the lower-cased name, so lookup,
 * replacement and removal ignore case while iteration keeps the order in which keys were first
 * put.
 */
package unnamed;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** A mutable record; keeps the order in which fields were put. */
public class DataMap implements DataRecord {

    private final Map<String, DataField> fields = new LinkedHashMap<>();

    public DataMap() {
    }

    /** A copy of the fields of another record. */
    public DataMap(DataRecord source) {
        for (Iterator<DataField> it = source.fields(); it.hasNext();) {
            put(it.next());
        }
    }

    /**
     * Locale.ROOT keeps the folding the same under any default locale; under a Turkish locale, for
     * example, "ID" would otherwise lower-case to a dotless-i key.
     */
    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public DataMap put(DataField field) {
        // Putting "Name" after "name" replaces the field under the same key: the entry keeps its
        // first position but takes the new field and its spelling.
        fields.put(key(field.getName()), field);
        return this;
    }

    public DataMap put(String name, Object value, FieldType type) {
        return put(new DataField(name, value, type));
    }

    public DataMap put(String name, Object value) {
        return put(name, value, null);
    }

    public Object remove(String name) {
        DataField f = fields.remove(key(name));
        return f == null ? null : f.getValue();
    }

    public int size() {
        return fields.size();
    }

    @Override
    public DataField getField(String name) {
        return fields.get(key(name));
    }

    @Override
    public Iterator<DataField> fields() {
        return fields.values().iterator();
    }

    @Override
    public String toString() {
        return fields.values().toString();
    }
}
