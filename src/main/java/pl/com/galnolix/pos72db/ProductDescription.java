/*
 * Stores product description text as numbered chunks: each row, keyed by ProductId, DescType and
 * Ordinal, holds one piece of Description. Static readers fetch rows by key, by product, by
 * product and type, or by type. loadDescriptionsSince and concatenateByProduct join chunks back
 * into whole texts. splitToRecords does the reverse, cutting texts into chunks of at most 255
 * characters numbered from Ordinal 0. save updates a row whose key already exists and inserts
 * otherwise. Methods taking closeAfter end the connection's transaction in finally.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DataUtils;
import unnamed.DbConnection;
import unnamed.DbRecordBase;
import unnamed.NamedQueryHelper;
import unnamed.ResultCursor;
import unnamed.RowMapper;
import unnamed.SqlException;

public class ProductDescription extends DbRecordBase
                                implements Cloneable {
    private String[] generatedColumns = {};
    /**
     * The three-part key, passed to buildUpdateSql and buildInsertSql. save's existence check
     * matches all three columns.
     */
    private String[] keyColumns = {
        "ProductId",
        "DescType",
        "Ordinal" 
                                   };
    /**
     * Passed as the last argument of buildUpdateSql in save.
     */
    private String[] excludedColumns = {};
    private String tableName = "ProductDescription";

    /**
     * Deletes exactly one chunk, identified by its full key; an SqlException is rethrown as an
     * Exception with the same message.
     */
    public static void deleteByKey(DbConnection connection,
                                   int productId,
                                   int descType,
                                   int ordinal,
                                   boolean closeAfter) throws Exception {
        String sql;
        ArrayList parms;
        try {
            sql = "delete from ProductDescription " + "where ProductId = :dProductId and " +
                  "DescType = :dDescType and " + "Ordinal = :dOrdinal";
            parms = NamedQueryHelper.newParams();
            parms.add(NamedQueryHelper.param("dProductId", productId));
            parms.add(NamedQueryHelper.param("dDescType", descType));
            parms.add(NamedQueryHelper.param("dOrdinal", ordinal));
            NamedQueryHelper.executeUpdate(connection, sql, parms, "", false);
        } catch (SqlException ex) {
            throw new Exception(ex.getMessage(), ex);
        } finally {
            if (closeAfter)
                connection.endTransaction();
        }
    }

    /**
     * Keys each chunk of the product as "descType:ordinal"; for example, DescType 2 with Ordinal 1
     * gives "2:1". The query is ordered, but the HashMap does not keep that order, so callers must
     * look chunks up by key.
     */
    public static HashMap<String, ProductDescription> findMapByProductId(DbConnection connection,
                                                                         int productId,
                                                                         boolean closeAfter) throws Exception {
        HashMap<String, ProductDescription> map = new HashMap<String, ProductDescription>();
        String sql;
        ArrayList parms;
        ProductDescription record;
        ResultCursor cursor = null;
        try {
            sql = "select * from ProductDescription " + "where ProductId = :dProductId " +
                  "order by DescType, Ordinal";
            parms = NamedQueryHelper.newParams();
            parms.add(NamedQueryHelper.param("dProductId", productId));
            cursor = NamedQueryHelper.query(connection, sql, parms, (RowMapper) null, false);
            while (cursor.hasNext()) {
                record = new ProductDescription(cursor.current());
                map.put(Integer.toString(record.getDescType()) + ":" +
                        Integer.toString(record.getOrdinal()), record);
            }
            cursor.close();
            cursor = null;
        } catch (SqlException ex) {
            throw new Exception(ex.getMessage(), ex);
        } finally {
            if (cursor != null)
                cursor.close();
            if (closeAfter)
                connection.endTransaction();
        }
        return (map);
    }

    /**
     * Rows come back sorted by Ordinal, so joining the Description values in list order rebuilds
     * the text of that type.
     */
    public static ArrayList<ProductDescription> findByProductAndType(DbConnection connection,
                                                                     int productId,
                                                                     int descType,
                                                                     boolean closeAfter) throws Exception {
        ArrayList<ProductDescription> list = new ArrayList<ProductDescription>();
        String sql;
        ArrayList parms;
        ResultCursor cursor = null;
        try {
            sql = "select * from ProductDescription " + "where ProductId = :dProductId and " +
                  "DescType = :dDescType order by Ordinal";
            parms = NamedQueryHelper.newParams();
            parms.add(NamedQueryHelper.param("dProductId", productId));
            parms.add(NamedQueryHelper.param("dDescType", descType));
            cursor = NamedQueryHelper.query(connection, sql, parms, (RowMapper) null, false);
            while (cursor.hasNext()) {
                list.add(new ProductDescription(cursor.current()));
            }
            cursor.close();
            cursor = null;
        } catch (SqlException ex) {
            throw new Exception(ex.getMessage(), ex);
        } finally {
            if (cursor != null)
                cursor.close();
            if (closeAfter)
                connection.endTransaction();
        }
        return (list);
    }

    /**
     * Joins descriptions with their products. When datapriw is not null, only products with
     * LastUpdate after it are included; null means all products. Rows sorted by product, type and
     * ordinal are folded into one string per "productId:descType" key. For example, rows
     * (7,1,0,"Ab"), (7,1,1,"cd") and (7,2,0,"X") give {"7:1"="Abcd", "7:2"="X"}.
     */
    public static HashMap<String, String> loadDescriptionsSince(DbConnection connection,
                                                                DateSource datapriw,
                                                                boolean closeAfter) throws Exception {
        String sql;
        ArrayList parms;
        HashMap<String, String> map = new HashMap<String, String>();
        // An empty indeks means no group has been started yet.
        String indeks = "";
        String opis = "";
        String indeksTmp = "";
        ResultCursor cursor = null;
        try {
            sql = "select pd.* from ProductDescription pd join " + "Product p on (p.ProductId=pd.ProductId)";
            if (datapriw != null) {
                sql += " where p.LastUpdate>:dLastUpdate ";
            }
            sql += " order by pd.ProductId, pd.DescType, pd.Ordinal";
            parms = NamedQueryHelper.newParams();
            if (datapriw != null) {
                parms.add(NamedQueryHelper.param("dLastUpdate", datapriw));
            }
            cursor = NamedQueryHelper.query(connection, sql, parms, (RowMapper) null, false);
            while (cursor.hasNext()) {
                DataRecord row = cursor.current();
                int productId = DataUtils.asInt(row.getValue("ProductId"));
                int descType = row.getInt("DescType");
                // The local named ordinal holds the Description chunk of the row, not its Ordinal.
                String ordinal = row.getString("Description");
                indeksTmp = Integer.toString(productId) + ":" + Integer.toString(descType);
                // On the first row, the current key is adopted so that the comparison below does
                // not flush an empty entry.
                if (indeks.length() == 0) {
                    indeks = indeksTmp;
                }
                // The key changed, so the finished text of the previous product and type is stored
                // and accumulation restarts.
                if (!(indeksTmp.equalsIgnoreCase(indeks))) {
                    map.put(indeks, opis);
                    opis = "";
                    indeks = indeksTmp;
                }
                opis += ordinal;
            }
            // Stores the last group. This is skipped when there were no rows, so an empty result
            // yields an empty map.
            if (indeks.length() > 0)
                map.put(indeks, opis);
            cursor.close();
            cursor = null;
        } catch (SqlException ex) {
            throw new Exception(ex.getMessage(), ex);
        } finally {
            if (cursor != null)
                cursor.close();
            if (closeAfter)
                connection.endTransaction();
        }
        return (map);
    }

    /**
     * Keys records by ProductId. When a product has several chunks of this type, each later row
     * overwrites the earlier one, so only the last row read per product remains; with no order by,
     * which row that is depends on the database.
     */
    public static HashMap<Integer, ProductDescription> findByDescType(DbConnection connection,
                                                                      int descType,
                                                                      boolean closeAfter) throws Exception {
        String sql;
        ArrayList parms;
        DataRecord row;
        ProductDescription record;
        HashMap<Integer, ProductDescription> list;
        ResultCursor cursor = null;
        try {
            list = new HashMap<Integer, ProductDescription>();
            sql = "select * from ProductDescription where DescType = :dDescType";
            parms = NamedQueryHelper.newParams();
            parms.add(NamedQueryHelper.param("dDescType", descType));
            cursor = NamedQueryHelper.query(connection, sql, parms, (RowMapper) null, false);
            while (cursor.hasNext()) {
                row = cursor.current();
                record = new ProductDescription(row);
                list.put(record.getProductId(), record);
            }
        } catch (SqlException ex) {
            throw new Exception(ex.getMessage(), ex);
        } finally {
            if (cursor != null)
                cursor.close();
            if (closeAfter)
                connection.endTransaction();
        }
        return (list);
    }

    /**
     * Concatenates Description values per DescType in the iterator's order and ignores ProductId.
     * The caller must supply chunks sorted by Ordinal, for one product, to get the right text. For
     * example, (1,"ab"), (1,"c"), (2,"x") gives {1="abc", 2="x"}.
     */
    public static HashMap<Integer, String> concatenateByProduct(Iterator<ProductDescription> desclist) {
        ProductDescription desc;
        HashMap<Integer, String> list = new HashMap<Integer, String>();
        String info;
        while (desclist.hasNext()) {
            desc = desclist.next();
            if (list.containsKey(desc.getDescType())) {
                info = list.get(desc.getDescType());
                info += desc.getDescription();
                list.put(desc.getDescType(), info);
            } else {
                list.put(desc.getDescType(), desc.getDescription());
            }
        }
        return (list);
    }

    /**
     * Each DescType's text becomes records with Ordinal 0, 1, 2 and so on. A 600-character text
     * yields chunks of 255, 255 and 90 characters. An empty text yields no records. ProductId is
     * left unset, so it must be assigned before the records are saved.
     */
    public static ArrayList<ProductDescription> splitToRecords(HashMap<Integer, String> map) {
        Integer descType;
        String info;
        int ordinal;
        String desc;
        ProductDescription desclist;
        ArrayList<ProductDescription> list = new ArrayList<ProductDescription>();
        for (Iterator<Integer> i = map.keySet().iterator(); i.hasNext();) {
            descType = i.next();
            info = map.get(descType);
            ordinal = 0;
            // The loop ends once the remainder is empty; each pass consumes up to 255 characters.
            while (info.length() > 0) {
                desc = "";
                // split into chunks of at most 255 characters
                if (info.length() > 255) {
                    desc = info.substring(0, 255);
                    info = info.substring(255);
                } else {
                    desc = info.substring(0);
                    info = "";
                }
                desclist = new ProductDescription();
                desclist.setDescType(descType.intValue());
                desclist.setOrdinal(ordinal);
                desclist.setDescription(desc);
                list.add(desclist);
                ordinal++;
            }
        }
        return (list);
    }

    public ProductDescription() {
        fillFromRow(new DataMap());
    }

    public ProductDescription(DataRecord row) {
        fillFromRow(row);
    }

    public void setProductId(Integer value) {
        setField("ProductId", value);
    }

    public Integer getProductId() {
        return getInteger("ProductId");
    }

    public void setDescType(int value) {
        setField("DescType", value);
    }

    public int getDescType() {
        return getInteger("DescType");
    }

    public void setOrdinal(int value) {
        setField("Ordinal", value);
    }

    public int getOrdinal() {
        return getInteger("Ordinal");
    }

    public void setDescription(String value) {
        setField("Description", value);
    }

    public String getDescription() {
        return getString("Description");
    }

    /**
     * Copies the three key columns plus the Description text, then finishes the load; both
     * constructors go through here.
     */
    private void fillFromRow(DataRecord r) {
        values = new HashMap<String, Object>();
        copyField("ProductId", r);
        copyField("DescType", r);
        copyField("Ordinal", r);
        copyStringField("Description", r);
        super.finishLoad();
    }

    /**
     * With insert true, the key values from collectValues(true) drive a lookup on all three key
     * columns. An existing row is updated using those same parameters. A missing row is inserted
     * with values from collectValues(false). Unlike the link-table records, an existing row here
     * is overwritten rather than left alone. With insert false, the insert runs without any
     * lookup.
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
                        "DescType = :dDescType and " + "Ordinal = :dOrdinal";
                boolean found = false;
                DataRecord loadedRow = NamedQueryHelper.queryOne(connection, loadSql, parms, (RowMapper) null, false);
                if (loadedRow != null) {
                    found = true;
                }
                if (found) {
                    String updateText =
                            buildUpdateSql(true, tableName, keyColumns, excludedColumns);
                    NamedQueryHelper.executeUpdate(connection, updateText, parms, "", false);
                } else {
                    String updateText = buildInsertSql(tableName, generatedColumns, keyColumns);
                    NamedQueryHelper.executeUpdate(connection, updateText, collectValues(false), "", false);
                }
            } else {
                String updateText = buildInsertSql(tableName, generatedColumns, keyColumns);
                NamedQueryHelper.executeUpdate(connection, updateText, collectValues(false), "", false);
            }
            // Reached after either the update or the insert succeeds; a thrown SqlException skips
            // it.
            markSaved();
        } finally {
            if (closeAfter)
                connection.endTransaction();
        }
    }

    /**
     * Copies the values into a fresh empty record, as the other record classes do.
     */
    @Override
    public Object clone() {
        ProductDescription rec = new ProductDescription();
        super.copyValuesTo(rec.values);
        return rec;
    }
}
