package unnamed;

/**
 * Stock of goods per warehouse in the back-office database (table Stan): the level (StanMag) and
 * the quantity blocked on it (BlokadaMag).
 */
public final class StockDao {

    private StockDao() {
    }

    /** The stock row of the item (stanmag, blokadamag), or null when it has none in the warehouse. */
    public static DataRecord findStock(int itemId, int magId, DbConnection connection, boolean close) {
        try {
            return DbSessionFactory.findFirst(connection, "SELECT StanMag AS stanmag, BlokadaMag AS blokadamag"
                    + " FROM Stan WHERE TowId = ? AND MagId = ?", DbSessionFactory.params(itemId, magId), null, false);
        } finally {
            if (close) {
                connection.close();
            }
        }
    }

    /** Adds the amount to the level, or with blocked to the blocked quantity; false when the item has no stock row. */
    public static boolean updateStock(int itemId, int magId, Amount amount, boolean blocked, DbConnection connection) {
        String column = blocked ? "BlokadaMag" : "StanMag";
        return DbSessionFactory.executeUpdate(connection, "UPDATE Stan SET " + column + " = " + column + " + ?"
                + " WHERE TowId = ? AND MagId = ?", DbSessionFactory.params(amount, itemId, magId), "", false) > 0;
    }

    /** Sets the level (a new row when the item has none). */
    public static void writeStock(int itemId, int magId, Amount stanMag, DbConnection connection) {
        set(connection, itemId, magId, stanMag, null);
    }

    /** Sets the blocked quantity (a new row when the item has none). */
    public static void writeBlocked(int itemId, int magId, Amount blokadaMag, DbConnection connection) {
        set(connection, itemId, magId, null, blokadaMag);
    }

    /** Sets the level and, with updateBlocked 1, the blocked quantity too. */
    public static void updateStockPair(int itemId, int magId, Amount stanMag, Amount blokadaMag, int updateBlocked,
            DbConnection connection) {
        set(connection, itemId, magId, stanMag, updateBlocked == 1 ? blokadaMag : null);
    }

    /** Sets what is given (null: kept); an item without a row gets one, 0 for what is not given. */
    private static void set(DbConnection connection, int itemId, int magId, Amount stanMag, Amount blokadaMag) {
        String value = "CAST(? AS DECIMAL(19,4))";
        if (DbSessionFactory.executeUpdate(connection, "UPDATE Stan SET StanMag = COALESCE(" + value + ", StanMag),"
                + " BlokadaMag = COALESCE(" + value + ", BlokadaMag) WHERE TowId = ? AND MagId = ?",
                DbSessionFactory.params(stanMag, blokadaMag, itemId, magId), "", false) == 0) {
            DbSessionFactory.executeUpdate(connection, "INSERT INTO Stan (TowId, MagId, StanMag, BlokadaMag)"
                    + " VALUES (?, ?, COALESCE(" + value + ", 0), COALESCE(" + value + ", 0))",
                    DbSessionFactory.params(itemId, magId, stanMag, blokadaMag), "", false);
        }
    }
}
