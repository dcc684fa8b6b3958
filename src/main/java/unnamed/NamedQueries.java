/*
 * Passes ':name'-parameter queries and updates straight on to IndexedQueries under the names
 * PosRepository uses; newParams and param build the NamedParam list these calls take.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** NamedQueryHelper (':name' parameters) as PosRepository uses it; see IndexedQueries. */
public final class NamedQueries {

    private NamedQueries() {
    }

    public static ArrayList<NamedParam> newParams() {
        return new ArrayList<NamedParam>();
    }

    public static NamedParam param(String name, Object value) {
        return new NamedParam(name, value);
    }

    public static RowMapper columnMapper(String field, String column) {
        return IndexedQueries.columnMapper(field, column);
    }

    public static RecordCursor query(DbOperator operator, String sql, List<? extends SqlParameter> params,
            RowMapper mapper, boolean closeConnection) {
        return IndexedQueries.query(operator, sql, params, mapper, closeConnection);
    }

    public static DataRecord querySingle(DbOperator operator, String sql, List<? extends SqlParameter> params,
            RowMapper mapper, boolean closeConnection) {
        // Unlike query, this supplies IndexedQueries with a not-found message argument of its own
        // before delegating.
        return IndexedQueries.querySingle(operator, sql, params, mapper, "", closeConnection);
    }

    public static int execute(DbOperator operator, String sql, List<? extends SqlParameter> params, String identity,
            boolean autoCommit) {
        return IndexedQueries.execute(operator, sql, params, identity, autoCommit);
    }
}
