/*
 * Holds the net and gross sales sums of a tax summary; both start at zero, so a summary without
 * sales reads zero rather than null.
 */
package unnamed;

/** The sales sums of a tax summary, from zero. */
public class MovementTable {

    private Amount salesNet = AmountFactory.ZERO;
    private Amount salesGross = AmountFactory.ZERO;

    public Amount getSalesNet() {
        return salesNet;
    }

    public void setSalesNet(Amount salesNet) {
        this.salesNet = salesNet;
    }

    public Amount getSalesGross() {
        return salesGross;
    }

    public void setSalesGross(Amount salesGross) {
        this.salesGross = salesGross;
    }
}
