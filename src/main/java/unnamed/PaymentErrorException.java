package unnamed;

/** A payment system answered with an error code. */
public class PaymentErrorException extends Exception {

    public PaymentErrorException(int code, String error) {
        super(describeError(code, error));
    }

    /** The text shown for an error code and the system's own error text. */
    public static String describeError(int code, String error) {
        return error == null || error.isEmpty() ? "Błąd operacji, kod: " + code : error + " (kod: " + code + ")";
    }
}
