package unnamed;

/** Reads the status of the goods of a document item. */
public final class ItemStatusReader {

    private ItemStatusReader() {
    }

    /** The goods, whose getStatus() is the status; null when there are none. */
    public static Product read(DbConnection connection, int productId, boolean activeOnly, boolean close) {
        return Product.load(connection, productId, activeOnly, close);
    }
}
