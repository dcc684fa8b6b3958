package unnamed;

import java.math.BigDecimal;

/** One part of Amount.divideWithRemainder: the quotient or the remainder. */
public class DivisionResult extends Amount {

    public DivisionResult(BigDecimal value) {
        super(value);
    }
}
