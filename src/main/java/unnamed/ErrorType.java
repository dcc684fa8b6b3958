package unnamed;

/** Where a fiscal error comes from. */
public enum ErrorType {
    TRANSACTION_ERROR, PRINTER_ERROR
}
