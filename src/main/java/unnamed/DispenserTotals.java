/*
 * Pairs a dispenser number with the counter readings of its hoses, fixed at construction and read
 * through two getters.
 */
package unnamed;

/** The hose counters of one dispenser. */
public class DispenserTotals {

    private final int dispenserNumber;
    private final HoseTotals[] hoseTotals;

    public DispenserTotals(int dispenserNumber, HoseTotals[] hoseTotals) {
        this.dispenserNumber = dispenserNumber;
        this.hoseTotals = hoseTotals;
    }

    public int getDispenserNumber() {
        return dispenserNumber;
    }

    /**
     * The array passed to the constructor, returned as is.
     */
    public HoseTotals[] getHoseTotals() {
        return hoseTotals;
    }
}
