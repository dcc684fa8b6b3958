package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

/**
 * A row of one back-office table held as its column values (Document, DocumentItem, Attribute,
 * Batch...). A row read from the table, or saved once, is updated by its key; any other is
 * inserted. Columns left unset are not written, so the table's defaults apply.
 */
public abstract class TableRow {

    protected final DataMap values = new DataMap();
    boolean stored;

    protected abstract String table();

    /** The key columns, among columns(). */
    protected abstract String[] keys();

    /** The columns the row reads and writes. */
    protected abstract String[] columns();

    /** The column the database numbers on insert, or null. */
    protected String identity() {
        return null;
    }

    protected Object get(String column) {
        DataField f = values.getField(column);
        return f == null ? null : f.getValue();
    }

    protected void set(String column, Object value) {
        values.put(column, value);
    }

    protected Amount amount(String column) {
        return AmountFactory.of(get(column));
    }

    protected int integer(String column) {
        Object v = get(column);
        return v == null ? 0 : DataUtils.toInt(v);
    }

    protected Integer nullableInteger(String column) {
        Object v = get(column);
        return v == null ? null : DataUtils.toInt(v);
    }

    protected Date date(String column) {
        DateSource d = DateUtils.toDate(get(column));
        return d == null ? null : d.toDate();
    }

    /** Takes the columns a record has (read from the table, or made by getData). */
    protected void fill(DataRecord record) {
        for (String c : columns()) {
            if (record.hasField(c)) {
                set(c, record.getValue(c));
            }
        }
    }

    /** The row's values, for a copy; the null ones only when withNulls. */
    public DataMap getData(boolean withNulls) {
        DataMap data = new DataMap();
        for (String c : columns()) {
            if (values.hasField(c) && (withNulls || get(c) != null)) {
                data.put(c, get(c));
            }
        }
        return data;
    }

    /**
     * Inserts the row when it is new, else updates it by its key. The callers' onLine flag asks for
     * the write to go to the database at once, as every write here does.
     */
    public void save(boolean onLine, DbConnection connection, boolean close) {
        try {
            if (stored) {
                update(connection);
            } else {
                insert(connection);
            }
        } finally {
            if (close) {
                connection.close();
            }
        }
    }

    protected void insert(DbConnection connection) {
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        ArrayList<SqlParameter> params = NamedQueryHelper.newParams();
        for (String c : columns()) {
            if (get(c) != null) {
                names.append(names.length() == 0 ? "" : ", ").append(c);
                marks.append(marks.length() == 0 ? ":" : ", :").append(c);
                params.add(NamedQueryHelper.param(c, get(c)));
            }
        }
        int key = NamedQueryHelper.execute(connection,
                "INSERT INTO " + table() + " (" + names + ") VALUES (" + marks + ")", params, identity(), false);
        if (identity() != null && get(identity()) == null) {
            set(identity(), key);
        }
        stored = true;
    }

    protected void update(DbConnection connection) {
        StringBuilder sql = new StringBuilder("UPDATE " + table() + " SET ");
        ArrayList<SqlParameter> params = NamedQueryHelper.newParams();
        List<String> keys = Arrays.asList(keys());
        String sep = "";
        for (String c : columns()) {
            if (values.hasField(c) && !keys.contains(c)) {
                sql.append(sep).append(c).append(" = :").append(c);
                params.add(NamedQueryHelper.param(c, get(c)));
                sep = ", ";
            }
        }
        sql.append(where(params));
        NamedQueryHelper.execute(connection, sql.toString(), params, "", false);
    }

    /** " WHERE key = :key AND ..." for this row's key, its values added to params. */
    protected String where(ArrayList<SqlParameter> params) {
        StringBuilder sql = new StringBuilder();
        for (String k : keys()) {
            sql.append(sql.length() == 0 ? " WHERE " : " AND ").append(k).append(" = :").append(k);
            params.add(NamedQueryHelper.param(k, get(k)));
        }
        return sql.toString();
    }

    /** The rows a query gives, as stored rows made by make. */
    protected static <T extends TableRow> ArrayList<T> list(Supplier<T> make, DbConnection connection, String sql,
            List<? extends SqlParameter> params, boolean close) {
        try {
            ArrayList<T> rows = new ArrayList<>();
            ResultCursor cursor = NamedQueryHelper.query(connection, sql, params, null, false);
            while (cursor.next()) {
                T row = make.get();
                row.fill(cursor.getRecord());
                row.stored = true;
                rows.add(row);
            }
            return rows;
        } finally {
            if (close) {
                connection.close();
            }
        }
    }

    /** The first row a query gives, or null. */
    protected static <T extends TableRow> T first(Supplier<T> make, DbConnection connection, String sql,
            List<? extends SqlParameter> params, boolean close) {
        ArrayList<T> rows = list(make, connection, sql, params, close);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
