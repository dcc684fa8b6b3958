package unnamed;

/** The VAT invoice subtypes by the collection code of their numbering: InvoiceTypeFlag's values. */
public enum TdDocumentType {
    tdFakturaVatSplitPayment(InvoiceTypeFlag.tdFakturaVatSplitPayment.getValue());

    private final int code;

    TdDocumentType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
