package unnamed;

/** The printer answered a command with an error code. */
public class PrinterErrorException extends Exception {

    private final int code;

    public PrinterErrorException(SerialFiscalPrinter printer, int code) {
        super("Błąd drukarki nr " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public PrinterError getError() {
        return new PrinterError(ErrorType.PRINTER_ERROR, code);
    }
}
