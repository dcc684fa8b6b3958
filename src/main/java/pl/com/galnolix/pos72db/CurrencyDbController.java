/*
 * Builds the SQL for the Currency table and converts between its columns and the record fields the
 * rest of the code uses. write picks an insert, an update or a dated insert or update from the
 * mode, from whether CurrencyId is empty and from whether the row already exists. Reads go through
 * CurrencyRowMapper, which reverses rowParams: it inverts IsActive into IsDeleted and turns 0/1
 * flags into Booleans. Every public method wraps DbQueryException into DbOperationException,
 * adding the connection description. No state is kept between calls.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.ColumnMap;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataUtils;
import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.DbOperationException;
import unnamed.DbQueryException;
import unnamed.DbSessionFactory;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.IdSequenceFactory;
import unnamed.ObjectId;
import unnamed.ResultCursor;
import unnamed.RowMapper;
import unnamed.SqlParameter;

/**
 * Static data access for the Currency table (the columns of pos72db/Currency). The record
 * carries IsDeleted for IsActive=0, IsDefaultCurrency for IsDefault and IsReadOnly, always
 * false. Errors of the database come out as DbOperationException.
 */
public class CurrencyDbController {

    /**
     * write and delete take the converter from the factory on each call, while the read methods
     * use the one passed in.
     */
    private static IdConverter getIdConverter() {
        return IdSequenceFactory.getConverter();
    }

    private static String selectBaseSql() {
        return "SELECT CurrencyId,IsActive,Name,Rate,Code,IsDefault,IsPayoutAllowed,ExternalId,HideOnPos,Creation,"
                + "LastUpdate FROM Currency";
    }

    private static String selectByIdSql() {
        return selectBaseSql() + " WHERE CurrencyId=?";
    }

    private static String selectSinceSql() {
        // Rows come oldest change first, and >= includes rows stamped exactly at the given date.
        return selectBaseSql() + " WHERE LastUpdate>=? ORDER BY LastUpdate";
    }

    private static String selectLastUpdateSql() {
        return "SELECT LastUpdate FROM Currency WHERE CurrencyId=?";
    }

    /** Parameters 1 to 8 from rowParams; Creation and LastUpdate are set by the server. */
    private static String insertSql() {
        return "INSERT INTO Currency(IsActive,Name,Rate,Code,IsDefault,IsPayoutAllowed,ExternalId,HideOnPos,Creation,"
                + "LastUpdate) VALUES(?,?,?,?,?,?,?,?,getdate(),getdate())";
    }

    /** Parameters 1 to 8 from rowParams, then Creation, LastUpdate when given, and the id. */
    private static String insertWithIdSql(boolean useLastUpdate) {
        // With useLastUpdate there are 11 placeholders: Creation 9, LastUpdate 10, id 11. Without
        // it LastUpdate is getdate() and the id is parameter 10. rowParamsWithDates numbers its
        // parameters the same way.
        return "INSERT INTO Currency(IsActive,Name,Rate,Code,IsDefault,IsPayoutAllowed,ExternalId,HideOnPos,Creation,"
                + "LastUpdate,CurrencyId) VALUES(?,?,?,?,?,?,?,?,?," + (useLastUpdate ? "?" : "getdate()") + ",?)";
    }

    /** Parameters 1 to 8 from rowParams, then the id. Creation stays as it is. */
    private static String updateSql() {
        // The id is parameter 9, which write adds after rowParams for NORMAL mode.
        return "UPDATE Currency SET IsActive=?,Name=?,Rate=?,Code=?,IsDefault=?,IsPayoutAllowed=?,"
                + "ExternalId=?,HideOnPos=?,LastUpdate=getdate() WHERE CurrencyId=?";
    }

    /** Parameters 1 to 8 from rowParams, then Creation, LastUpdate when given, and the id. */
    private static String updateWithDatesSql(boolean useLastUpdate) {
        return "UPDATE Currency SET IsActive=?,Name=?,Rate=?,Code=?,IsDefault=?,IsPayoutAllowed=?,ExternalId=?,"
                + "HideOnPos=?,Creation=?,LastUpdate=" + (useLastUpdate ? "?" : "getdate()") + " WHERE CurrencyId=?";
    }

