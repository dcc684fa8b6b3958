package unnamed;

/** Whether prices are kept net or gross. */
public enum PriceMode {
    Netto, Brutto
}
