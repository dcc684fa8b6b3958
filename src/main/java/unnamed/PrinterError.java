package unnamed;

/** A fiscal error: its kind and the printer's code. */
public class PrinterError {

    final ErrorType type;
    final int code;

    public PrinterError(ErrorType type, int code) {
        this.type = type;
        this.code = code;
    }

    @Override
    public String toString() {
        return type + " " + code;
    }
}
