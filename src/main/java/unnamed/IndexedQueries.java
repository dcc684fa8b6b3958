package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * DbSessionFactory ('?' parameters) as PosRepository uses it: on a DbOperator, giving RecordCursor,
 * failing with DatabaseException. The last argument of the queries closes the connection after
 * reading (the rows are read at once); that of execute is the callers' auto-commit flag, as there.
 */
public final class IndexedQueries {

    private IndexedQueries() {
    }

    public static ArrayList<IndexedParam> newParams() {
        return new ArrayList<IndexedParam>();
    }

    public static IndexedParam param(int index, Object value) {
        return new IndexedParam(index, value);
    }

    /** The id's database value as parameter 1. */
    public static ArrayList<IndexedParam> idParams(RecordId id, IdConverter converter) {
        ArrayList<IndexedParam> params = newParams();
        params.add(param(1, converter.toInt(id)));
        return params;
    }

    public static ArrayList<IndexedParam> dateParams(DateTime date) {
        ArrayList<IndexedParam> params = newParams();
        params.add(param(1, date));
        return params;
    }

    public static RowMapper columnMapper(String field, String column) {
        return DbSessionFactory.columnMapper(field, column);
    }

    public static RecordCursor query(DbOperator operator, String sql, List<? extends SqlParameter> params,
            RowMapper mapper, boolean closeConnection) {
        try {
            return RecordCursor.of(DbSessionFactory.query(connection(operator), sql, params, mapper, closeConnection));
        } catch (DbQueryException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    /** The first record; DatabaseException with the message when there is none. */
    public static DataRecord querySingle(DbOperator operator, String sql, List<? extends SqlParameter> params,
            RowMapper mapper, String notFoundMessage, boolean closeConnection) {
        RecordCursor cursor = query(operator, sql, params, mapper, closeConnection);
        if (!cursor.next()) {
            throw new DatabaseException(notFoundMessage == null || notFoundMessage.isEmpty()
                    ? "Nie znaleziono rekordu [" + sql + "]" : notFoundMessage);
        }
        return cursor.getRecord();
    }

    /** Runs an update; an insert gives the generated key (-1: none), other statements the row count. */
    public static int execute(DbOperator operator, String sql, List<? extends SqlParameter> params, String identity,
            boolean autoCommit) {
        try {
            return connection(operator).update(sql, params);
        } catch (DbQueryException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    static DbConnection connection(DbOperator operator) {
        return (DbConnection) operator;
    }
}
