package pl.com.galnolix.pos72db;

import java.math.BigDecimal;

import unnamed.DataAccessException;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.DbException;
import unnamed.DbSessionFactory;
import unnamed.IdConverter;

/** The stock of the products in the stores (table Stock, one row per product and store). */
public final class StockDb {

    private StockDb() {
    }

    /**
     * Writes the stock row {ProductId, StoreId, Quantity, Blocked, Reserved, Price}; the store id
     * goes through storeConverter, the product id through converter. replace: the quantity
     * replaces the stored one; otherwise it is added to it. A row not stored yet is added.
     */
    public static void saveStock(DataMap stock, DbConnection c, IdConverter storeConverter, IdConverter converter,
            boolean close, boolean replace) throws DataAccessException, DbException {
        try {
            int productId = converter.toDbId(stock.getId("ProductId"));
            int storeId = storeConverter.toDbId(stock.getId("StoreId"));
            DataRecord stored = DbSessionFactory.findFirst(c, "SELECT Quantity FROM Stock WHERE ProductId=? AND"
                    + " StoreId=?", DbSessionFactory.params(productId, storeId), null, false);
            BigDecimal quantity = stock.getDecimal("Quantity");
            if (stored == null) {
                DbSessionFactory.executeUpdate(c, "INSERT INTO Stock (ProductId, StoreId, Quantity, Blocked, Reserved,"
                        + " Price) VALUES (?, ?, ?, ?, ?, ?)", DbSessionFactory.params(productId, storeId, quantity,
                                stock.getDecimal("Blocked"), stock.getDecimal("Reserved"), stock.getDecimal("Price")),
                        "", false);
            } else {
                if (!replace && stored.getDecimal("Quantity") != null) {
                    quantity = quantity.add(stored.getDecimal("Quantity"));
                }
                DbSessionFactory.executeUpdate(c, "UPDATE Stock SET Quantity=? WHERE ProductId=? AND StoreId=?",
                        DbSessionFactory.params(quantity, productId, storeId), "", false);
            }
        } finally {
            if (close) {
                c.close();
            }
        }
    }
}
