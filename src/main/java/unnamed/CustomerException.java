package unnamed;

/** A customer looked up at the till is not there or may not be used (its card expired, not yet active...). */
public class CustomerException extends RuntimeException {

    public CustomerException(String message) {
        super(message);
    }
}
