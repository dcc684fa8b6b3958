package unnamed;

/** Whether goods are kept in batches. */
public final class BatchSupport {

    private BatchSupport() {
    }

    /** True for goods kept in batches; false also for unknown goods. */
    public static boolean isBatchTracked(DbConnection connection, int productId, boolean close) {
        Product product = Product.load(connection, productId, false, close);
        return product != null && product.isBatchTracked();
    }
}
