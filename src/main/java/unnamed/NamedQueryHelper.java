package unnamed;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Runs SQL with ':name' parameters; the queries and updates are those of DbSessionFactory. Names
 * are matched without regard to case; parameters that the SQL does not name are ignored.
 */
public final class NamedQueryHelper extends DbSessionFactory {

    private NamedQueryHelper() {
    }

    /** The SQL with each ':name' outside quotes replaced by '?'; the names go to `names`, in order. */
    static String toPositional(String sql, List<String> names) {
        StringBuilder out = new StringBuilder(sql.length());
        boolean quoted = false;
        for (int i = 0; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            if (ch == '\'') {
                quoted = !quoted;
            } else if (!quoted && ch == ':' && i + 1 < sql.length()
                    && Character.isJavaIdentifierStart(sql.charAt(i + 1)) && (i == 0 || sql.charAt(i - 1) != ':')) {
                int end = i + 1;
                while (end < sql.length() && Character.isJavaIdentifierPart(sql.charAt(end))) {
                    end++;
                }
                names.add(sql.substring(i + 1, end));
                out.append('?');
                i = end - 1;
                continue;
            }
            out.append(ch);
        }
        return out.toString();
    }

    /**
     * The parameter of that name, one of the same case first (UPDATE .. SET DokId = :DokId ..
     * WHERE dokid = :dokid binds two); DbQueryException when the caller gave none.
     */
    static SqlParameter find(List<? extends SqlParameter> params, String name) {
        for (SqlParameter p : params) {
            if (name.equals(p.getName())) {
                return p;
            }
        }
        for (SqlParameter p : params) {
            if (name.equalsIgnoreCase(p.getName())) {
                return p;
            }
        }
        throw new DbQueryException("Brak parametru :" + name);
    }

    public static QueryArgument param(String name, Object value) {
        return new QueryArgument(name, value);
    }

    public static QueryArgument parameter(String name, Object value) {
        return param(name, value);
    }

    public static QueryArgument namedParam(String name, Object value) {
        return param(name, value);
    }

    public static QueryArgument intParam(String name, int value) {
        return param(name, value);
    }

    public static QueryArgument stringParam(String name, String value) {
        return param(name, value);
    }

    public static QueryArgument dateParam(String name, Date value) {
        return param(name, value);
    }

    /** A list holding the one parameter. */
    public static ArrayList<SqlParameter> paramsOf(String name, Object value) {
        ArrayList<SqlParameter> list = newParams();
        list.add(param(name, value));
        return list;
    }

    public static ArrayList<SqlParameter> namedParamList(String name, Object value) {
        return paramsOf(name, value);
    }

    /** A list holding the id's database value under the name. */
    public static ArrayList<SqlParameter> createParameters(String name, ObjectId id, IdConverter converter) {
        return paramsOf(name, converter.toDbId(id));
    }

    public static ArrayList<SqlParameter> idParams(String name, ObjectId id, IdConverter converter) {
        return createParameters(name, id, converter);
    }

    public static DataRecord queryRecord(DbConnection connection, String sql, List<? extends SqlParameter> params,
            RowMapper mapper, boolean closeConnection) {
        return findFirst(connection, sql, params, mapper, closeConnection);
    }

    public static DataRecord querySingle(DbConnection connection, String sql, List<? extends SqlParameter> params,
            RowMapper mapper, boolean closeConnection) {
        return findFirst(connection, sql, params, mapper, closeConnection);
    }

    public static DataRecord queryFirst(DbConnection connection, String sql, List<? extends SqlParameter> params,
            RowMapper mapper, String notFoundMessage, boolean closeConnection) {
        return readRecord(connection, sql, params, mapper, notFoundMessage, closeConnection);
    }

    public static int executeUpdate(DbConnection connection, String sql, String identity, boolean autoCommit) {
        return executeUpdate(connection, sql, null, identity, autoCommit);
    }
}
