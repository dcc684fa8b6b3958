package unnamed;

/** Money values for the entities. */
public final class MoneyUtil {

    private MoneyUtil() {
    }

    /** The amount of a decimal; null stays null. */
    public static Amount toMoney(java.math.BigDecimal value) {
        return value == null ? null : AmountFactory.of(value);
    }
}
