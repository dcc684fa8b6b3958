package unnamed;

/**
 * The kinds of POS documents the back-office reads by type, with the codes of their DocumentType
 * field (as PosConfigDb.saveDocumentNumberFormat numbers them) kept in Receipt.Type. A deleted
 * receipt is a receipt no longer active.
 */
public enum DocumentType {
    PAY_IN(0), PAY_OUT(1), RECEIPT(2), DELETED_RECEIPT(2), INVOICE_FOR_CUSTUMER(3), RECEIPT_REFUND(4), FORMULA(8),
    RECEIPT_REFUND_INVOICE(28), INVOICE_VAT(30);

    private final int code;

    DocumentType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
