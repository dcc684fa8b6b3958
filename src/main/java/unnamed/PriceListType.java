package unnamed;

/**
 * Price list type selector for item pricing.
 */
public enum PriceListType {
  /**
   * Plus and Minus variants change only the quantity PriceCalculator2 uses.
   */
  klpPodst,
  klpDet,
  klpMag,
  klpPodstPlus,
  klpDetPlus,
  klpMagPlus,
  klpPodstMinus,
  klpDetMinus,
  klpMagMinus;
}
