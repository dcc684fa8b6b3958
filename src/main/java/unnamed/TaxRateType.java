package unnamed;

/** The kind of a VAT rate: a percentage, tax-free, or the technical zero (outside the tax). */
public enum TaxRateType {
    ssvStawka, ssvTaxFree, ssvZeroTechniczne
}
