/*
 * Reads categories together with their values into in-memory cursors, and writes or deletes them
 * inside one transaction per call. The read methods each build a WHERE clause and hand it to
 * readCategories, which runs a further query per category through readValues and collects
 * everything into DataMaps before returning. write inserts or updates the Category row depending
 * on whether the id is empty and on the WriteMode, then passes the value list to writeValues.
 * write and delete begin a transaction and end it with commit or abort. A value id is built as the
 * pair {stored value number, category id}, and writeValues decodes element 0 back to the number.
 */
package pl.com.galnolix.pos72db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.CommitException;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataUtils;
import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.DbOperationException;
import unnamed.DbQueryException;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.NamedQueryHelper;
import unnamed.ObjectId;
import unnamed.RecordList;
import unnamed.ResultCursor;
import unnamed.SqlParameter;

/**
 * Static data access for the Category table and its values (CategoryValue). A category record
 * carries its values in the list CategoryValues. A value id is {CategoryValueId, CategoryId}: the
 * number of the value, unique across the table, then the category id.
 */
public class CategoryDbController {

    /**
     * Ends with a space so callers can append "WHERE ..." or "ORDER BY ..." directly.
     */
    private static final String SELECT_CATEGORY_SQL =
            "SELECT CategoryId, IsDeleted, IsReadOnly, Name, Creation, LastUpdate FROM Category ";

    /**
     * Always limited to one category; the trailing space lets readValues append "AND IsDeleted=0 "
     * and the ORDER BY.
     */
    private static final String SELECT_VALUES_SQL =
            "SELECT CategoryId, CategoryValueId, IsDeleted, Name FROM CategoryValue WHERE CategoryId=:CategoryId ";

    private CategoryDbController() {
    }

    /** Categories changed since the date, with their values; onlyActive leaves out deleted ones. */
    public static ResultCursor readSince(DbConnection connection, boolean onlyActive, DateSource lastUpdate,
            IdConverter idConverter) throws DbOperationException {
        // Uses >= so that a row whose LastUpdate equals the given date is returned again rather
        // than skipped.
        String sql = SELECT_CATEGORY_SQL + "WHERE LastUpdate>=:LastUpdate";
        // onlyActive filters the categories here, and readCategories passes it on so readValues
        // filters their values the same way.
        if (onlyActive) {
            sql += " AND IsDeleted=0";
        }
        ArrayList<SqlParameter> parms = NamedQueryHelper.paramsOf("LastUpdate", lastUpdate);
        return readCategories(connection, sql + " ORDER BY CategoryId", parms, onlyActive, idConverter);
    }

    /** Every category with its values. */
    public static ResultCursor readAll(IdConverter idConverter, DbConnection connection)
            throws DbOperationException {
        // onlyActive is false, so deleted categories and deleted values are both included.
        return readCategories(connection, SELECT_CATEGORY_SQL + "ORDER BY CategoryId",
                NamedQueryHelper.newParams(), false, idConverter);
    }

    /** One category with its values; DbOperationException when there is none of that id. */
    public static DataRecord readById(ObjectId categoryId, DbConnection connection, IdConverter idConverter,
            boolean closeConnection) throws DbOperationException {
        try {
            // readCategories has already read every matching row into memory, so the record
            // returned below stays readable after the finally block closes the connection.
            ResultCursor cursor = readCategories(connection, SELECT_CATEGORY_SQL + "WHERE CategoryId=:CategoryId",
                    NamedQueryHelper.idParams("CategoryId", categoryId, idConverter), false, idConverter);
            // An empty cursor means no Category row has this id.
            if (!cursor.next()) {
                throw new DbOperationException("[Pos72:CategoryDbController:readById] "
                        + connection.getDescription() + " Nie znaleziono kategorii " + categoryId);
            }
            return cursor.getRecord();
        } finally {
            // The connection is closed on the success path and on the exception path alike when
            // the caller asks for it.
            if (closeConnection) {
                connection.close();
            }
        }
    }

