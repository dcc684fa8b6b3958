package unnamed;

/** How the values of an invoice line are worked out: as on an invoice (from the net price). */
public enum InvoiceType {
    metJakFaktura;

    /** The code the lines keep (their calculation method). */
    public int getCode() {
        return ordinal();
    }
}
