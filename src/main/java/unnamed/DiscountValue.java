package unnamed;

/** A discount rate given to a customer, in percent. */
public class DiscountValue {

    private final Amount value;

    public DiscountValue(Amount value) {
        this.value = value;
    }

    public Amount getValue() {
        return value;
    }
}
