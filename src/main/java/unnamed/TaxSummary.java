package unnamed;

/** A VAT rate's summary on a document. */
public class TaxSummary {
}
