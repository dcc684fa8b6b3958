/*
 * Holds one record field as a fixed name, value and type; when the caller passes a null type, the
 * type is taken from FieldType.of applied to the value.
 */
package unnamed;

/** One named, typed value of a record. */
public class DataField {

    private final String name;
    private final Object value;
    private final FieldType type;

    public DataField(String name, Object value, FieldType type) {
        this.name = name;
        this.value = value;
        this.type = type == null ? FieldType.of(value) : type;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public FieldType getType() {
        return type;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
