package unnamed;

/** Reads the goods of the back-office database. */
public final class ProductRepository {

    private ProductRepository() {
    }

    /** The goods of that id, or null. */
    public static Product findProduct(DbConnection connection, int productId, boolean close) {
        return Product.load(connection, productId, false, close);
    }
}
