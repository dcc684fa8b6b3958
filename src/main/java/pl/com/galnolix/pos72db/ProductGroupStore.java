package pl.com.galnolix.pos72db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.CommitException;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataUtils;
import unnamed.DateSource;
import unnamed.DbConnection;
import unnamed.DbQueryException;
import unnamed.DbSessionFactory;
import unnamed.IdConverter;
import unnamed.IdSequenceFactory;
import unnamed.ObjectId;
import unnamed.ResultCursor;
import unnamed.RowMapper;
import unnamed.SqlParameter;

/**
 * Product groups as the synchronisation reads and writes them: table ProductGroup, whose key
 * column GroupId (as in ProductGroup) is the record field ProductGroupId. Records carry
 * IsDeleted, the inverse of the IsActive column; a deleted group keeps its row with IsActive=0.
 */
public class ProductGroupStore {

    /** Converts the ids of write and delete, which take no converter. */
    private static final IdConverter idConverter = IdSequenceFactory.defaultConverter();

    private static final String SELECT_SQL = "SELECT GroupId, Name, IsActive, Creation, LastUpdate FROM ProductGroup";

    private ProductGroupStore() {
    }

    /** Groups with LastUpdate at or after the date, in the order of their changes. */
    public static ResultCursor readChangedSince(IdConverter converter, DbConnection connection, boolean onlyActive,
            DateSource since) throws DbQueryException {
        String sql = SELECT_SQL + " WHERE LastUpdate>=?" + (onlyActive ? " AND IsActive=1" : "")
                + " ORDER BY LastUpdate, GroupId";
        return toGroups(converter, DbSessionFactory.query(connection, sql, DbSessionFactory.params(since),
                (RowMapper) null, false));
    }

    /** The active groups by id. */
    public static ResultCursor readAll(IdConverter converter, DbConnection connection) throws DbQueryException {
        return toGroups(converter, DbSessionFactory.query(connection, SELECT_SQL + " WHERE IsActive=1 ORDER BY GroupId",
                DbSessionFactory.newParams(), (RowMapper) null, false));
    }

    /** The group; DbQueryException when there is none. */
    public static DataRecord readById(IdConverter converter, ObjectId id, DbConnection connection,
            boolean closeConnection) throws DbQueryException {
        try {
            return toGroup(converter, DbSessionFactory.readRecord(connection, SELECT_SQL + " WHERE GroupId=?",
                    DbSessionFactory.idParams(id, converter), (RowMapper) null,
                    "Nie znaleziono grupy towarowej " + id, false));
        } finally {
            if (closeConnection) {
                connection.close();
            }
        }
    }

    /** Marks the group deleted (IsActive=0) with a new LastUpdate. */
    public static void delete(ObjectId id, DbConnection connection, boolean closeConnection) throws DbQueryException {
        try {
            DbSessionFactory.executeUpdate(connection,
                    "UPDATE ProductGroup SET IsActive=0, LastUpdate=getdate() WHERE GroupId=?",
                    DbSessionFactory.idParams(id, idConverter), "", false);
        } finally {
            if (closeConnection) {
                connection.close();
            }
        }
    }

