package unnamed;

/** A POS terminal record that cannot be saved as it is. */
public class PosValidationException extends RuntimeException {

    public PosValidationException(String message) {
        super(message);
    }

    public PosValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
