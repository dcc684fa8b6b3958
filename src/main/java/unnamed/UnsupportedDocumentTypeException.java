package unnamed;

/** A document type that the reader asked has no way to read. */
public class UnsupportedDocumentTypeException extends RuntimeException {

    public UnsupportedDocumentTypeException(String message) {
        super(message);
    }

    public UnsupportedDocumentTypeException(String message, Throwable cause) {
        super(message, cause);
    }
}
