/*
 * Names the kinds of value a record field can hold. The of method maps a runtime value to one of
 * them, folding several Java types into one kind.
 */
package unnamed;

/** Type of a record field. */
public enum FieldType {
    INTEGER, LONG, STRING, BIGDECIMAL, BOOLEAN, DATE, IDENTIFIER, STRUCT, LIST, OBJECT;

    /** The type of a value as it comes from the database or a caller. */
    public static FieldType of(Object value) {
        // Short and Byte count as INTEGER, and Double and Float below count as BIGDECIMAL, so
        // callers see one kind per number family.
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return INTEGER;
        } else if (value instanceof Long) {
            return LONG;
        } else if (value instanceof String) {
            return STRING;
        } else if (value instanceof java.math.BigDecimal || value instanceof Double || value instanceof Float) {
            return BIGDECIMAL;
        } else if (value instanceof Boolean) {
            return BOOLEAN;
        } else if (value instanceof java.util.Date || value instanceof DateSource) {
            return DATE;
        } else if (value instanceof ObjectId) {
            return IDENTIFIER;
        } else if (value instanceof DataRecord) {
            return STRUCT;
        } else if (value instanceof RecordList) {
            return LIST;
        }
        // Anything unmatched falls back to OBJECT. That includes null, since instanceof is false
        // for null.
        return OBJECT;
    }
}
