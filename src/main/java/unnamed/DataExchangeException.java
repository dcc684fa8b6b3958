package unnamed;

/** Error of the data layer; unchecked like the rest of the family. */
public class DataExchangeException extends RuntimeException {

    public DataExchangeException(String message) {
        super(message);
    }

    public DataExchangeException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataExchangeException(Throwable cause) {
        super(cause);
    }
}
