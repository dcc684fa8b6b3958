package unnamed;

/**
 * Price basis enumeration.
 */
public enum PriceBasis {
  /**
   * PriceCalculator2 routes both jlpOdCeny values to calculatePrices.
   */
  jlpOdCenyNetto,
  jlpOdCenyBrutto,
  jlpOdWartosciNetto,
  jlpOdWartosciBrutto;
}
