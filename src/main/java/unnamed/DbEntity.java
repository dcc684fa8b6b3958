/*
 * Renames the row helpers of DbRecordBase for its subclasses. Each method here forwards to a base
 * method, and the read methods add a type conversion after the raw copy. Both classes work on one
 * map, so values set through either name are seen by the SQL builders.
 */
package unnamed;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

/** DbRecordBase under the names the dictionary entities (Country, Currency, Consent) use. */
public abstract class DbEntity extends DbRecordBase {

    /**
     * A subclass's field initializers run after the superclass's, so this holds the very HashMap
     * created for values, not a copy; recordValues returns it, which keeps every base method on
     * that same map.
     */
    protected Map<String, Object> fields = values;

    @Override
    protected Map<String, Object> recordValues() {
        return fields;
    }

    protected void readInteger(String name, DataRecord row) {
        readInteger(name, row, false);
    }

    /**
     * copyField stores the raw value, or null when a required field is missing; only a non-null
     * value is converted, so a missing column stays null.
     */
    protected void readInteger(String name, DataRecord row, boolean optional) {
        copyField(name, row, optional);
        if (fields.get(name) != null) {
            fields.put(name, DataUtils.toInteger(fields.get(name)));
        }
    }

    protected void readString(String name, DataRecord row) {
        copyStringField(name, row, false);
    }

    protected void readString(String name, DataRecord row, boolean optional) {
        copyStringField(name, row, optional);
    }

    protected void readDate(String name, DataRecord row) {
        copyDateField(name, row, false);
    }

    protected void readDate(String name, DataRecord row, boolean optional) {
        copyDateField(name, row, optional);
    }

    /**
     * Replaces the copied raw value with the row's getDecimal result, but only when a value was
     * stored.
     */
    protected void readDecimal(String name, DataRecord row, boolean optional) {
        copyField(name, row, optional);
        if (fields.get(name) != null) {
            fields.put(name, row.getDecimal(name));
        }
    }

    protected void initFields() {
        finishLoad();
    }

    protected void copyFields(Map<String, Object> target) {
        copyValuesTo(target);
    }

    protected void setValue(String name, Object value) {
        setField(name, value);
    }

    protected void setDateValue(String name, DateSource value) {
        setDateField(name, value);
    }

    protected ArrayList<SqlParameter> buildValues(boolean withNulls) {
        return collectValues(withNulls);
    }

    /** ':d<Column>' parameters of the given columns only. */
    protected ArrayList<SqlParameter> buildParams(boolean withNulls, String[] columns) {
        // Walks the given columns in array order, so the parameters follow that order, whereas
        // collectValues follows the HashMap's order; a column with no entry counts as null.
        ArrayList<SqlParameter> params = new ArrayList<SqlParameter>();
        for (String column : columns) {
            if (withNulls || fields.get(column) != null) {
                params.add(NamedQueryHelper.param("d" + column, fields.get(column)));
            }
        }
        return params;
    }

    protected String buildFullInsertSql(String table, String[] generatedColumns) {
        return buildSetSql(table, generatedColumns);
    }

    protected String buildIdentityInsert(String table, String[] keyColumns, boolean identityKey) {
        return buildIdentityPrefix(table, keyColumns, identityKey);
    }

    /** True while the key has no value: the row is not in the database yet. */
    protected boolean isNew(String table, String[] keyColumns) {
        return hasNullKey(keyColumns);
    }
}
