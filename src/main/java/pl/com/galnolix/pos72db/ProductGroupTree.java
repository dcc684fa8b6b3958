/*
 * Holds one row of the ProductGroupTree table, linking a parent GroupId to a ChildGroupId. Static
 * methods delete one link, open a cursor over all links whose rows are shaped by
 * ProductGroupTreeColumns, and find the link for a child group. save inserts a link unless the
 * same pair already exists. Methods taking closeAfter end the connection's transaction in finally.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.DbRecordBase;
import unnamed.NamedQueryHelper;
import unnamed.ResultCursor;
import unnamed.RowMapper;
import unnamed.SqlException;

public class ProductGroupTree extends DbRecordBase
                              implements Cloneable {
    private String[] generatedColumns = {};
    /**
     * No key columns are declared; save builds its statement with buildSetSql, which takes only
     * the table and generated columns.
     */
    private String[] keyColumns = {};
    private String tableName = "ProductGroupTree";

    /**
     * Deletes the link between one parent and one child; an SqlException becomes an Exception with
     * the same message.
     */
    public static void deleteByGroupAndChild(DbConnection connection,
                                             int groupId,
                                             int childId,
                                             boolean closeAfter) throws Exception {
        String sql;
        ArrayList parms;
        try {
            sql = "delete from ProductGroupTree " + "where GroupId = :dGroupId and " +
                  "ChildGroupId = :dChildGroupId";
            parms = NamedQueryHelper.newParams();
            parms.add(NamedQueryHelper.param("dGroupId", groupId));
            parms.add(NamedQueryHelper.param("dChildGroupId", childId));
            NamedQueryHelper.executeUpdate(connection, sql, parms, "", false);
        } catch (SqlException ex) {
            throw new Exception(ex.getMessage(), ex);
        } finally {
            if (closeAfter)
                connection.endTransaction();
        }
    }

    /**
     * Returns the open cursor, so the caller owns it and must close it. closeAfter is handed to
     * the query helper instead of ending a transaction here. Each row arrives as the two-integer
     * array produced by ProductGroupTreeColumns.
     */
    public static ResultCursor openAll(DbConnection connection,
                                       boolean closeAfter) throws SqlException {
        String sql = "select * from ProductGroupTree";
        ArrayList parms = NamedQueryHelper.newParams();
        return NamedQueryHelper.query(connection,
                                      sql,
                                      parms,
                                      new ProductGroupTreeColumns(),
                                      closeAfter);
    }

    /**
     * Returns the link row queryOne yields for the child, or null when there is none or an
     * SqlException occurs.
     */
    public static ProductGroupTree findByChildGroupId(DbConnection connection, int childGroupId, boolean closeAfter) {
        ProductGroupTree result = null;
        try {
            String sql = "SELECT * FROM ProductGroupTree WHERE ChildGroupId=:dChildGroupId";
            ArrayList parms = NamedQueryHelper.newParams();
            parms.add(NamedQueryHelper.param("dChildGroupId", childGroupId));
            DataRecord loadedRow = NamedQueryHelper.queryOne(connection, sql, parms, (RowMapper) null, false);
            if (loadedRow != null) {
                result = new ProductGroupTree(loadedRow);
            }
        } catch (SqlException e) {
            return result;
        } finally {
            if (closeAfter)
                connection.endTransaction();
        }
        return result;
    }

    public ProductGroupTree() {
        fillFromRow(new DataMap());
    }

    public ProductGroupTree(DataRecord row) {
        fillFromRow(row);
    }

    public void setGroupId(Integer value) {
        setField("GroupId", value);
    }

    public Integer getGroupId() {
        return getInteger("GroupId");
    }

    public void setChildGroupId(Integer value) {
        setField("ChildGroupId", value);
    }

    public Integer getChildGroupId() {
        return getInteger("ChildGroupId");
    }

    /**
     * Copies both ids into a fresh values map, then calls finishLoad.
     */
    private void fillFromRow(DataRecord r) {
        values = new HashMap<String, Object>();
        copyField("GroupId", r);
        copyField("ChildGroupId", r);
        super.finishLoad();
    }

    /**
     * With insert true, the pair from collectValues(true) is looked up, and the statement runs
     * only when no such link exists. With insert false, it runs unconditionally. markSaved follows
     * in both cases.
     */
    public void save(boolean insert,
                     DbConnection connection,
                     boolean closeAfter) throws SqlException {
        try {
            ArrayList parms;

            if (insert) {
                parms = collectValues(true);
                String loadSql =
                        "select GroupId from " + tableName + " " + "where GroupId = :dGroupId and " +
                        "ChildGroupId = :dChildGroupId";
                boolean found = false;
                DataRecord loadedRow = NamedQueryHelper.queryOne(connection, loadSql, parms, (RowMapper) null, false);
                if (loadedRow != null) {
                    found = true;
                }
                if (!found) {
                    // The statement comes from buildSetSql rather than buildInsertSql, with values
                    // from collectValues(false).
                    String sql = buildSetSql(tableName, generatedColumns);
                    parms = collectValues(false);
                    NamedQueryHelper.executeUpdate(connection, sql, parms, "", false);
                }
            } else {
                String sql = buildSetSql(tableName, generatedColumns);
                NamedQueryHelper.executeUpdate(connection, sql, collectValues(false), "", false);
            }
            markSaved();
        } finally {
            if (closeAfter)
                connection.endTransaction();
        }
    }

    /**
     * Copies the values into a fresh empty record.
     */
    @Override
    public Object clone() {
        ProductGroupTree rec = new ProductGroupTree();
        super.copyValuesTo(rec.values);
        return rec;
    }
}
