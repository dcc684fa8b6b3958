package unnamed;

/** Error of the data layer; unchecked like the rest of the family. */
public class DocumentTransferException extends RuntimeException {

    public DocumentTransferException(String message) {
        super(message);
    }

    public DocumentTransferException(String message, Throwable cause) {
        super(message, cause);
    }
}