    private static String deleteSql() {
        return "DELETE FROM Currency WHERE CurrencyId=?";
    }

    private static int flag(DataRecord currency, String name) {
        // A missing, null or false field gives 0. Only Boolean.TRUE gives 1.
        return Boolean.TRUE.equals(currency.getBoolean(name)) ? 1 : 0;
    }

    /** Parameters 1 to 8 in the column order of the insert and update statements; a field it lacks is NULL. */
    private static ArrayList<SqlParameter> rowParams(DataRecord currency) {
        ArrayList<SqlParameter> params = DbSessionFactory.newParams();
        // IsActive is the inverse of IsDeleted: IsDeleted true writes 0, while false or absent
        // writes 1.
        params.add(DbSessionFactory.intParam(1, flag(currency, "IsDeleted") == 1 ? 0 : 1));
        params.add(DbSessionFactory.stringParam(2, currency.getString("Name")));
        params.add(DbSessionFactory.decimalParam(3, currency.getDecimal("Rate")));
        params.add(DbSessionFactory.stringParam(4, currency.getString("Code")));
        params.add(DbSessionFactory.intParam(5, flag(currency, "IsDefaultCurrency")));
        params.add(DbSessionFactory.intParam(6, flag(currency, "IsPayoutAllowed")));
        // A record without ExternalId, or later without HideOnPos, writes NULL into that column.
        params.add(DbSessionFactory.stringParam(7,
                currency.hasField("ExternalId") ? currency.getString("ExternalId") : null));
        params.add(DbSessionFactory.param(8,
                currency.hasField("HideOnPos") ? currency.getInteger("HideOnPos") : null));
        return params;
    }

    /** rowParams followed by Creation, LastUpdate when useLastUpdate, and the id. */
    private static ArrayList<SqlParameter> rowParamsWithDates(DataRecord currency, ObjectId id,
            boolean useLastUpdate) {
        ArrayList<SqlParameter> params = rowParams(currency);
        params.add(DbSessionFactory.dateSourceParam(9, DateUtils.toDateSource(currency.getDate("Creation"))));
        if (useLastUpdate) {
            params.add(DbSessionFactory.dateSourceParam(10, DateUtils.toDateSource(currency.getDate("LastUpdate"))));
        }
        // size()+1 puts the id at 11 when LastUpdate was added and at 10 when it was not, matching
        // the last placeholder of insertWithIdSql and updateWithDatesSql.
        params.add(DbSessionFactory.intParam(params.size() + 1, getIdConverter().toDbId(id)));
        return params;
    }

