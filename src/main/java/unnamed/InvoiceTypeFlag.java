package unnamed;

/** Kind of a VAT invoice, a subtype of its numbering format. */
public enum InvoiceTypeFlag {
    tdFakturaVatZwykla(0), tdFakturaVatSplitPayment(1), tdFakturaFiskalna(2);

    private final int value;

    InvoiceTypeFlag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
