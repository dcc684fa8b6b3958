package unnamed;

/** Error of the numbering worker's back-office session (stock, counters, printers). */
public class PrinterException extends DatabaseException {

    public PrinterException(String message) {
        super(message);
    }

    public PrinterException(String message, Throwable cause) {
        super(message, cause);
    }
}