    /**
     * An empty CurrencyId inserts the currency with a generated key, returned in the record.
     * Otherwise NORMAL updates the row, SYNCHRONIZATION inserts it under its id (an existing row
     * makes it fail), SYNCHRONIZATION_WITH_CHECK updates it or inserts it when absent, and
     * REGENERATEDATABASE does the same keeping the given LastUpdate, but leaves a row changed later
     * untouched.
     */
    public static DataRecord write(DataMap currency, DbConnection connection, String lastIdSql, WriteMode mode,
            boolean identityInsert, boolean autoCommit) {
        try {
            ObjectId id = currency.getId("CurrencyId");
            // An empty id always inserts with server stamps, whatever the mode. The key that
            // executeUpdate returns through lastIdSql is converted and merged, so the returned
            // record carries the new CurrencyId.
            if (id.isEmpty()) {
                int key = DbSessionFactory.executeUpdate(connection, insertSql(), rowParams(currency), lastIdSql,
                        autoCommit);
                DataMap newId = new DataMap();
                newId.put("CurrencyId", getIdConverter().toId(key));
                return DataUtils.merge(currency, newId);
            }
            // NORMAL updates without checking that the row exists; for an id not stored the UPDATE
            // matches no row. LastUpdate becomes the server's time.
            if (mode == WriteMode.NORMAL) {
                ArrayList<SqlParameter> params = rowParams(currency);
                params.add(DbSessionFactory.intParam(9, getIdConverter().toDbId(id)));
                DbSessionFactory.executeUpdate(connection, updateSql(), params, "", autoCommit);
                return currency;
            }
            // Only the two checking modes query the row. For SYNCHRONIZATION present stays false,
            // so it always inserts.
            boolean present = false;
            if (mode == WriteMode.SYNCHRONIZATION_WITH_CHECK || mode == WriteMode.REGENERATEDATABASE) {
                DataRecord stored = DbSessionFactory.findFirst(connection, selectLastUpdateSql(),
                        DbSessionFactory.idParams(id, getIdConverter()), null, false);
                present = stored != null;
                // A stored row changed strictly later wins. For example, stored 10:05 against
                // incoming 10:00 returns without writing, while incoming 10:05 or later rewrites
                // the row.
                if (present && mode == WriteMode.REGENERATEDATABASE
                        && stored.getDate("LastUpdate").after(currency.getDate("LastUpdate"))) {
                    return currency;
                }
            }
            // Only REGENERATEDATABASE writes the incoming LastUpdate; every other mode reaching
            // here gets getdate().
            boolean useLastUpdate = mode == WriteMode.REGENERATEDATABASE;
            ArrayList<SqlParameter> params = rowParamsWithDates(currency, id, useLastUpdate);
            if (present) {
                DbSessionFactory.executeUpdate(connection, updateWithDatesSql(useLastUpdate), params, "", autoCommit);
            } else {
                String sql = insertWithIdSql(useLastUpdate);
                if (identityInsert) {
                    // SQL Server accepts an explicit value for an identity column only while
                    // IDENTITY_INSERT is ON, so the setting wraps the insert in the same batch and
                    // is turned off again.
                    sql = " SET IDENTITY_INSERT Currency ON; " + sql + "; SET IDENTITY_INSERT Currency OFF";
                }
                DbSessionFactory.executeUpdate(connection, sql, params, "", autoCommit);
            }
            return currency;
        } catch (DbQueryException e) {
            throw new DbOperationException("[CurrencyDbController:write]" + connection.getDescription()
                    + " Wystąpił błąd przy zapisie waluty: " + e.getMessage(), e);
        }
    }

    /** Currencies changed at or after the given date, in LastUpdate order. */
    public static ResultCursor readSince(IdConverter idConverter, DbConnection connection, boolean autoCommit,
            DateSource lastUpdate) {
        try {
            // The cursor maps each row through a new CurrencyRowMapper built on the caller's
            // converter.
            return DbSessionFactory.readCursor(connection, selectSinceSql(), DbSessionFactory.dateParams(lastUpdate),
                    new CurrencyRowMapper(idConverter), false);
        } catch (DbQueryException e) {
            throw new DbOperationException("[CurrencyDbController:readSince]" + connection.getDescription()
                    + " Wystąpił błąd przy odczycie walut: " + e.getMessage(), e);
        }
    }

    /** All currencies, deleted ones included. */
    public static ResultCursor readAll(IdConverter idConverter, DbConnection connection, boolean autoCommit) {
        try {
            // No WHERE and no ORDER BY, so inactive rows are included and the row order is the
            // database's.
            return DbSessionFactory.readCursor(connection, selectBaseSql(), DbSessionFactory.newParams(),
                    new CurrencyRowMapper(idConverter), false);
        } catch (DbQueryException e) {
            throw new DbOperationException("[CurrencyDbController:readAll]" + connection.getDescription()
                    + " Wystąpił błąd przy odczycie walut: " + e.getMessage(), e);
        }
    }

    /** The currency; DbOperationException when there is none with this id. */
    public static DataRecord readById(IdConverter idConverter, ObjectId id, DbConnection connection,
            boolean autoCommit) {
        try {
            // The text passed here is the not-found message for an id with no row.
            return DbSessionFactory.readRecord(connection, selectByIdSql(),
                    DbSessionFactory.idParams(id, idConverter), new CurrencyRowMapper(idConverter),
                    "Nie znaleziono waluty o id " + id, false);
        } catch (DbQueryException e) {
            throw new DbOperationException("[CurrencyDbController:readById]" + connection.getDescription()
                    + " Wystąpił błąd przy odczycie waluty: " + e.getMessage(), e);
        }
    }

