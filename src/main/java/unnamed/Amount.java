/*
 * Holds a decimal value that can never be null, because a null BigDecimal becomes zero. Every
 * arithmetic method returns a new Amount and leaves this one unchanged. Rounding always uses
 * AmountFactory.DEFAULT_ROUNDING (HALF_UP). Two Amounts are equal when their numbers are equal,
 * whatever their scale: 1.0 equals 1.00. hashCode is written to agree with that equality.
 */
package unnamed;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** An immutable decimal value (money, quantity, rate) over BigDecimal. */
public class Amount implements Comparable<Amount> {

    private final BigDecimal value;

    public Amount(BigDecimal value) {
        // Replacing null with zero here is what lets every other method use value without a null
        // check.
        this.value = value == null ? BigDecimal.ZERO : value;
    }

    public BigDecimal toDecimal() {
        return value;
    }

    public BigDecimal toBigDecimal() {
        return value;
    }

    public Number toNumber() {
        return value;
    }

    public Amount copy() {
        return new Amount(value);
    }

    public Amount add(Amount other) {
        return new Amount(value.add(other.value));
    }

    public Amount subtract(Amount other) {
        return new Amount(value.subtract(other.value));
    }

    public Amount multiply(Amount other) {
        return new Amount(value.multiply(other.value));
    }

    public Amount divide(Amount other, int scale) {
        // The quotient is rounded HALF_UP to the given scale, so 10 / 3 at scale 2 gives 3.33. A
        // zero divisor throws ArithmeticException.
        return new Amount(value.divide(other.value, scale, AmountFactory.DEFAULT_ROUNDING));
    }

    /** {whole quotient, remainder}. */
    public DivisionResult[] divideWithRemainder(Amount divisor) {
        BigDecimal[] r = value.divideAndRemainder(divisor.value);
        // The quotient is truncated toward zero and the remainder takes the dividend's sign: 7 by
        // 2 gives {3, 1}, and -7 by 2 gives {-3, -1}.
        return new DivisionResult[] {new DivisionResult(r[0]), new DivisionResult(r[1])};
    }

    public Amount negate() {
        return new Amount(value.negate());
    }

    public Amount round(int scale) {
        return round(AmountFactory.DEFAULT_ROUNDING, scale);
    }

    public Amount round(RoundingMode mode, int scale) {
        return new Amount(value.setScale(scale, mode));
    }

    public Amount scale(int scale) {
        return round(scale);
    }

    public Amount withScale(int scale) {
        return round(scale);
    }

    public Amount scaleByPowerOfTen(int n) {
        return new Amount(value.scaleByPowerOfTen(n));
    }

    public Amount movePointRight(int n) {
        return new Amount(value.movePointRight(n));
    }

    /** The value in whole units of the given number of decimal places (AmountFactory.PRICE_UNIT...). */
    public Amount convert(int unit) {
        // Example with PRICE_UNIT 2: 12.345 moves to 1234.5, which rounds HALF_UP to 1235 whole
        // units.
        return movePointRight(unit).round(0);
    }

    public boolean isZero() {
        return value.signum() == 0;
    }

    public boolean isNull() {
        // Since value is never null, "null" here only means zero.
        return isZero();
    }

    public boolean isNegative() {
        return value.signum() < 0;
    }

    public int signum() {
        return value.signum();
    }

    public int intValue() {
        return value.intValue();
    }

    public int toInt() {
        return intValue();
    }

    public int toIntValue() {
        return intValue();
    }

    public Integer toInteger() {
        return intValue();
    }

    public String format(String pattern) {
        // Locale.ROOT symbols keep the decimal separator a dot whatever the default locale is.
        // With "0.00", the value 2.005 formats as "2.01".
        DecimalFormat f = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
        f.setRoundingMode(AmountFactory.DEFAULT_ROUNDING);
        return f.format(value);
    }

    @Override
    public int compareTo(Amount other) {
        // The comparison is clamped to -1, 0 or 1.
        return Integer.signum(value.compareTo(other.value));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Amount && value.compareTo(((Amount) o).value) == 0;
    }

    @Override
    public int hashCode() {
        // Trailing zeros are stripped so that values equal under compareTo hash alike: 1.0 and
        // 1.00 both hash as 1.
        return value.stripTrailingZeros().hashCode();
    }

    @Override
    public String toString() {
        // A plain string avoids exponent notation, so 1E+3 prints as 1000.
        return value.toPlainString();
    }
}
