/*
 * Static helpers around DbConnection: builders for index-numbered SqlParameter lists, RowMappers
 * that keep or rename columns, and query and update calls that forward to connection.query and
 * connection.update. Most public methods are aliases of one core method, so a change to a core
 * method reaches all its aliases. The DbTransaction overloads cast their argument to DbConnection
 * and reuse the same core methods.
 */
package unnamed;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Opens sessions and runs '?' SQL with parameters bound by index. The last boolean argument of
 * the query helpers closes the connection after reading (the rows are read at once); that of the
 * update helpers is the callers' auto-commit flag: outside a transaction every statement commits
 * anyway.
 */
public class DbSessionFactory {

    /**
     * Protected so that no outside code builds an instance; every helper is static, though
     * subclasses can still be declared.
     */
    protected DbSessionFactory() {
    }

    /** A session over an open JDBC connection. */
    public static DbSession createSession(Connection connection, int maxCursors, String description, int sessionNo,
            Object listener) {
        // A null connection and a closed one get the same DbConnectException; when isClosed throws
        // a SQLException, it is wrapped as the cause.
        try {
            if (connection == null || connection.isClosed()) {
                throw new DbConnectException("Brak połączenia z bazą " + description);
            }
        } catch (SQLException e) {
            throw new DbConnectException("Brak połączenia z bazą " + description, e);
        }
        // The session owns this DbConnection, and DbSession.close closes it.
        return new DbSession(new DbConnection(connection, description));
    }

    // parameters

    public static SqlParameter param(int index, Object value) {
        // The index passes through unchanged; the caller numbers the parameters, as params does
        // from 1.
        return new SqlParameter(index, value);
    }

    public static SqlParameter parameter(int index, Object value) {
        return param(index, value);
    }

    /**
     * Builds a QueryParam instead of going through param.
     */
    public static QueryParam createParam(int index, Object value) {
        return new QueryParam(index, value);
    }

    /**
     * The int is boxed to an Integer for the SqlParameter value.
     */
    public static SqlParameter intParam(int index, int value) {
        return param(index, value);
    }

    public static SqlParameter createIntParameter(int index, int value) {
        return param(index, value);
    }

    public static SqlParameter stringParam(int index, String value) {
        return param(index, value);
    }

    public static SqlParameter decimalParam(int index, BigDecimal value) {
        return param(index, value);
    }

    public static SqlParameter amountParam(int index, Amount value) {
        return param(index, value);
    }

    public static SqlParameter dateParam(int index, Date value) {
        return param(index, value);
    }

    public static SqlParameter dateSourceParam(int index, DateSource value) {
        return param(index, value);
    }

    public static SqlParameter createDateParameter(int index, DateSource value) {
        return param(index, value);
    }

    /**
     * Each call gives a new, empty ArrayList whose element type comes from the call site, so
     * callers can add to it without sharing it.
     */
    public static <T extends SqlParameter> ArrayList<T> newParams() {
        return new ArrayList<>();
    }

    /**
     * newParameterList, newParamList, emptyParams and noParams all forward here to newParams.
     */
    public static <T extends SqlParameter> ArrayList<T> newParameterList() {
        return newParams();
    }

    public static <T extends SqlParameter> ArrayList<T> newParamList() {
        return newParams();
    }

    public static <T extends SqlParameter> ArrayList<T> emptyParams() {
        return newParams();
    }

    public static <T extends SqlParameter> ArrayList<T> noParams() {
        return newParams();
    }

    /** The values as parameters 1, 2, ... */
    public static ArrayList<SqlParameter> params(Object... values) {
        ArrayList<SqlParameter> list = newParams();
        for (int i = 0; i < values.length; i++) {
            // Numbers the values from 1 in argument order: params("A", 5) gives parameter 1 = "A"
            // and parameter 2 = 5; a null value still takes its index.
            list.add(param(i + 1, values[i]));
        }
        return list;
    }

