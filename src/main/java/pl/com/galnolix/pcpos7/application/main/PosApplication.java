package pl.com.galnolix.pcpos7.application.main;

import unnamed.DbConnection;

/** The POS program (its start comes with issue 9): here the product service over its database. */
public class PosApplication {

    private static PosApplication instance;

    private final ProductService productService;

    /** The program on the POS database; it becomes the instance. */
    public PosApplication(DbConnection posDatabase) {
        this.productService = new ProductService(posDatabase);
        instance = this;
    }

    public static PosApplication getInstance() {
        return instance;
    }

    public ProductService getProductService() {
        return productService;
    }
}
