package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import pl.com.galnolix.pos72db.WriteMode;
import unnamed.CommitException;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataUtils;
import unnamed.DateSource;
import unnamed.DbConnection;
import unnamed.DbQueryException;
import unnamed.DbSessionFactory;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.Logger;
import unnamed.NamedQueryHelper;
import unnamed.ObjectId;
import unnamed.RecordList;
import unnamed.ResultCursor;
import unnamed.RowMapper;
import unnamed.SqlParameter;

/**
 * Reads and writes products: table Product with its barcodes (Barcode), its VAT rate (VatRate)
 * and its category values (ProductCategoryValue). A product record carries IsDeleted (the inverse
 * of IsActive), IsReadOnly (always false), the list Barcodes of {Code, ProductId, IsDefault,
 * Multiplier}, the sub-record VatRate {VatRateId, Value, IsTaxFree, IsDeleted, IsReadOnly} and the
 * list Categories of {Cat}, the category value ids.
 */
public class DocumentLoader {

    /** The product columns written from the record's fields of the same name. */
    static final String[] COLUMNS = {"Name", "AbbrevName", "VatRateId", "UnitNameId", "PackageId",
        "ProductGroupId", "Price1", "Price2", "Price3", "Price4", "Type", "PriceModifyLevel", "PKWIU", "IsExisable",
        "IsSeparateFiscalPrinter", "KitchenPrinterNumber", "DefaultBarcode"};

    private static final String[] ID_COLUMNS = {"ProductId", "VatRateId", "UnitNameId", "PackageId", "ProductGroupId"};

    private static final String SELECT_SQL = "SELECT p.ProductId, p.IsActive, p.Name, p.AbbrevName, p.VatRateId,"
            + " p.UnitNameId, p.PackageId, p.ProductGroupId, p.Price1, p.Price2, p.Price3, p.Price4, p.PricePurchase,"
            + " p.Type, p.PriceModifyLevel, p.PKWIU, p.IsExisable, p.IsSeparateFiscalPrinter, p.KitchenPrinterNumber,"
            + " p.Quantity, p.DefaultBarcode, p.Creation, p.LastUpdate FROM Product p";

    /** A tax-free rate is stored as this value. */
    private static final int TAX_FREE = -1;

    private DocumentLoader() {
    }

    /**
     * Products with LastUpdate at or after the date, in the order of their changes. document,
     * stockSource, stockService and the flags stockChangeEnabled, withStock and lotStoreCount
     * (the TTest programs pass null and false) are for stock data, which has no tables here: they
     * are not used. Nor is autoCommit: the reads commit nothing, and only closeConnection closes.
     */
    static ResultCursor readProductsSince(IdConverter converter, DbConnection connection, boolean onlyActive,
            DateSource since, ObjectId document, boolean closeConnection, Object stockSource, boolean autoCommit,
            Object stockService, boolean stockChangeEnabled, boolean withStock, boolean lotStoreCount)
            throws DbQueryException {
        try {
            return readProducts(converter, connection,
                    " WHERE p.LastUpdate>=?" + (onlyActive ? " AND p.IsActive=1" : ""),
                    " ORDER BY p.LastUpdate, p.ProductId", DbSessionFactory.params(since));
        } finally {
            if (closeConnection) {
                connection.close();
            }
        }
    }

    /**
     * Products from the id on, by id. stockSource, autoCommit, stockChangeEnabled and lotStoreCount
     * are not used, as in readProductsSince.
     */
    public static ResultCursor readProductsFrom(IdConverter converter, DbConnection connection, ObjectId fromId,
            boolean closeConnection, Object stockSource, boolean autoCommit, boolean stockChangeEnabled,
            boolean lotStoreCount) throws DbQueryException {
        try {
            return readProducts(converter, connection, " WHERE p.ProductId>=?", " ORDER BY p.ProductId",
                    DbSessionFactory.idParams(fromId, converter));
        } finally {
            if (closeConnection) {
                connection.close();
            }
        }
    }

