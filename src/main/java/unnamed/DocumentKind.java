package unnamed;

/** The kinds of documents DocumentTransfer copies by kind, with their Receipt.Type code. */
public enum DocumentKind {
    RECEIPT(DocumentType.RECEIPT.getCode());

    private final int code;

    DocumentKind(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