    /**
     * Writes the group in one transaction. An empty (or null) id inserts it with a generated key,
     * returned in ProductGroupId. Otherwise the mode decides: NORMAL updates by id; SYNCHRONIZATION
     * inserts with the id; SYNCHRONIZATION_WITH_CHECK updates the stored row or inserts with the
     * id; REGENERATEDATABASE does the same with the record's LastUpdate, and leaves a row stored
     * later as it is. A failed statement rolls back and is a CommitException.
     */
    public static DataRecord write(DataMap group, DbConnection connection, boolean identityInsert, WriteMode mode,
            boolean closeConnection) throws CommitException {
        DataRecord result = group;
        try {
            connection.beginTransaction();
            ObjectId id = group.getId("ProductGroupId");
            if (id == null || id.isEmpty()) {
                int key = DbSessionFactory.executeUpdate(connection,
                        "INSERT INTO ProductGroup(Name,IsActive,Creation,LastUpdate) VALUES(?,?,getdate(),getdate())",
                        params(group), "", false);
                DataMap newId = new DataMap();
                newId.put("ProductGroupId", idConverter.toId(key));
                result = DataUtils.merge(group, newId);
            } else {
                boolean present = false;
                if (mode == WriteMode.SYNCHRONIZATION_WITH_CHECK || mode == WriteMode.REGENERATEDATABASE) {
                    DataRecord stored = DbSessionFactory.findFirst(connection,
                            "SELECT LastUpdate FROM ProductGroup WHERE GroupId=?",
                            DbSessionFactory.idParams(id, idConverter), (RowMapper) null, false);
                    present = stored != null;
                    if (present && mode == WriteMode.REGENERATEDATABASE
                            && stored.getDate("LastUpdate").after(group.getDate("LastUpdate"))) {
                        connection.rollback();
                        return group;
                    }
                }
                List<SqlParameter> params = params(group);
                if (mode == WriteMode.NORMAL) {
                    params.add(DbSessionFactory.param(3, idConverter.toDbId(id)));
                    DbSessionFactory.executeUpdate(connection,
                            "UPDATE ProductGroup SET Name=?,IsActive=?,LastUpdate=getdate() WHERE GroupId=?",
                            params, "", false);
                } else {
                    boolean keepLastUpdate = mode == WriteMode.REGENERATEDATABASE;
                    String lastUpdate = keepLastUpdate ? "?" : "getdate()";
                    params.add(DbSessionFactory.param(3, group.getDate("Creation")));
                    if (keepLastUpdate) {
                        params.add(DbSessionFactory.param(4, group.getDate("LastUpdate")));
                    }
                    params.add(DbSessionFactory.param(params.size() + 1, idConverter.toDbId(id)));
                    String sql = present
                            ? "UPDATE ProductGroup SET Name=?,IsActive=?,Creation=?,LastUpdate=" + lastUpdate
                                    + " WHERE GroupId=?"
                            : (identityInsert ? "SET IDENTITY_INSERT ProductGroup ON; " : "")
                                    + "INSERT INTO ProductGroup(Name,IsActive,Creation,LastUpdate,GroupId) VALUES(?,?,?,"
                                    + lastUpdate + ",?)"
                                    + (identityInsert ? "; SET IDENTITY_INSERT ProductGroup OFF" : "");
                    DbSessionFactory.executeUpdate(connection, sql, params, "", false);
                }
            }
            connection.commit();
            return result;
        } catch (DbQueryException | SQLException e) {
            connection.abort();
            throw new CommitException("Nie zapisano grupy towarowej: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            connection.abort();
            throw e;
        } finally {
            if (closeConnection) {
                connection.close();
            }
        }
    }

    /** Name and IsActive, parameters 1 and 2 of every insert and update. */
    private static List<SqlParameter> params(DataRecord group) {
        List<SqlParameter> params = new ArrayList<>();
        params.add(DbSessionFactory.param(1, group.getString("Name")));
        params.add(DbSessionFactory.param(2, Boolean.TRUE.equals(group.getBoolean("IsDeleted")) ? 0 : 1));
        return params;
    }

    private static ResultCursor toGroups(IdConverter converter, ResultCursor rows) {
        List<DataRecord> groups = new ArrayList<>();
        while (rows.next()) {
            groups.add(toGroup(converter, rows.getRecord()));
        }
        return new ResultCursor(groups);
    }

    private static DataRecord toGroup(IdConverter converter, DataRecord row) {
        DataMap group = new DataMap();
        group.put("ProductGroupId", converter.toId(row.getInt("GroupId")));
        group.put("Name", row.getString("Name"));
        group.put("IsDeleted", row.getInt("IsActive") != 1);
        group.put("Creation", row.getDate("Creation"));
        group.put("LastUpdate", row.getDate("LastUpdate"));
        return group;
    }
}
