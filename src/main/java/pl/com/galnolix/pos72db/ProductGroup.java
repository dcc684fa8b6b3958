/*
 * Holds one row of the ProductGroup table: the group's flags, name, external id, and Creation and
 * LastUpdate timestamps. Static finders load a group by GroupId or ExternalId, or all groups with
 * PrintLabel set to 1. The single-row finders turn an SqlException into a null result. save
 * updates an existing group or inserts a new one. On SQL Server it wraps the insert with identity
 * prefix and suffix text, and it can store the generated id back into GroupId.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DbConnection;
import unnamed.DbRecordBase;
import unnamed.DbVendor;
import unnamed.NamedQueryHelper;
import unnamed.ResultCursor;
import unnamed.RowMapper;
import unnamed.SqlException;

public class ProductGroup extends DbRecordBase
implements Cloneable {
    /**
     * Passed to buildInsertSql in the position the link-table classes use for their generated
     * columns.
     */
    private String[] timestampColumns = {
            "Creation",
            "LastUpdate"
    };
    /**
     * Passed as the last argument of buildUpdateSql when an existing group is updated.
     */
    private String[] lastUpdateColumns = {
            "LastUpdate"
    };
    private String[] keyColumns = {
            "GroupId"
    };
    private String tableName = "ProductGroup";

    public ProductGroup() {
        fillFromRow(new DataMap());
    }

    public ProductGroup(DataRecord row) {
        fillFromRow(row);
    }

    public void setGroupId(Integer value) {
        setField("GroupId", value);
    }

    public Integer getGroupId() {
        return getInteger("GroupId");
    }

    public void setIsActive(int value) {
        setField("IsActive", value);
    }

    public void setName(String value) {
        setField("Name", value);
    }

    public String getName() {
        return getString("Name");
    }

    public void setCustomerAge(Integer value) {
        setField("CustomerAge", value);
    }

    public void setQuantityRequired(Integer value) {
        setField("QuantityRequired", value);
    }

    public void setWeightRequired(Integer value) {
        setField("WeightRequired", value);
    }

    public void setSerialNumberRequired(Integer value) {
        setField("SerialNumberRequired", value);
    }

    public void setExternalId(String value) {
        setField("ExternalId", value);
    }

    public void setCreation(DateSource value) {
        setDateField("Creation", value);
    }

    public void setHiddenOnPanels(Integer value) {
        setField("HiddenOnPanels", value);
    }

    public void setHiddenOnBiller(Integer value) {
        setField("HiddenOnBiller", value);
    }

    public Integer getPrintLabel() {
        return getInteger("PrintLabel");
    }

    public void setPrintLabel(Integer value) {
        setField("PrintLabel", value);
    }

    /**
     * Copies every column into a fresh values map. Timestamps go through copyDateField and text
     * through copyStringField. finishLoad comes last, once all fields are present.
     */
    private void fillFromRow(DataRecord r) {
        values = new HashMap<String, Object>();
        copyField("GroupId", r);
        copyField("IsActive", r);
        copyStringField("Name", r);
        copyField("GroupType", r);
        copyField("GroupLevel", r);
        copyField("CustomerAge", r);
        copyField("QuantityRequired", r);
        copyField("WeightRequired", r);
        copyField("SerialNumberRequired", r);
        copyStringField("ExternalId", r);
        copyDateField("Creation", r);
        copyDateField("LastUpdate", r);
        copyField("HiddenOnPanels", r, true);
        copyField("HiddenOnBiller", r, true);
        copyField("PrintLabel", r, true);
        super.finishLoad();
    }

    /**
     * Returns null both when no row matches and when an SqlException occurs, so callers cannot
     * tell the two apart.
     */
    public static ProductGroup findByGroupId(DbConnection connection, int groupId, boolean closeAfter) {
        ProductGroup result = null;
        try {
            String sql = "select * from ProductGroup where GroupId = :dGroupId";
            ArrayList parms = NamedQueryHelper.newParams();
            parms.add(NamedQueryHelper.param("dGroupId", groupId));
            DataRecord loadedRow = NamedQueryHelper.queryOne(connection, sql, parms, (RowMapper) null, false);
            if (loadedRow != null) {
                result = new ProductGroup(loadedRow);
            }
        } catch (SqlException e) {
            return result;
        } finally {
            if (closeAfter)
                connection.endTransaction();
        }
        return result;
    }

    /**
     * Takes no closeAfter and leaves the transaction alone; an SqlException propagates to the
     * caller. Groups are keyed by GroupId, and the cursor is closed in finally on both paths.
     */
    public static HashMap<Integer, ProductGroup> findPrintLabelGroups(DbConnection connection) throws SqlException {
        ResultCursor cursor = null;
        HashMap<Integer, ProductGroup> result = new HashMap<Integer, ProductGroup>();
        try {
            cursor = NamedQueryHelper.query(connection,
                    "SELECT * FROM ProductGroup WHERE PrintLabel = 1",
                    NamedQueryHelper.newParams(),
                    (RowMapper) null,
                    false);
            while (cursor.hasNext()) {
                ProductGroup group = new ProductGroup(cursor.current());
                result.put(group.getGroupId(), group);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Same as the filtered lookup with activeOnly true, so inactive groups are not found.
     */
    public static ProductGroup findByExternalId(DbConnection connection, String externalId, boolean closeAfter) {
        return ProductGroup.findByExternalIdWithActiveFilter(connection, externalId, true, closeAfter);
    }

    /**
     * Several groups may share an ExternalId; the query orders them by GroupId and takes the row
     * queryOne returns. With activeOnly false, inactive groups are included. As with
     * findByGroupId, null means either no match or an SqlException.
     */
    public static ProductGroup findByExternalIdWithActiveFilter(DbConnection connection, String externalId, boolean activeOnly, boolean closeAfter) {
        ProductGroup result = null;
        try {
            String sql = "select * from ProductGroup where ExternalId = :dExternalId";
            if (activeOnly) {
                sql += " and IsActive = 1";
            }
            sql += " order by GroupId";
            ArrayList parms = NamedQueryHelper.newParams();
            parms.add(NamedQueryHelper.param("dExternalId", externalId));
            DataRecord loadedRow = NamedQueryHelper.queryOne(connection, sql, parms, (RowMapper) null, false);
            if (loadedRow != null) {
                result = new ProductGroup(loadedRow);
            }
        } catch (SqlException e) {
            return result;
        } finally {
            if (closeAfter)
                connection.endTransaction();
        }
        return result;
    }

    /**
     * With insert true and GroupId null, the lookup is skipped and the group is inserted as new.
     * With GroupId set, an existing row is updated and a missing one inserted. With insert false,
     * the insert always runs. keyDb decides whether the identity clause is sent to retrieve the
     * generated id.
     */
    public void save(boolean insert,
            boolean keyDb,
            DbConnection connection,
            boolean closeAfter) throws SqlException {
        try {
            ArrayList parms;

            if (insert) {
                parms = collectValues(true);
                String loadSql =
                        "select GroupId from " + tableName + " " + "where GroupId = :dGroupId";
                boolean found = false;
                if (this.getGroupId() != null) {
                    DataRecord loadedRow = NamedQueryHelper.queryOne(connection, loadSql, parms, (RowMapper) null, false);
                    if (loadedRow != null) {
                        found = true;
                    }
                }
                if (found) {
                    // Creation is cleared before the update text is built.
                    clearField("Creation");
                    String updateText =
                            buildUpdateSql(true, tableName, keyColumns, lastUpdateColumns);
                    NamedQueryHelper.executeUpdate(connection,
                            updateText,
                            parms,
                            "",
                            false);
                } else {
                    String insertText = "";
                    // SQL Server needs prefix and suffix text around the insert, built from the
                    // table and key columns.
                    if (connection.vendor() == DbVendor.MS_SQL_SERVER) {
                        insertText += buildIdentityPrefix(tableName, keyColumns, true);
                    }
                    insertText += buildInsertSql(tableName, timestampColumns, keyColumns);
                    if (connection.vendor() == DbVendor.MS_SQL_SERVER) {
                        insertText += buildIdentitySuffix(tableName, keyColumns, true);
                    }
                    parms = collectValues(false);
                    // With keyDb false, an empty clause is passed.
                    int lastInsertId =
                            NamedQueryHelper.executeUpdate(connection,
                                    insertText,
                                    parms,
                                    keyDb ? connection.identityClause() : "",
                                    false);
                    // A result of -1 means no id came back, so the GroupId set by the caller, if
                    // any, is kept; any other result becomes the new GroupId.
                    if (lastInsertId != -1) {
                        setGroupId(Integer.valueOf(lastInsertId));
                    }
                }
            } else {
                // Plain insert with no existence check; the SQL Server wrapping and id handling
                // match the branch above.
                String insertText = "";
                if (connection.vendor() == DbVendor.MS_SQL_SERVER) {
                    insertText += buildIdentityPrefix(tableName, keyColumns, true);
                }
                insertText += buildInsertSql(tableName, timestampColumns, keyColumns);
                if (connection.vendor() == DbVendor.MS_SQL_SERVER) {
                    insertText += buildIdentitySuffix(tableName, keyColumns, true);
                }
                parms = collectValues(false);
                int lastInsertId =
                        NamedQueryHelper.executeUpdate(connection,
                                insertText,
                                parms,
                                keyDb ? connection.identityClause() : "",
                                false);
                if (lastInsertId != -1) {
                    setGroupId(Integer.valueOf(lastInsertId));
                }
            }
            // Reached only when the update or insert completed without an exception.
            markSaved();
        } finally {
            if (closeAfter)
                connection.endTransaction();
        }
    }

    @Override
    public Object clone() {
        ProductGroup rec = new ProductGroup();
        super.copyValuesTo(rec.values);
        return rec;
    }
}
