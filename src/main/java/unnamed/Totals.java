package unnamed;

/** Totals of a document (net, gross, VAT or a correction's). */
public class Totals {
}
