package unnamed;

/** How values given as text are read: the decimal separator they use. */
public class ConversionContext {

    private final char decimalSeparator;

    public ConversionContext(char decimalSeparator) {
        this.decimalSeparator = decimalSeparator;
    }

    public char getDecimalSeparator() {
        return decimalSeparator;
    }
}
