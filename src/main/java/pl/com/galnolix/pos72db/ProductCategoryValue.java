/*
 * Maps rows of the ProductCategoryValue link table, each a ProductId and CategoryValueId pair,
 * onto records built on DbRecordBase. The static finders and deleters run SQL through
 * NamedQueryHelper on a connection the caller supplies. With closeAfter set, each of them ends the
 * connection's transaction in its finally block, whether the statement succeeded or failed.
 * Instances load their two fields through fillFromRow. save writes a record back and, when asked
 * to insert, first looks for a row with the same key pair.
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

/**
 * One record per product-to-category-value link; the pair of ids is the whole row.
 */
public class ProductCategoryValue extends DbRecordBase
                                  implements Cloneable {
    private String[] generatedColumns = {};
    /**
     * The composite key. save's existence check matches on both columns, and the array is passed
     * to buildInsertSql.
     */
    private String[] keyColumns = {
        "ProductId",
        "CategoryValueId" 
                                   };
    private String[] excludedColumns = {};
    private String tableName = "ProductCategoryValue";

    /**
     * Returns one record per link row of the product, in whatever order the database yields, since
     * there is no order by; no match gives an empty list. An SqlException is rethrown as a plain
     * Exception carrying the same message and cause.
     */
    public static ArrayList<ProductCategoryValue> findByProductId(DbConnection connection,
                                                                  int productId,
                                                                  boolean closeAfter) throws Exception {
        ArrayList<ProductCategoryValue> list = new ArrayList<ProductCategoryValue>();
        String sql;
        ArrayList parms;
        ResultCursor cursor = null;
        try {
            sql = "select * from ProductCategoryValue where ProductId = :dProductId";
            parms = NamedQueryHelper.newParams();
            parms.add(NamedQueryHelper.param("dProductId", productId));
            cursor = NamedQueryHelper.query(connection, sql, parms, (RowMapper) null, false);
            while (cursor.hasNext()) {
                list.add(new ProductCategoryValue(cursor.current()));
            }
            // The cursor is closed and nulled here so that the finally block does not close it a
            // second time on the success path.
            cursor.close();
            cursor = null;
        } catch (SqlException ex) {
            throw new Exception(ex.getMessage(), ex);
        } finally {
            if (cursor != null)
                cursor.close();
            // Runs on failure too, so a caller passing true gets its transaction ended even when
            // the query threw.
            if (closeAfter)
                connection.endTransaction();
        }
        return list;
    }

    /**
     * Removes the single link for the given pair. Any Throwable, not just SqlException, is wrapped
     * in an Exception whose message is prefixed with the bracketed tag.
     */
    public static void deleteByProductAndCategory(DbConnection connection,
                                                  int productId,
                                                  int categoryValueId,
                                                  boolean closeAfter) throws Exception {
        String sql;
        ArrayList parms;
        try {
            sql = "delete from ProductCategoryValue " + "where ProductId = :dProductId and " +
                  "CategoryValueId = :dCategoryValueId";
            parms = NamedQueryHelper.newParams();
            parms.add(NamedQueryHelper.param("dProductId", productId));
            parms.add(NamedQueryHelper.param("dCategoryValueId", categoryValueId));
            NamedQueryHelper.executeUpdate(connection, sql, parms, "", false);
        } catch (Throwable e) {
            throw new Exception("[Pos72ProductCategoryValue.usun] " + e.getMessage(), e);
        } finally {
            if (closeAfter)
                connection.endTransaction();
        }
    }

    /**
     * Removes every link to the category value, whatever the product.
     */
    public static void deleteByCategoryValueId(DbConnection connection,
                                               int categoryValueId,
                                               boolean closeAfter) throws Exception {
        String sql;
        ArrayList parms;
        try {
            sql = "delete from ProductCategoryValue " + "where CategoryValueId = :dCategoryValueId";
            parms = NamedQueryHelper.newParams();
            parms.add(NamedQueryHelper.param("dCategoryValueId", categoryValueId));
            NamedQueryHelper.executeUpdate(connection, sql, parms, "", false);
        } catch (Throwable e) {
            throw new Exception("[Pos72ProductCategoryValue.usun] " + e.getMessage(), e);
        } finally {
            if (closeAfter)
                connection.endTransaction();
        }
    }

    /**
     * Deletes links whose category value belongs to category categoryId and whose product has
     * CatGroupId equal to groupId. The ids are concatenated into the text rather than bound, and
     * no parameter list is passed. For example, groupId 5 and categoryId 3 give "...where
     * CategoryId=3) and ProductId in (select ProductId from Product where CatGroupId=5)".
     */
    public static void deleteByCategoryAndGroup(DbConnection connection,
                                                int groupId,
                                                int categoryId,
                                                boolean closeAfter) throws Exception {
        try {
            NamedQueryHelper.executeUpdate(connection, "delete from ProductCategoryValue " +
                                                       "where CategoryValueId in " +
                                                       "(select CategoryValueId from CategoryValue where CategoryId=" +
                                                       Integer.toString(categoryId) + ") " +
                                                       "and ProductId in " +
                                                       "(select ProductId from Product where CatGroupId=" +
                                                       Integer.toString(groupId) + ")",
                                           "",
                                           false);
        } catch (Throwable e) {
            throw new Exception("[Pos72ProductCategoryValue.usun] " + e.getMessage(), e);
        } finally {
            if (closeAfter)
                connection.endTransaction();
        }
    }

    /**
     * Runs fillFromRow on an empty DataMap, so a new record goes through the same setup path as a
     * loaded one.
     */
    public ProductCategoryValue() {
        fillFromRow(new DataMap());
    }

    public ProductCategoryValue(DataRecord row) {
        fillFromRow(row);
    }

    public void setProductId(Integer value) {
        setField("ProductId", value);
    }

    public Integer getProductId() {
        return getInteger("ProductId");
    }

    public void setCategoryValueId(Integer value) {
        setField("CategoryValueId", value);
    }

    public Integer getCategoryValueId() {
        return getInteger("CategoryValueId");
    }

    /**
     * Both constructors call this. It replaces the values map, copies the two columns, and only
     * then calls finishLoad, so finishLoad sees the fully copied fields.
     */
    private void fillFromRow(DataRecord r) {
        values = new HashMap<String, Object>();
        copyField("ProductId", r);
        copyField("CategoryValueId", r);
        super.finishLoad();
    }

    /**
     * With insert true, the key values from collectValues(true) feed a lookup on both key columns.
     * If a row exists, nothing is written, because the link is already present. Otherwise the
     * values are collected again with false and inserted. With insert false, the insert runs
     * without any lookup.
     */
    public void save(boolean insert,
                     DbConnection connection,
                     boolean closeAfter) throws SqlException {
        try {
            ArrayList parms;

            if (insert) {
                parms = collectValues(true);
                String loadSql =
                        "select ProductId from " + tableName + " " + "where ProductId = :dProductId and " +
                        "CategoryValueId = :dCategoryValueId";
                boolean found = false;
                DataRecord loadedRow = NamedQueryHelper.queryOne(connection, loadSql, parms, (RowMapper) null, false);
                if (loadedRow != null) {
                    found = true;
                }
                if (!found) {
                    String sql = buildInsertSql(tableName, generatedColumns, keyColumns);
                    parms = collectValues(false);
                    NamedQueryHelper.executeUpdate(connection, sql, parms, "", false);
                }
            } else {
                String sql = buildInsertSql(tableName, generatedColumns, keyColumns);
                NamedQueryHelper.executeUpdate(connection, sql, collectValues(false), "", false);
            }
            // Reached on every successful path, including the one where the insert was skipped
            // because the row existed.
            markSaved();
        } finally {
            if (closeAfter)
                connection.endTransaction();
        }
    }

    /**
     * Starts from an empty record and has the base class copy this record's values into the new
     * record's map.
     */
    @Override
    public Object clone() {
        ProductCategoryValue rec = new ProductCategoryValue();
        super.copyValuesTo(rec.values);
        return rec;
    }
}
