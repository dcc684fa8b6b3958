package unnamed;

/** Collecting the accepted payments failed; the transaction is to be rolled back. */
public class PaymentProcessingException extends PaymentException {

    public PaymentProcessingException(String message, Throwable cause, boolean retryable) {
        super(message, cause, retryable);
    }
}
