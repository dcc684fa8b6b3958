package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A table row held as named values, with the SQL that writes it. The statements take ':d<Column>'
 * parameters from collectValues. Columns whose value is null are left out of an insert (the
 * database gives their default, or the identity) and, unless asked for, out of the parameters.
 */
public abstract class DbRecordBase {

    protected HashMap<String, Object> values = new HashMap<String, Object>();

    /** The map the values live in (DbEntity keeps them under its own name). */
    protected Map<String, Object> recordValues() {
        return values;
    }

    // reading a row

    protected void copyField(String name, DataRecord row) {
        copyField(name, row, false);
    }

    /** Takes the field of the row; a field the row lacks is null, or left out when optional. */
    protected void copyField(String name, DataRecord row, boolean optional) {
        if (row.hasField(name)) {
            recordValues().put(name, row.getValue(name));
        } else if (!optional) {
            recordValues().put(name, null);
        }
    }

    protected void copyStringField(String name, DataRecord row) {
        copyStringField(name, row, false);
    }

    protected void copyStringField(String name, DataRecord row, boolean optional) {
        copyField(name, row, optional);
        convert(name, row.hasField(name) ? row.getString(name) : null);
    }

    protected void copyAmountField(String name, DataRecord row, boolean optional) {
        copyField(name, row, optional);
        convert(name, row.hasField(name) ? row.getAmount(name) : null);
    }

    protected void copyDateField(String name, DataRecord row) {
        copyDateField(name, row, false);
    }

    protected void copyDateField(String name, DataRecord row, boolean optional) {
        copyField(name, row, optional);
        convert(name, row.hasField(name) ? DateUtils.toDateSource(row.getValue(name)) : null);
    }

    private void convert(String name, Object value) {
        if (recordValues().containsKey(name)) {
            recordValues().put(name, value);
        }
    }

    /** Ends the reading of a row; the values are written as they are, nothing else is tracked. */
    protected void finishLoad() {
    }

    /** Marks the row as written; nothing is tracked between reading and writing. */
    protected void markSaved() {
    }

    protected void copyValuesTo(Map<String, Object> target) {
        target.putAll(recordValues());
    }

    // values

    protected void setField(String name, Object value) {
        recordValues().put(name, value);
    }

    protected void setDateField(String name, DateSource value) {
        recordValues().put(name, value);
    }

    /** Takes the column out of the row: the statements built after this leave it alone. */
    protected void clearField(String name) {
        recordValues().remove(name);
    }

    protected Integer getInteger(String name) {
        return DataUtils.toInteger(recordValues().get(name));
    }

    protected String getString(String name) {
        Object v = recordValues().get(name);
        return v == null ? null : v.toString();
    }

    protected Amount getAmount(String name) {
        Object v = recordValues().get(name);
        return v == null ? null : AmountFactory.of(v);
    }

    // SQL

    /** ':d<Column>' parameters of the values; with withNulls the null ones too. */
    protected ArrayList<SqlParameter> collectValues(boolean withNulls) {
        ArrayList<SqlParameter> params = new ArrayList<SqlParameter>();
        for (Map.Entry<String, Object> e : recordValues().entrySet()) {
            if (withNulls || e.getValue() != null) {
                params.add(NamedQueryHelper.param("d" + e.getKey(), e.getValue()));
            }
        }
        return params;
    }

    /** INSERT of the columns that have a value; the generated ones get the server's date. */
    protected String buildInsertSql(String table, String[] generatedColumns, String[] keyColumns) {
        StringBuilder columns = new StringBuilder();
        StringBuilder params = new StringBuilder();
        for (Map.Entry<String, Object> e : recordValues().entrySet()) {
            if (e.getValue() != null && !contains(generatedColumns, e.getKey())) {
                append(columns, e.getKey());
                append(params, ":d" + e.getKey());
            }
        }
        for (String column : generatedColumns) {
            append(columns, column);
            append(params, "getdate()");
        }
        return "INSERT INTO " + table + " (" + columns + ") VALUES (" + params + ")";
    }

    /** INSERT of the record's whole set of values, for a table without a key of its own. */
    protected String buildSetSql(String table, String[] generatedColumns) {
        return buildInsertSql(table, generatedColumns, new String[0]);
    }

    /**
     * UPDATE of the columns other than the key, by the key; the generated ones get the server's
     * date. Without withNulls the columns whose value is null are left as they are.
     */
    protected String buildUpdateSql(boolean withNulls, String table, String[] keyColumns,
            String[] generatedColumns) {
        StringBuilder set = new StringBuilder();
        for (Map.Entry<String, Object> e : recordValues().entrySet()) {
            if ((withNulls || e.getValue() != null) && !contains(keyColumns, e.getKey())
                    && !contains(generatedColumns, e.getKey())) {
                append(set, e.getKey() + " = :d" + e.getKey());
            }
        }
        for (String column : generatedColumns) {
            append(set, column + " = getdate()");
        }
        StringBuilder where = new StringBuilder();
        for (String key : keyColumns) {
            where.append(where.length() == 0 ? "" : " AND ").append(key).append(" = :d").append(key);
        }
        return "UPDATE " + table + " SET " + set + " WHERE " + where;
    }

    /** SQL Server's switch for an explicit value in an identity key, when the key has a value. */
    protected String buildIdentityPrefix(String table, String[] keyColumns, boolean identityKey) {
        return identityKey && !hasNullKey(keyColumns) ? "SET IDENTITY_INSERT " + table + " ON; " : "";
    }

    /** Switches that off again after the insert, so the session's next inserts are not refused. */
    protected String buildIdentitySuffix(String table, String[] keyColumns, boolean identityKey) {
        return identityKey && !hasNullKey(keyColumns) ? "; SET IDENTITY_INSERT " + table + " OFF" : "";
    }

    protected boolean hasNullKey(String[] keyColumns) {
        for (String key : keyColumns) {
            if (recordValues().get(key) == null) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(String[] names, String name) {
        for (String n : names) {
            if (n.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static void append(StringBuilder sb, String text) {
        sb.append(sb.length() == 0 ? "" : ", ").append(text);
    }
}
