package unnamed;

/** What a hose (by its id) delivers now: the product's code and the tank it draws from. */
public class HoseStatus {

    private final int hoseId;
    private final String productCode;
    private final String tankCode;

    public HoseStatus(int hoseId, String productCode, String tankCode) {
        this.hoseId = hoseId;
        this.productCode = productCode;
        this.tankCode = tankCode;
    }

    public int getHoseId() {
        return hoseId;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getTankCode() {
        return tankCode;
    }
}
