package unnamed;

/** A discount: a rate in percent or an amount of money. */
public class Discount extends Amount {

    private final boolean percent;

    public Discount(Amount value, boolean percent) {
        super(value.toBigDecimal());
        this.percent = percent;
    }

    public boolean isPercent() {
        return percent;
    }
}
