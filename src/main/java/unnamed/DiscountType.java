package unnamed;

/** The kind of a discount: none, a rate or an amount. */
public enum DiscountType {
    NONE, RATE, VALUE
}
