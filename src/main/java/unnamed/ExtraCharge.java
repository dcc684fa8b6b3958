package unnamed;

/** An extra charge on a document. */
public class ExtraCharge {
}