    public static ArrayList<SqlParameter> parameterList(Object value) {
        // value is declared Object, so the compiler wraps it in a one-element array; even an array
        // at run time becomes a single parameter 1.
        return params(value);
    }

    /**
     * dateParam and the three methods below wrap the date as parameter 1 through params.
     */
    public static ArrayList<SqlParameter> dateParam(DateSource value) {
        return params(value);
    }

    public static ArrayList<SqlParameter> dateParams(DateSource value) {
        return params(value);
    }

    public static ArrayList<SqlParameter> dateSourceParams(DateSource value) {
        return params(value);
    }

    public static ArrayList<SqlParameter> dateParameters(DateSource value) {
        return params(value);
    }

    /** The id's database value as parameter 1. */
    public static ArrayList<SqlParameter> idParams(ObjectId id, IdConverter converter) {
        // The converter turns the id into its database value before it becomes parameter 1.
        return params(converter.toDbId(id));
    }

    public static ArrayList<SqlParameter> idParams(DbId id, IdConverter converter) {
        // The cast succeeds only for a DbId that is an ObjectId; any other implementation throws
        // ClassCastException.
        return idParams((ObjectId) id, converter);
    }

    public static ArrayList<SqlParameter> idParameters(ObjectId id, IdConverter converter) {
        return idParams(id, converter);
    }

    public static ArrayList<SqlParameter> idParameterList(ObjectId id, IdConverter converter) {
        return idParams(id, converter);
    }

    // mappers

    public static RowMapper.ColumnSpec column(int index, FieldType type) {
        // Pairs a column index with its FieldType for a RowMapper.
        return new RowMapper.ColumnSpec(index, type);
    }

    /** Keeps the row as it is. */
    public static RowMapper defaultMapper() {
        return new RowMapper() {
            @Override
            public ColumnMap defineColumns(ColumnMap fromDb) {
                // Returns the same ColumnMap it was given, so the row's column names pass through
                // untouched.
                return fromDb;
            }
        };
    }

    /** Keeps the row, with column `column` named `field`. */
    public static RowMapper columnMapper(String field, String column) {
        return new RowMapper() {
            @Override
            public ColumnMap defineColumns(ColumnMap fromDb) {
                ColumnMap columns = new ColumnMap();
                // Each column whose name equals column, ignoring case, goes under field, and the
                // rest keep their names: with field "label" and column "NAME", columns ID and name
                // come out as ID and label.
                for (String name : fromDb.names()) {
                    columns.put(name.equalsIgnoreCase(column) ? field : name, fromDb.get(name));
                }
                return columns;
            }
        };
    }

    /**
     * columnAlias and the four methods below all return columnMapper with the same arguments.
     */
    public static RowMapper columnAlias(String field, String column) {
        return columnMapper(field, column);
    }

    public static RowMapper columnMap(String field, String column) {
        return columnMapper(field, column);
    }

    public static RowMapper aliasMapper(String field, String column) {
        return columnMapper(field, column);
    }

    public static RowMapper renamingMapper(String field, String column) {
        return columnMapper(field, column);
    }

    public static RowMapper fieldMapper(String field, String column) {
        return columnMapper(field, column);
    }

    // queries

    public static ResultCursor query(DbConnection connection, String sql, List<? extends SqlParameter> params,
            RowMapper mapper, boolean closeConnection) {
        try {
            // The finally block closes the connection after query returns and also when it throws,
            // so with closeConnection true no path leaves it open.
            return connection.query(sql, params, mapper);
        } finally {
            if (closeConnection) {
                connection.close();
            }
        }
    }

    /**
     * openCursor and the three methods below forward to query unchanged, closing flag included.
     */
    public static ResultCursor openCursor(DbConnection connection, String sql, List<? extends SqlParameter> params,
            RowMapper mapper, boolean closeConnection) {
        return query(connection, sql, params, mapper, closeConnection);
    }

    public static ResultCursor selectCursor(DbConnection connection, String sql, List<? extends SqlParameter> params,
            RowMapper mapper, boolean closeConnection) {
        return query(connection, sql, params, mapper, closeConnection);
    }

