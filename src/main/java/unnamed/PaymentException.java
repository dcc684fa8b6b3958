package unnamed;

/** A payment operation was refused or failed; retryable when trying again may help. */
public class PaymentException extends Exception {

    final boolean retryable;

    public PaymentException(String message, boolean retryable) {
        super(message);
        this.retryable = retryable;
    }

    public PaymentException(String message, Throwable cause, boolean retryable) {
        super(message, cause);
        this.retryable = retryable;
    }
}
