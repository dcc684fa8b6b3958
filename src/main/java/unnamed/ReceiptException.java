package unnamed;

/** A receipt or document that could not be read, built or saved. */
public class ReceiptException extends RuntimeException {

    public ReceiptException(String message, Throwable cause) {
        super(message, cause);
    }
}
