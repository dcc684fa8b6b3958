package unnamed;

/** A printer that can be put back into its idle state. */
public interface ResettablePrinter {

    void resetPrinter();
}