    /** The products that `where` selects, each with its barcodes, VAT rate and category values. */
    private static ResultCursor readProducts(IdConverter converter, DbConnection connection, String where,
            String orderBy, List<SqlParameter> params) {
        Map<Integer, DataRecord> vatRates = new HashMap<>();
        ResultCursor rows = DbSessionFactory.query(connection, "SELECT VatRateId, Value, IsActive FROM VatRate",
                DbSessionFactory.newParams(), (RowMapper) null, false);
        while (rows.next()) {
            DataRecord row = rows.getRecord();
            DataMap vatRate = new DataMap();
            vatRate.put("VatRateId", converter.toId(row.getInt("VatRateId")));
            vatRate.put("Value", row.getDecimal("Value"));
            vatRate.put("IsTaxFree", row.getInt("Value") == TAX_FREE);
            vatRate.put("IsDeleted", row.getInt("IsActive") != 1);
            vatRate.put("IsReadOnly", false);
            vatRates.put(row.getInt("VatRateId"), vatRate);
        }

        Map<Integer, DataList> barcodes = new HashMap<>();
        rows = DbSessionFactory.query(connection,
                "SELECT b.Code, b.ProductId, b.IsDefault, b.Multiplier FROM Barcode b JOIN Product p"
                        + " ON p.ProductId=b.ProductId" + where + " ORDER BY b.ProductId, b.Code",
                params, (RowMapper) null, false);
        while (rows.next()) {
            DataRecord row = rows.getRecord();
            DataMap barcode = new DataMap();
            barcode.put("Code", row.getString("Code"));
            barcode.put("ProductId", converter.toId(row.getInt("ProductId")));
            barcode.put("IsDefault", row.getBoolean("IsDefault"));
            barcode.put("Multiplier", row.getDecimal("Multiplier"));
            barcodes.computeIfAbsent(row.getInt("ProductId"), k -> new DataList(FieldType.STRUCT)).add(barcode);
        }

        Map<Integer, DataList> categories = new HashMap<>();
        rows = DbSessionFactory.query(connection,
                "SELECT c.ProductId, c.CategoryValueId FROM ProductCategoryValue c JOIN Product p"
                        + " ON p.ProductId=c.ProductId" + where + " ORDER BY c.ProductId, c.CategoryValueId",
                params, (RowMapper) null, false);
        while (rows.next()) {
            DataRecord row = rows.getRecord();
            DataMap category = new DataMap();
            category.put("Cat", converter.toId(row.getInt("CategoryValueId")));
            categories.computeIfAbsent(row.getInt("ProductId"), k -> new DataList(FieldType.STRUCT)).add(category);
        }

        List<DataRecord> products = new ArrayList<>();
        rows = DbSessionFactory.query(connection, SELECT_SQL + where + orderBy, params, (RowMapper) null, false);
        while (rows.next()) {
            DataMap product = new DataMap(rows.getRecord());
            int productId = product.getInt("ProductId");
            DataRecord vatRate = vatRates.get(product.getInt("VatRateId"));
            for (String column : ID_COLUMNS) {
                product.put(column, product.hasValue(column) ? converter.toId(product.getInt(column)) : null);
            }
            product.put("IsDeleted", product.getInt("IsActive") != 1);
            product.remove("IsActive");
            product.put("IsReadOnly", false);
            if (vatRate == null) {
                throw new DbQueryException("Brak stawki VAT " + product.getId("VatRateId") + " produktu " + productId);
            }
            product.put("VatRate", vatRate);
            product.put("Barcodes", barcodes.getOrDefault(productId, new DataList(FieldType.STRUCT)));
            product.put("Categories", categories.getOrDefault(productId, new DataList(FieldType.STRUCT)));
            products.add(product);
        }
        return new ResultCursor(products);
    }

