package unnamed;

/** One piece of additional data for a receipt or invoice. */
public class ReceiptOption {

    private final ReceiptOptionType type;
    private final String value;

    public ReceiptOption(ReceiptOptionType type, String value) {
        this.type = type;
        this.value = value;
    }

    public ReceiptOptionType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
