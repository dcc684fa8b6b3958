package unnamed;

/** A stock quantity as the data-exchange source passes it to the numbering worker: an Amount. */
public class block extends Amount {

    public block(Amount amount) {
        super(amount.toBigDecimal());
    }
}
