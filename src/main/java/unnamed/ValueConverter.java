package unnamed;

import java.math.BigDecimal;

/** Turns record values (numbers, amounts, texts) into the decimals the database takes. */
public final class ValueConverter {

    private ValueConverter() {
    }

    /** A decimal from a number, an Amount or a text with the context's separator; null stays null. */
    public static BigDecimal toDecimal(Object value, ConversionContext context) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof Amount) {
            return ((Amount) value).toDecimal();
        } else if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim().replace(" ", "");
        try {
            return new BigDecimal(context == null ? text : text.replace(context.getDecimalSeparator(), '.'));
        } catch (NumberFormatException e) {
            throw new DataFormatException("Niepoprawna liczba: " + value, e);
        }
    }

    /** As toDecimal; a text may end with '%'. */
    public static BigDecimal toPercent(Object value, ConversionContext context) {
        return toDecimal(value instanceof String ? ((String) value).trim().replaceFirst("%$", "") : value, context);
    }
}
