/*
 * Turns boolean flags into one of the four PriceBasis values: one flag chooses the OdWartosci pair
 * over the OdCeny pair, and another chooses the Brutto member over the Netto one.
 */
package unnamed;

/**
 * Selects price basis based on configuration flags.
 */
public class PriceBasisSelector {

  /**
   * Selects basis by value flag.
   */
  public static PriceBasis selectBasis(boolean isWartosc) {
    // Never returns a Brutto basis.
    return isWartosc ? PriceBasis.jlpOdWartosciNetto : PriceBasis.jlpOdCenyNetto;
  }

  /**
   * Selects basis by gross flag and value flag.
   */
  public static PriceBasis selectBasisByMode(boolean fromPrice, boolean isWartosc) {
    if (isWartosc) {
      if (fromPrice) {
        return PriceBasis.jlpOdWartosciBrutto;
      } else {
        return PriceBasis.jlpOdWartosciNetto;
      }
    } else {
      if (fromPrice) {
        return PriceBasis.jlpOdCenyBrutto;
      } else {
        return PriceBasis.jlpOdCenyNetto;
      }
    }
  }

  /**
   * Selects basis with an override flag.
   */
  public static PriceBasis selectBasisFull(boolean obliczNetto, boolean jakBruttoInv, boolean isWartosc, boolean isWartoscSel, boolean ustawDoCeny) {
    // When ustawDoCeny is set, isWartoscSel decides the pair and obliczNetto picks Brutto, and
    // isWartosc and jakBruttoInv are ignored.
    if (ustawDoCeny) {
      if (isWartoscSel) {
        if (obliczNetto) {
          return PriceBasis.jlpOdWartosciBrutto;
        } else {
          return PriceBasis.jlpOdWartosciNetto;
        }
      } else {
        if (obliczNetto) {
          return PriceBasis.jlpOdCenyBrutto;
        } else {
          return PriceBasis.jlpOdCenyNetto;
        }
      }
    }

    if (isWartosc) {
      if (jakBruttoInv) {
        return PriceBasis.jlpOdWartosciBrutto;
      } else {
        return PriceBasis.jlpOdWartosciNetto;
      }
    }

    // Reached only when neither the override nor isWartosc applies; for example, (true, false,
    // false, true, false) returns jlpOdCenyBrutto.
    if (obliczNetto) {
      return PriceBasis.jlpOdCenyBrutto;
    }

    return PriceBasis.jlpOdCenyNetto;
  }
}