    /** Removes the row; an id that is not stored changes nothing. */
    public static void delete(ObjectId id, DbConnection connection, boolean autoCommit) {
        try {
            // The id is converted to its database int through the factory's converter.
            DbSessionFactory.executeUpdate(connection, deleteSql(), DbSessionFactory.idParams(id, getIdConverter()),
                    "", autoCommit);
        } catch (DbQueryException e) {
            throw new DbOperationException("[CurrencyDbController:delete]" + connection.getDescription()
                    + " Wystąpił błąd przy usuwaniu waluty: " + e.getMessage(), e);
        }
    }

    /** The Currency columns as record fields. */
    private static class CurrencyRowMapper implements RowMapper {

        /**
         * Turns the database int CurrencyId into an ObjectId for each row.
         */
        private final IdConverter idConverter;

        CurrencyRowMapper(IdConverter idConverter) {
            this.idConverter = idConverter;
        }

        @Override
        public ColumnMap mapColumns(ColumnMap fromDb) {
            // Each field's index gives its slot in the array mapRow returns, 0 to 11, so the two
            // methods must change together.
            ColumnMap result = DataUtils.newColumnMap();
            result.put("CurrencyId", DbSessionFactory.column(0, FieldType.IDENTIFIER));
            result.put("IsDeleted", DbSessionFactory.column(1, FieldType.BOOLEAN));
            result.put("IsReadOnly", DbSessionFactory.column(2, FieldType.BOOLEAN));
            result.put("Name", DbSessionFactory.column(3, FieldType.STRING));
            result.put("Rate", DbSessionFactory.column(4, FieldType.BIGDECIMAL));
            result.put("Code", DbSessionFactory.column(5, FieldType.STRING));
            result.put("IsDefaultCurrency", DbSessionFactory.column(6, FieldType.BOOLEAN));
            result.put("IsPayoutAllowed", DbSessionFactory.column(7, FieldType.BOOLEAN));
            result.put("Creation", DbSessionFactory.column(8, FieldType.DATE));
            result.put("LastUpdate", DbSessionFactory.column(9, FieldType.DATE));
            result.put("ExternalId", DbSessionFactory.column(10, FieldType.STRING));
            result.put("HideOnPos", DbSessionFactory.column(11, FieldType.INTEGER));
            return result;
        }

        @Override
        public Object[] mapRow(ColumnMap fromDb, Object[] row) {
            // 12 slots, one for each field defined in mapColumns.
            Object[] result = new Object[12];
            result[0] = idConverter.toId(DataUtils.toInt(value(fromDb, row, "CurrencyId")));
            // IsDeleted is true unless IsActive holds exactly 1, so a NULL IsActive reads as
            // deleted.
            result[1] = Boolean.valueOf(!isSet(fromDb, row, "IsActive"));
            // IsReadOnly is fixed at false; the table has no such column.
            result[2] = Boolean.FALSE;
            result[3] = value(fromDb, row, "Name");
            result[4] = value(fromDb, row, "Rate");
            result[5] = value(fromDb, row, "Code");
            result[6] = Boolean.valueOf(isSet(fromDb, row, "IsDefault"));
            result[7] = Boolean.valueOf(isSet(fromDb, row, "IsPayoutAllowed"));
            result[8] = value(fromDb, row, "Creation");
            result[9] = value(fromDb, row, "LastUpdate");
            result[10] = value(fromDb, row, "ExternalId");
            result[11] = value(fromDb, row, "HideOnPos");
            return result;
        }

        /** A flag column holding 1; NULL counts as 0. */
        private static boolean isSet(ColumnMap fromDb, Object[] row, String column) {
            // Calling equals on the constant 1 makes a null column value simply false.
            return Integer.valueOf(1).equals(DataUtils.toInteger(value(fromDb, row, column)));
        }

        private static Object value(ColumnMap fromDb, Object[] row, String column) {
            // Columns are found by name through fromDb, so the SELECT column order does not matter
            // here.
            return row[fromDb.get(column).getIndex()];
        }
    }
}