    public static ResultCursor readCursor(DbConnection connection, String sql, List<? extends SqlParameter> params,
            RowMapper mapper, boolean closeConnection) {
        return query(connection, sql, params, mapper, closeConnection);
    }

    public static ResultCursor queryCursor(DbConnection connection, String sql, List<? extends SqlParameter> params,
            RowMapper mapper, boolean closeConnection) {
        return query(connection, sql, params, mapper, closeConnection);
    }

    /** The first record, or null when the query finds none. */
    public static DataRecord findFirst(DbConnection connection, String sql, List<? extends SqlParameter> params,
            RowMapper mapper, boolean closeConnection) {
        ResultCursor cursor = query(connection, sql, params, mapper, closeConnection);
        // Moves the cursor once; rows after the first are never read, and an empty result gives
        // null.
        return cursor.next() ? cursor.getRecord() : null;
    }

    /**
     * This method and the five below are findFirst under other names, with the same null for no
     * row.
     */
    public static DataRecord queryRecord(DbConnection connection, String sql, List<? extends SqlParameter> params,
            RowMapper mapper, boolean closeConnection) {
        return findFirst(connection, sql, params, mapper, closeConnection);
    }

    public static DataRecord findRecord(DbConnection connection, String sql, List<? extends SqlParameter> params,
            RowMapper mapper, boolean closeConnection) {
        return findFirst(connection, sql, params, mapper, closeConnection);
    }

    public static DataRecord readFirst(DbConnection connection, String sql, List<? extends SqlParameter> params,
            RowMapper mapper, boolean closeConnection) {
        return findFirst(connection, sql, params, mapper, closeConnection);
    }

    public static DataRecord queryOne(DbConnection connection, String sql, List<? extends SqlParameter> params,
            RowMapper mapper, boolean closeConnection) {
        return findFirst(connection, sql, params, mapper, closeConnection);
    }

    public static DataRecord selectRecordOrNull(DbConnection connection, String sql,
            List<? extends SqlParameter> params, RowMapper mapper, boolean closeConnection) {
        return findFirst(connection, sql, params, mapper, closeConnection);
    }

    public static DataRecord readRecordOrNull(DbConnection connection, String sql,
            List<? extends SqlParameter> params, RowMapper mapper, boolean closeConnection) {
        return findFirst(connection, sql, params, mapper, closeConnection);
    }

    /** The first record; DbQueryException with notFoundMessage when there is none. */
    public static DataRecord readRecord(DbConnection connection, String sql, List<? extends SqlParameter> params,
            RowMapper mapper, String notFoundMessage, boolean closeConnection) {
        DataRecord record = findFirst(connection, sql, params, mapper, closeConnection);
        if (record == null) {
            // A null or empty message falls back to one that quotes the SQL text.
            throw new DbQueryException(notFoundMessage == null || notFoundMessage.isEmpty()
                    ? "Nie znaleziono rekordu [" + sql + "]" : notFoundMessage);
        }
        return record;
    }

    /**
     * The three methods from here throw DbQueryException on no row, exactly as readRecord does.
     */
    public static DataRecord selectRecord(DbConnection connection, String sql, List<? extends SqlParameter> params,
            RowMapper mapper, String notFoundMessage, boolean closeConnection) {
        return readRecord(connection, sql, params, mapper, notFoundMessage, closeConnection);
    }

    public static DataRecord queryRecord(DbConnection connection, String sql, List<? extends SqlParameter> params,
            RowMapper mapper, String notFoundMessage, boolean closeConnection) {
        return readRecord(connection, sql, params, mapper, notFoundMessage, closeConnection);
    }

    public static DataRecord queryOneAliased(DbConnection connection, String sql,
            List<? extends SqlParameter> params, RowMapper mapper, String notFoundMessage, boolean closeConnection) {
        return readRecord(connection, sql, params, mapper, notFoundMessage, closeConnection);
    }

    // updates

