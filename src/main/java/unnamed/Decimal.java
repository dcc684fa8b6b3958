package unnamed;

import java.math.BigDecimal;

/** An Amount as PosRepository names it. */
public class Decimal extends Amount {

    public Decimal(BigDecimal value) {
        super(value);
    }

    /** {whole quotient, remainder}. */
    public Decimal[] divideAndRemainder(Decimal divisor) {
        BigDecimal[] r = toDecimal().divideAndRemainder(divisor.toDecimal());
        return new Decimal[] {new Decimal(r[0]), new Decimal(r[1])};
    }
}
