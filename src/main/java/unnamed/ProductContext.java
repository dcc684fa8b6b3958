package unnamed;

/** The back-office products the documents made from POS data refer to. */
public class ProductContext {

    /** Finds the back-office product of a POS product's external id. */
    public interface ProductResolver {
        /** The product (TowId), 0 when there is none. */
        int findProductId(String externalId);
    }

    private final ProductResolver resolver;

    /** The POS knows a back-office product by its id (TowId) as text. */
    public ProductContext(DbConnection connection) {
        this.resolver = externalId -> {
            if (externalId == null || !externalId.trim().matches("\\d+")) {
                return 0;
            }
            Product product = Product.load(connection, Integer.parseInt(externalId.trim()), false, false);
            return product == null ? 0 : Integer.parseInt(externalId.trim());
        };
    }

    public ProductResolver getProductResolver() {
        return resolver;
    }
}
