/*
 * Checked exception carrying the protocol error behind a missing or unreadable printer answer; the
 * message text includes that error.
 */
package unnamed;

/** The printer gave no (readable) answer. */
public class NoResponseException extends Exception {

    private final ProtocolError protocolError;

    public NoResponseException(SerialFiscalPrinter printer, ProtocolError protocolError) {
        super("Drukarka nie odpowiada (" + protocolError + ")");
        this.protocolError = protocolError;
    }

    public ProtocolError getProtocolError() {
        return protocolError;
    }
}
