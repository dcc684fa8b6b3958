package unnamed;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * VAT of the POS documents, whose rates are percentages (23 = 23 %), and the kinds of their
 * payments.
 */
public final class TaxCalculator {

    private TaxCalculator() {
    }

    /** Tax-free when flagged; a negative rate is the technical zero; any other a percentage. */
    public static TaxRateType resolveRateType(boolean taxFree, BigDecimal rate) {
        if (taxFree) {
            return TaxRateType.ssvTaxFree;
        }
        return rate != null && rate.signum() < 0 ? TaxRateType.ssvZeroTechniczne : TaxRateType.ssvStawka;
    }

    /** The net of a gross amount, to 4 places; without a percentage the amount itself. */
    public static BigDecimal toNet(TaxRateType type, BigDecimal rate, BigDecimal gross) {
        if (gross == null || type != TaxRateType.ssvStawka || rate == null || rate.signum() == 0) {
            return gross;
        }
        return gross.multiply(BigDecimal.valueOf(100)).divide(rate.add(BigDecimal.valueOf(100)), 4, RoundingMode.HALF_UP);
    }

    /** The gross of a net amount, to 2 places; without a percentage the amount itself. */
    public static Amount toGross(TaxRateType type, Amount rate, Amount net) {
        if (type != TaxRateType.ssvStawka || rate.isZero()) {
            return net;
        }
        return net.multiply(rate.add(AmountFactory.HUNDRED)).divide(AmountFactory.HUNDRED, 2);
    }

    /**
     * The kind of a payment (as the POS payment forms have it: 0 cash, 1 card, 3 cheque, 4 voucher,
     * 5 transfer, 6 other) from its number, the Typ of its form; anything else is 6.
     */
    public static int toPaymentType(String text) {
        String name = text == null ? "" : text.trim();
        if (name.matches("\\d+")) {
            return Integer.parseInt(name);
        }
        return 6;
    }
}
