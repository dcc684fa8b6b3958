package unnamed;

/** How VAT of a customer's purchases is worked out; zpvWgKonfiguracji: as the configuration says. */
public enum PurchaseVatMode {
    zpvWgKonfiguracji(0);

    private final int code;

    PurchaseVatMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