    /** Runs an update; an insert gives the generated key (-1: none), other statements the row count. */
    public static int executeUpdate(DbConnection connection, String sql, List<? extends SqlParameter> params,
            String identity, boolean autoCommit) {
        // The result is whatever connection.update returns for this statement and these
        // parameters.
        return connection.update(sql, params);
    }

    public static int execute(DbConnection connection, String sql, List<? extends SqlParameter> params,
            String identity, boolean autoCommit) {
        return executeUpdate(connection, sql, params, identity, autoCommit);
    }

    /**
     * The same call as executeUpdate; whether a key or a count comes back rests on
     * connection.update.
     */
    public static int executeInsert(DbConnection connection, String sql, List<? extends SqlParameter> params,
            String identity, boolean autoCommit) {
        return executeUpdate(connection, sql, params, identity, autoCommit);
    }

    /** Runs the statement once for each parameter list; gives the total row count. */
    public static int executeBatch(DbConnection connection, String sql, List<? extends SqlParameter>[] params,
            boolean autoCommit) {
        int count = 0;
        // The statements run one by one. An empty array gives 0, and an exception stops the loop
        // after the earlier runs have already been made.
        for (List<? extends SqlParameter> p : params) {
            count += connection.update(sql, p);
        }
        return count;
    }

    /** As query; the message names the failing operation. */
    public static ResultCursor query(DbConnection connection, String sql, List<? extends SqlParameter> params,
            RowMapper mapper, String errorMessage, boolean closeConnection) {
        try {
            return query(connection, sql, params, mapper, closeConnection);
        } catch (DbQueryException e) {
            // Only DbQueryException is wrapped, with errorMessage put before the original message
            // and the original kept as cause; other exceptions pass through unchanged. When
            // closeConnection is set, the connection is already closed by then.
            throw new DbQueryException(errorMessage + " " + e.getMessage(), e);
        }
    }

    // the same on a connection passed as a DbTransaction

    public static ResultCursor openCursor(DbTransaction transaction, String sql, List<? extends SqlParameter> params,
            RowMapper mapper, boolean closeConnection) {
        // The transaction object must itself be a DbConnection; otherwise the cast throws
        // ClassCastException before any SQL runs.
        return query((DbConnection) transaction, sql, params, mapper, closeConnection);
    }

    public static DataRecord findFirst(DbTransaction transaction, String sql, List<? extends SqlParameter> params,
            RowMapper mapper, boolean closeConnection) {
        // The same cast, then the first record or null.
        return findFirst((DbConnection) transaction, sql, params, mapper, closeConnection);
    }

    public static DbRecord readRecord(DbTransaction transaction, String sql, List<? extends SqlParameter> params,
            RowMapper mapper, String notFoundMessage, boolean closeConnection) {
        // DbRecord.of gives the record itself when it already is a DbRecord, and otherwise a copy
        // of its fields with CalendarDate dates.
        return DbRecord.of(readRecord((DbConnection) transaction, sql, params, mapper, notFoundMessage,
                closeConnection));
    }

    public static DbRecord readRecordOrNull(DbTransaction transaction, String sql,
            List<? extends SqlParameter> params, RowMapper mapper, boolean closeConnection) {
        // A missing row stays null, since DbRecord.of returns null for null.
        return DbRecord.of(findFirst((DbConnection) transaction, sql, params, mapper, closeConnection));
    }

    public static int executeUpdate(DbTransaction transaction, String sql, List<? extends SqlParameter> params,
            String identity, boolean autoCommit) {
        // identity and autoCommit go through unchanged to the DbConnection overload.
        return executeUpdate((DbConnection) transaction, sql, params, identity, autoCommit);
    }

    public static int execute(DbTransaction transaction, String sql, List<? extends SqlParameter> params,
            String identity, boolean autoCommit) {
        // Calls the DbTransaction overload of executeUpdate, which casts and forwards to the
        // DbConnection one.
        return executeUpdate(transaction, sql, params, identity, autoCommit);
    }
}
