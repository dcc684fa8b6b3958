package unnamed;

/** The kind of a POS product as the back-office has it: goods (0 on the POS) 1, anything else 2. */
public class ProductTypeMapper {

    private final int productType;

    public ProductTypeMapper(Integer posProductType) {
        this.productType = posProductType == null || posProductType == 0 ? 1 : 2;
    }

    public int getProductType() {
        return productType;
    }
}
