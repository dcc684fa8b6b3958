package unnamed;

/** The tax sums of one key: In without the key share, Out the key share; of net and gross amounts. */
public class MovementEntry {

    private int key;
    private Amount grossTaxIn;
    private Amount netTaxIn;
    private Amount grossTaxOut;
    private Amount netTaxOut;

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public Amount getGrossTaxIn() {
        return grossTaxIn;
    }

    public void setGrossTaxIn(Amount grossTaxIn) {
        this.grossTaxIn = grossTaxIn;
    }

    public Amount getNetTaxIn() {
        return netTaxIn;
    }

    public void setNetTaxIn(Amount netTaxIn) {
        this.netTaxIn = netTaxIn;
    }

    public Amount getGrossTaxOut() {
        return grossTaxOut;
    }

    public void setGrossTaxOut(Amount grossTaxOut) {
        this.grossTaxOut = grossTaxOut;
    }

    public Amount getNetTaxOut() {
        return netTaxOut;
    }

    public void setNetTaxOut(Amount netTaxOut) {
        this.netTaxOut = netTaxOut;
    }
}