    /**
     * Writes the product and replaces its barcodes with the record's Barcodes (kept when it has
     * none), in one transaction.
     * An empty id inserts the product with a generated key, returned in ProductId. Otherwise the
     * mode decides: NORMAL updates by id (a product not stored gets no barcodes); SYNCHRONIZATION
     * inserts with the id; SYNCHRONIZATION_WITH_CHECK updates the stored product or inserts with
     * the id; REGENERATEDATABASE does the same with the record's LastUpdate, and leaves a product
     * stored later as it is. A failed statement rolls back, is logged and is a CommitException.
     */
    static DataRecord writeProduct(DataMap product, DbConnection connection, String lastIdQuery, WriteMode mode,
            boolean identityInsert, Logger logger, boolean closeConnection) throws CommitException {
        IdConverter converter = ApplicationContext.getIdConverter();
        DataRecord result = product;
        try {
            connection.beginTransaction();
            ObjectId id = product.getId("ProductId");
            List<SqlParameter> params = params(product, converter);
            boolean stored = true;
            if (id.isEmpty()) {
                int key = NamedQueryHelper.executeUpdate(connection, insertSql(false, false), params, lastIdQuery,
                        false);
                id = converter.toId(key);
                DataMap newId = new DataMap();
                newId.put("ProductId", id);
                result = DataUtils.merge(product, newId);
            } else {
                params.add(NamedQueryHelper.param("ProductId", converter.toDbId(id)));
                boolean present = false;
                if (mode == WriteMode.SYNCHRONIZATION_WITH_CHECK || mode == WriteMode.REGENERATEDATABASE) {
                    DataRecord last = DbSessionFactory.findFirst(connection,
                            "SELECT LastUpdate FROM Product WHERE ProductId=?", DbSessionFactory.idParams(id, converter),
                            (RowMapper) null, false);
                    present = last != null;
                    if (present && mode == WriteMode.REGENERATEDATABASE
                            && last.getDate("LastUpdate").after(product.getDate("LastUpdate"))) {
                        connection.rollback();
                        return product;
                    }
                }
                boolean keepLastUpdate = mode == WriteMode.REGENERATEDATABASE;
                if (mode == WriteMode.NORMAL) {
                    stored = NamedQueryHelper.executeUpdate(connection, updateSql(false, false), params, "",
                            false) > 0;
                } else if (present) {
                    NamedQueryHelper.executeUpdate(connection, updateSql(true, keepLastUpdate), params, "", false);
                } else {
                    NamedQueryHelper.executeUpdate(connection,
                            (identityInsert ? "SET IDENTITY_INSERT Product ON; " : "") + insertSql(true, keepLastUpdate)
                                    + (identityInsert ? "; SET IDENTITY_INSERT Product OFF" : ""),
                            params, "", false);
                }
            }
            if (stored && product.hasField("Barcodes")) {
                writeBarcodes(product.getList("Barcodes"), id, connection, converter);
            }
            connection.commit();
            return result;
        } catch (DbQueryException | SQLException e) {
            connection.abort();
            if (logger != null) {
                logger.log(Level.SEVERE, "Nie zapisano produktu " + product.getId("ProductId"), e);
            }
            throw new CommitException("Nie zapisano produktu: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            connection.abort();
            throw e;
        } finally {
            if (closeConnection) {
                connection.close();
            }
        }
    }

    /** Deletes the product's barcodes and inserts the given ones. */
    private static void writeBarcodes(RecordList barcodes, ObjectId productId, DbConnection connection,
            IdConverter converter) {
        DbSessionFactory.executeUpdate(connection, "DELETE FROM Barcode WHERE ProductId=?",
                DbSessionFactory.idParams(productId, converter), "", false);
        for (int i = 0; i < barcodes.size(); i++) {
            DataRecord barcode = (DataRecord) barcodes.get(i);
            DbSessionFactory.executeUpdate(connection,
                    "INSERT INTO Barcode(Code,ProductId,IsDefault,Multiplier) VALUES(?,?,?,?)",
                    DbSessionFactory.params(barcode.getString("Code"), converter.toDbId(productId),
                            Boolean.TRUE.equals(barcode.getBoolean("IsDefault")) ? 1 : 0,
                            barcode.getDecimal("Multiplier")),
                    "", false);
        }
    }

    /** The record's columns, IsActive, Creation and LastUpdate as :name parameters. */
    private static List<SqlParameter> params(DataRecord product, IdConverter converter) {
        List<SqlParameter> params = new ArrayList<>();
        for (String column : COLUMNS) {
            Object value = product.getObject(column);
            if (value instanceof ObjectId) {
                value = ((ObjectId) value).isEmpty() ? null : converter.toDbId((ObjectId) value);
            }
            params.add(NamedQueryHelper.param(column, value));
        }
        params.add(NamedQueryHelper.param("IsActive", Boolean.TRUE.equals(product.getBoolean("IsDeleted")) ? 0 : 1));
        params.add(NamedQueryHelper.param("Creation", product.getDate("Creation")));
        params.add(NamedQueryHelper.param("LastUpdate", product.getDate("LastUpdate")));
        return params;
    }

    /**
     * INSERT of the columns; withId: with ProductId and the record's Creation, otherwise both dates
     * are the server's. keepLastUpdate: the record's LastUpdate, not the server's.
     */
    private static String insertSql(boolean withId, boolean keepLastUpdate) {
        String columns = "IsActive," + String.join(",", COLUMNS) + ",Creation,LastUpdate";
        String values = ":IsActive,:" + String.join(",:", COLUMNS) + (withId ? ",:Creation," : ",getdate(),")
                + (keepLastUpdate ? ":LastUpdate" : "getdate()");
        if (withId) {
            columns += ",ProductId";
            values += ",:ProductId";
        }
        return "INSERT INTO Product(" + columns + ") VALUES(" + values + ")";
    }

    /** UPDATE of the columns by ProductId; withCreation: Creation too. */
    private static String updateSql(boolean withCreation, boolean keepLastUpdate) {
        StringBuilder sql = new StringBuilder("UPDATE Product SET IsActive=:IsActive");
        for (String column : COLUMNS) {
            sql.append(',').append(column).append("=:").append(column);
        }
        sql.append(withCreation ? ",Creation=:Creation" : "");
        sql.append(",LastUpdate=").append(keepLastUpdate ? ":LastUpdate" : "getdate()");
        return sql.append(" WHERE ProductId=:ProductId").toString();
    }
}
