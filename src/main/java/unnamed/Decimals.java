/*
 * Static helper that builds Decimal values from ints; BigDecimal.valueOf gives them scale zero.
 */
package unnamed;

import java.math.BigDecimal;

/** Creates Decimal values. */
public final class Decimals {

    private Decimals() {
    }

    public static Decimal valueOf(int value) {
        return new Decimal(BigDecimal.valueOf(value));
    }
}
