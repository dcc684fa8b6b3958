package unnamed;

/** A customer looked up at the till is not there or may not be used (its card expired, not yet active...). */
public class CustomerException extends RuntimeException {

    private final ErrorCode errorCode;

    public CustomerException(String message) {
        this(message, null);
    }

    public CustomerException(String message, ErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    /** The kind of failure where callers tell them apart, else null. */
    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
