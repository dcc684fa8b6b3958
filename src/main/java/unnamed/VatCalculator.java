package unnamed;

/** VAT arithmetic; a rate is in 1/10000 (2300 = 23 %). Results keep 6 decimals: callers round. */
public final class VatCalculator {

    private static final int SCALE = 6;

    private VatCalculator() {
    }

    private static Amount fraction(int rate) {
        return AmountFactory.of(rate).scaleByPowerOfTen(-4);
    }

    public static Amount vatFromNet(int rate, Amount net) {
        return net.multiply(fraction(rate)).round(SCALE);
    }

    public static Amount grossFromNet(int rate, Amount net) {
        return net.add(vatFromNet(rate, net));
    }

    public static Amount netFromGross(int rate, Amount gross) {
        return gross.divide(AmountFactory.ONE.add(fraction(rate)), SCALE);
    }

    /** The tax in a gross amount: the gross less its net, so the two add up to it. */
    public static Amount vatFromGross(int rate, Amount gross) {
        return gross.subtract(netFromGross(rate, gross));
    }
}
