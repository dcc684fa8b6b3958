package unnamed;

/** A VAT rate as a percentage; tax-free (exempt) is kept as -1 in 1/10000. */
public class TaxRate {

    private final int rate;

    /** rate in 1/10000 (2300 = 23 %), -1 tax-free. */
    public TaxRate(int rate) {
        this.rate = rate;
    }

    public boolean isExempt() {
        return rate == -1;
    }

    /** The percentage (23.00). */
    public Amount getRate() {
        return AmountFactory.of(rate).divide(AmountFactory.HUNDRED, 2);
    }
}
