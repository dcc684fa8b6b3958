/*
 * Checked exception for a failed printer operation. It can carry a PrinterError for an error the
 * device reports, or a ProtocolError for a failed exchange. Every public constructor goes through
 * the private one, which leaves the unused parts null.
 */
package unnamed;

/** A fiscal printer operation failed. */
public class FiscalException extends Exception {

    /**
     * The constructors set at most one of error and protocolError. Both stay null for the
     * message-only and cause-only forms.
     */
    final PrinterError error;
    final ProtocolError protocolError;

    public FiscalException(String message) {
        this(message, null, null, null);
    }

    public FiscalException(String message, PrinterError error) {
        this(message, error, null, null);
    }

    public FiscalException(String message, ProtocolError protocolError) {
        this(message, null, protocolError, null);
    }

    public FiscalException(String message, Throwable cause) {
        this(message, null, null, cause);
    }

    public FiscalException(String message, PrinterError error, Throwable cause) {
        this(message, error, null, cause);
    }

    private FiscalException(String message, PrinterError error, ProtocolError protocolError, Throwable cause) {
        super(message, cause);
        this.error = error;
        this.protocolError = protocolError;
    }
}
