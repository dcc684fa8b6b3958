package unnamed;

/** The invoice-for-a-receipt subtypes by the collection code of their numbering: ReceiptRefundFlag's values. */
public enum RrkDocumentType {
    rrkFakturaDoParagonuZNIP(ReceiptRefundFlag.rrkFakturaDoParagonuZNIP.getValue());

    private final int code;

    RrkDocumentType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
