package unnamed;

/** Kind of an invoice for a receipt, a subtype of its numbering format. */
public enum ReceiptRefundFlag {
    rrkFakturaDoParagonuZNIP(1);

    private final int value;

    ReceiptRefundFlag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
