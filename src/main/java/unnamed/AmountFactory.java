package unnamed;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Creates Amount values. */
public final class AmountFactory {

    public static final Amount ZERO = new Amount(BigDecimal.ZERO);
    public static final Amount ONE = new Amount(BigDecimal.ONE);
    public static final Amount HUNDRED = new Amount(BigDecimal.valueOf(100));
    /** The whole that a key share is added to: MovementAggregator splits a total by key / (key + EPSILON). */
    public static final Amount EPSILON = new Amount(BigDecimal.ONE);
    public static final RoundingMode DEFAULT_ROUNDING = RoundingMode.HALF_UP;
    /** The pattern of an amount with two decimals, as devices report money. */
    public static final String DEFAULT_FORMAT = "0.00";
    /** Scale of stored rates and prices. */
    public static final int SCALE = 2;
    /** Decimal places of a price (and a temperature) in its whole unit. */
    public static final int PRICE_UNIT = 2;
    /** Decimal places of a quantity in its whole unit. */
    public static final int QUANTITY_UNIT = 3;

    private AmountFactory() {
    }

    public static Amount of(int value) {
        return new Amount(BigDecimal.valueOf(value));
    }

    public static Amount of(double value) {
        return new Amount(BigDecimal.valueOf(value));
    }

    public static Amount of(BigDecimal value) {
        return new Amount(value);
    }

    /** From a number, a decimal text, an Amount or null (zero). */
    public static Amount of(Object value) {
        if (value == null) {
            return ZERO;
        } else if (value instanceof Amount) {
            return (Amount) value;
        } else if (value instanceof BigDecimal) {
            return new Amount((BigDecimal) value);
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short) {
            return new Amount(BigDecimal.valueOf(((Number) value).longValue()));
        } else if (value instanceof Number) {
            return of(((Number) value).doubleValue());
        }
        return parse(value.toString());
    }

    public static Amount create(int value) {
        return of(value);
    }

    public static Amount create(BigDecimal value) {
        return of(value);
    }

    public static Amount create(Object value) {
        return of(value);
    }

    public static Amount create(String value) {
        return parse(value);
    }

    public static Amount fromInt(int value) {
        return of(value);
    }

    public static Amount fromDecimal(BigDecimal value) {
        return of(value);
    }

    public static Amount valueOf(Object value) {
        return of(value);
    }

    public static Amount valueOf(String value) {
        return parse(value);
    }

    public static Amount copy(Amount value) {
        return value.copy();
    }

    public static Amount copyOf(Amount value) {
        return value.copy();
    }

    /** Parses a decimal number; a comma is taken as the decimal point. */
    public static Amount parse(String text) {
        try {
            return new Amount(new BigDecimal(text.trim().replace(',', '.')));
        } catch (NumberFormatException | NullPointerException e) {
            throw new DataFormatException("Niepoprawna liczba: " + text, e);
        }
    }

    /** As parse, but text that is no number gives NumberFormatException (as Integer.valueOf). */
    public static Amount fromString(String text) {
        return new Amount(new BigDecimal(text.trim().replace(',', '.')));
    }
}
