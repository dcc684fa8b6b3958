package unnamed;

/** One parameter of a printer command: a two-letter name and its value as text. */
class CommandParam {

    final String name;
    final String value;

    CommandParam(SerialFiscalPrinter printer, String name, String value) {
        this.name = name;
        this.value = value == null ? "" : value;
    }

    /** A BOOL: 1 or 0. */
    CommandParam(SerialFiscalPrinter printer, String name, boolean value) {
        this(printer, name, value ? "1" : "0");
    }

    CommandParam(SerialFiscalPrinter printer, String name, int value) {
        this(printer, name, String.valueOf(value));
    }
}