    /**
     * Writes the category by the write mode (see WriteMode) and, when the record carries
     * CategoryValues, replaces the category's values with that list. A value with an empty id
     * gets the next free number of the table. Returns the record with its CategoryId. Any
     * database error rolls the whole write back and is thrown as CommitException.
     */
    public static DataRecord write(DataRecord category, DbConnection connection, String lastIdQuery,
            WriteMode writeMode, boolean identityInsert, IdConverter idConverter, boolean closeConnection)
            throws CommitException, DbOperationException {
        try {
            // Every statement below passes false as its commit flag, so nothing is committed until
            // the single commit at the end.
            connection.beginTransaction();
            ObjectId categoryId = category.getId("CategoryId");
            boolean written = true;
            // An empty id means a new category: the database assigns the id, and the row is
            // created with getdate() for both dates.
            if (categoryId.isEmpty()) {
                String sql = "INSERT INTO Category(IsDeleted, IsReadOnly, Name, Creation, LastUpdate) "
                        + "VALUES(:IsDeleted, :IsReadOnly, :Name, getdate(), getdate())";
                // The value executeUpdate returns for lastIdQuery is converted into the new
                // category's id.
                categoryId = idConverter.toId(NamedQueryHelper.executeUpdate(connection, sql,
                        categoryParams(category, idConverter), lastIdQuery, false));
                // The new id is merged into the record so that both the caller and writeValues see
                // it.
                DataMap dm = new DataMap();
                dm.put("CategoryId", categoryId);
                category = DataUtils.merge(category, dm);
            } else if (writeMode == WriteMode.NORMAL) {
                String sql = "UPDATE Category SET IsDeleted=:IsDeleted, IsReadOnly=:IsReadOnly, Name=:Name, "
                        + "LastUpdate=getdate() WHERE CategoryId=:CategoryId";
                // The affected-row count decides written, for example 0 when the id does not
                // exist.
                written = NamedQueryHelper.executeUpdate(connection, sql, categoryParams(category, idConverter),
                        "", false) > 0;
            } else {
                // The remaining modes store the category under the id it already carries, either
                // updating it or inserting it.
                boolean present = false;
                // Only these two modes look up the stored row. In any other mode present stays
                // false, so an INSERT with the given id is always attempted.
                if (writeMode == WriteMode.SYNCHRONIZATION_WITH_CHECK || writeMode == WriteMode.REGENERATEDATABASE) {
                    DataRecord stored = NamedQueryHelper.findFirst(connection,
                            "SELECT LastUpdate FROM Category WHERE CategoryId=:CategoryId",
                            NamedQueryHelper.idParams("CategoryId", categoryId, idConverter), null, false);
                    present = stored != null;
                    // jeżeli data ost. zapisu jest późniejsza niż data ostatniej akt. to zapis nie nastąpi
                    if (present && writeMode == WriteMode.REGENERATEDATABASE
                            && stored.getDate("LastUpdate").after(category.getDate("LastUpdate"))) {
                        // The stored row is newer, so the transaction is aborted and the record is
                        // returned unchanged without its values being written. Example: stored
                        // 10:05, incoming 10:00, so the write is skipped. With equal dates after()
                        // is false and the write goes ahead.
                        connection.abort();
                        return category;
                    }
                }
                // REGENERATEDATABASE keeps the record's own LastUpdate; the other synchronisation
                // modes stamp the server time.
                String lastUpdate = writeMode == WriteMode.REGENERATEDATABASE ? ":LastUpdate" : "getdate()";
                String sql;
                // The UPDATE also overwrites Creation with the record's value, or with the current
                // time when the record has none (see categoryParams).
                if (present) {
                    sql = "UPDATE Category SET IsDeleted=:IsDeleted, IsReadOnly=:IsReadOnly, Name=:Name, "
                            + "Creation=:Creation, LastUpdate=" + lastUpdate + " WHERE CategoryId=:CategoryId";
                } else {
                    // CategoryId is given explicitly here, unlike the INSERT for a new category
                    // above.
                    sql = "INSERT INTO Category(CategoryId, IsDeleted, IsReadOnly, Name, Creation, LastUpdate) "
                            + "VALUES(:CategoryId, :IsDeleted, :IsReadOnly, :Name, :Creation, " + lastUpdate + ")";
                    // SQL Server accepts an explicit value in an identity column only while
                    // IDENTITY_INSERT is ON, so the INSERT is wrapped by switching it on and then
                    // off again.
                    if (identityInsert) {
                        sql = " SET IDENTITY_INSERT Category ON; " + sql + "; SET IDENTITY_INSERT Category OFF";
                    }
                }
                // The row count is not checked here, so written stays true and the values are
                // always written.
                NamedQueryHelper.executeUpdate(connection, sql, categoryParams(category, idConverter), "", false);
            }
            // A record without CategoryValues leaves the stored values alone. A present but empty
            // list deletes all of them.
            if (written && category.hasValue("CategoryValues")) {
                writeValues(connection, idConverter.toDbId(categoryId), category.getList("CategoryValues"), idConverter);
            }
            connection.commit();
            return category;
        } catch (DbQueryException | SQLException e) {
            connection.abort();
            throw new CommitException("[Pos72:CategoryDbController:write] " + connection.getDescription()
                    + " Wystąpił błąd przy zapisie kategorii: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            // Any other runtime error also aborts, so the transaction is never left open, and is
            // then rethrown unchanged.
            connection.abort();
            throw e;
        } finally {
            if (closeConnection) {
                connection.close();
            }
        }
    }

    /** Deletes the category, its values and the products' links to them. */
    public static void delete(ObjectId categoryId, DbConnection connection, IdConverter idConverter,
            boolean closeConnection) throws DbOperationException {
        try {
            // All three deletes share one transaction and are committed together.
            connection.beginTransaction();
            ArrayList<SqlParameter> parms = NamedQueryHelper.idParams("CategoryId", categoryId, idConverter);
            // The links must go first because they are found through CategoryValue rows, which the
            // next statement deletes.
            NamedQueryHelper.executeUpdate(connection, "DELETE FROM ProductCategoryValue WHERE CategoryValueId IN "
                    + "(SELECT CategoryValueId FROM CategoryValue WHERE CategoryId=:CategoryId)", parms, "", false);
            NamedQueryHelper.executeUpdate(connection, "DELETE FROM CategoryValue WHERE CategoryId=:CategoryId",
                    parms, "", false);
            NamedQueryHelper.executeUpdate(connection, "DELETE FROM Category WHERE CategoryId=:CategoryId",
                    parms, "", false);
            connection.commit();
        } catch (DbQueryException | SQLException e) {
            // On failure nothing is removed, and the error is rethrown as DbOperationException.
            connection.abort();
            throw new DbOperationException("[Pos72:CategoryDbController:delete] " + connection.getDescription()
                    + " Wystąpił błąd przy usuwaniu kategorii " + categoryId + ": " + e.getMessage(), e);
        } finally {
            if (closeConnection) {
                connection.close();
            }
        }
    }

    /** Replaces the values of the category with the given list. */
    private static void writeValues(DbConnection connection, int categoryId, RecordList values,
            IdConverter idConverter) {
        // categoryId here is the database integer, not the ObjectId.
        ArrayList<SqlParameter> parms = NamedQueryHelper.paramsOf("CategoryId", categoryId);
        // ProductCategoryValue links a value by its number alone, so new values start past every stored one.
        DataRecord last = NamedQueryHelper.findFirst(connection,
                "SELECT MAX(CategoryValueId) AS LastValueId FROM CategoryValue", parms, null, false);
        // MAX over an empty table yields no LastValueId, so numbering then starts at 0.
        int nextValueId = last.hasValue("LastValueId") ? last.getInt("LastValueId") : 0;
        // The first pass raises nextValueId to the largest number already present in the incoming
        // list. Example: the table maximum is 12 and the list holds 15 and one value with no id;
        // that value then gets 16, not 13.
        for (int i = 0; i < values.size(); i++) {
            ObjectId valueId = ((DataRecord) values.get(i)).getId("CategoryValueId");
            if (valueId != null && !valueId.isEmpty()) {
                nextValueId = Math.max(nextValueId, idConverter.decode(valueId)[0]);
            }
        }
        // The category's values are deleted and then re-inserted. Values that keep their ids keep
        // their numbers, so the links in ProductCategoryValue still match them.
        NamedQueryHelper.executeUpdate(connection, "DELETE FROM CategoryValue WHERE CategoryId=:CategoryId",
                parms, "", false);
        String sql = "INSERT INTO CategoryValue(CategoryId, CategoryValueId, IsDeleted, Name) "
                + "VALUES(:CategoryId, :CategoryValueId, :IsDeleted, :Name)";
        for (int i = 0; i < values.size(); i++) {
            DataRecord value = (DataRecord) values.get(i);
            ObjectId valueId = value.getId("CategoryValueId");
            // The pre-increment gives the first new value max+1, and each further new value the
            // next number.
            int number = valueId == null || valueId.isEmpty() ? ++nextValueId : idConverter.decode(valueId)[0];
            ArrayList<SqlParameter> valueParms = NamedQueryHelper.paramsOf("CategoryId", categoryId);
            valueParms.add(NamedQueryHelper.param("CategoryValueId", number));
            valueParms.add(NamedQueryHelper.param("IsDeleted", flag(value, "IsDeleted")));
            valueParms.add(NamedQueryHelper.param("Name", value.getString("Name")));
            NamedQueryHelper.executeUpdate(connection, sql, valueParms, "", false);
        }
    }

    /**
     * Builds all six parameters at once. Each statement uses only the names it needs, so one list
     * serves the INSERT, the UPDATE and the identity INSERT.
     */
    private static ArrayList<SqlParameter> categoryParams(DataRecord category, IdConverter idConverter) {
        ArrayList<SqlParameter> parms = NamedQueryHelper.newParams();
        ObjectId categoryId = category.getId("CategoryId");
        // A new category has no database id yet, so the parameter is null.
        parms.add(NamedQueryHelper.param("CategoryId", categoryId.isEmpty() ? null : idConverter.toDbId(categoryId)));
        parms.add(NamedQueryHelper.param("IsDeleted", flag(category, "IsDeleted")));
        parms.add(NamedQueryHelper.param("IsReadOnly", flag(category, "IsReadOnly")));
        parms.add(NamedQueryHelper.param("Name", category.getString("Name")));
        // A missing date defaults to the current time.
        parms.add(NamedQueryHelper.param("Creation", category.hasValue("Creation")
                ? DateUtils.toDateSource(category.getDate("Creation")) : DateUtils.now()));
        parms.add(NamedQueryHelper.param("LastUpdate", category.hasValue("LastUpdate")
                ? DateUtils.toDateSource(category.getDate("LastUpdate")) : DateUtils.now()));
        return parms;
    }

    /** A flag as stored: 1 or 0; a missing flag is 0. */
    private static int flag(DataRecord record, String name) {
        // Example: a record without IsDeleted gives 0, and one with IsDeleted=true gives 1.
        return record.hasValue(name) && record.getBoolean(name) ? 1 : 0;
    }

    /**
     * Each category row triggers its own readValues query on the same connection. The results go
     * into a list that is returned as a cursor, so no database cursor is left open for the caller.
     */
    private static ResultCursor readCategories(DbConnection connection, String sql,
            List<? extends SqlParameter> parms, boolean onlyActive, IdConverter idConverter) {
        try {
            ResultCursor rows = NamedQueryHelper.query(connection, sql, parms, null, false);
            List<DataMap> categories = new ArrayList<DataMap>();
            while (rows.next()) {
                DataRecord row = rows.getRecord();
                // The raw integer is kept for the value query and for building value ids; the
                // record gets the converted ObjectId.
                int categoryId = row.getInt("CategoryId");
                DataMap category = new DataMap();
                category.put("CategoryId", idConverter.toId(categoryId));
                category.put("IsDeleted", row.getBoolean("IsDeleted"));
                category.put("IsReadOnly", row.getBoolean("IsReadOnly"));
                category.put("Name", row.getString("Name"));
                category.put("Creation", row.getDate("Creation"));
                category.put("LastUpdate", row.getDate("LastUpdate"));
                category.put("CategoryValues", readValues(connection, categoryId, onlyActive, idConverter));
                categories.add(category);
            }
            return DataUtils.toCursor(categories);
        } catch (DbQueryException e) {
            throw new DbOperationException("[Pos72:CategoryDbController] " + connection.getDescription()
                    + " Wystąpił błąd przy odczycie kategorii: " + e.getMessage(), e);
        }
    }

    private static DataList readValues(DbConnection connection, int categoryId, boolean onlyActive,
            IdConverter idConverter) {
        String sql = SELECT_VALUES_SQL + (onlyActive ? "AND IsDeleted=0 " : "") + "ORDER BY CategoryValueId";
        ResultCursor rows = NamedQueryHelper.query(connection, sql,
                NamedQueryHelper.paramsOf("CategoryId", categoryId), null, false);
        DataList values = new DataList(FieldType.STRUCT);
        while (rows.next()) {
            DataRecord row = rows.getRecord();
            DataMap value = new DataMap();
            value.put("CategoryId", idConverter.toId(categoryId));
            // The order {value number, category id} is what writeValues relies on when it reads
            // decode(...)[0].
            value.put("CategoryValueId", idConverter.fromInts(new int[] { row.getInt("CategoryValueId"), categoryId }));
            value.put("IsDeleted", row.getBoolean("IsDeleted"));
            value.put("Name", row.getString("Name"));
            values.add(value);
        }
        return values;
    }
}
