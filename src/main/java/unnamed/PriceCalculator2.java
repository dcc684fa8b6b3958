/*
 * Computes a line's pair of net amount and tax amount from a DocumentItem. calculateLine picks the
 * unit price and quantity from the price list type. It then sends price bases to calculatePrices,
 * handles two klpPodst document-type cases inline, and sends the remaining value bases to
 * calculatePricesByKind. VAT rates are in hundredths of a percent (2300 is 23%); the rate helpers
 * divide them by 10000 and treat zero or negative rates as untaxed.
 */
package unnamed;

/**
 * Price calculator for different price list types.
 */
public class PriceCalculator2 {

  /**
   * Calculate line totals based on price list and basis.
   */
  public static PriceResult calculateLine(DocumentItem item, int docType, PriceBasis basis, PriceListType priceListType, boolean useGross) {
    Amount priceSource = null;
    // The plain, Plus and Minus variants of each list share one price source: the base price, the
    // retail price or the warehouse price.
    if (priceListType == PriceListType.klpPodst || priceListType == PriceListType.klpPodstPlus || priceListType == PriceListType.klpPodstMinus) {
      priceSource = item.getPrice();
    } else if (priceListType == PriceListType.klpDet || priceListType == PriceListType.klpDetPlus || priceListType == PriceListType.klpDetMinus) {
      priceSource = item.getRetailPrice();
    } else if (priceListType == PriceListType.klpMag || priceListType == PriceListType.klpMagPlus || priceListType == PriceListType.klpMagMinus) {
      priceSource = item.getWarehousePrice();
    }

    Amount quantity;
    // Plus variants use the full quantity, Minus variants use the minus quantity, and plain types
    // use the difference, so a quantity of 10 with a minus quantity of 3 gives 7.
    if (priceListType == PriceListType.klpPodstPlus || priceListType == PriceListType.klpDetPlus || priceListType == PriceListType.klpMagPlus) {
      quantity = item.getQuantity();
    } else if (priceListType == PriceListType.klpPodstMinus || priceListType == PriceListType.klpDetMinus || priceListType == PriceListType.klpMagMinus) {
      quantity = item.getMinusQuantity();
    } else {
      quantity = item.getQuantity().subtract(item.getMinusQuantity());
    }

    Amount netTotal;
    Amount grossTotal;
    if (basis == PriceBasis.jlpOdCenyBrutto || basis == PriceBasis.jlpOdCenyNetto) {
      boolean isGross = basis == PriceBasis.jlpOdCenyBrutto;
      // Passes true as useGross, so this path rounds to 2 places whatever the caller's useGross
      // is.
      PriceResult result2 = calculatePrices(priceSource, AmountFactory.of(item.getVatRate()), quantity, isGross, true);
      return result2;
    }

    // For document types 2, 4 and 5 the item's stored net value is the line amount, and quantity
    // is not used. On the gross basis the value is grossed up, its tax is extracted and the net is
    // recomputed, so 100 at rate 2300 gives 123, a tax of 23 and a net of 100.
    if (priceListType == PriceListType.klpPodst && (docType == 2 || docType == 4 || docType == 5)) {
      grossTotal = item.getNetValue();
      netTotal = AmountFactory.ZERO;
      if (basis == PriceBasis.jlpOdWartosciNetto) {
        netTotal = grossTotal;
        grossTotal = applyRate(AmountFactory.of(item.getVatRate()), netTotal).round(useGross ? 2 : 6);
      } else {
        netTotal = applyVat(AmountFactory.of(item.getVatRate()), grossTotal);
        grossTotal = vatAmount(AmountFactory.of(item.getVatRate()), netTotal).round(useGross ? 2 : 6);
        netTotal = netTotal.subtract(grossTotal);
      }

      return new PriceResult(netTotal, grossTotal);
    }

    if (priceListType == PriceListType.klpPodst && docType == 8) {
      // Here the first variable holds a ratio of quantity over divisor that scales the item's net
      // value: 5 over 10 gives 0.5, so a net value of 200 gives a net of 100 and, at rate 2300, a
      // tax of 23.
      grossTotal = quantity.divide(item.getQuantityDivisor(), 4);
      netTotal = AmountFactory.ZERO;
      if (basis == PriceBasis.jlpOdWartosciNetto) {
        netTotal = multiply(grossTotal, item.getNetValue().round(useGross ? 2 : 6)).round(useGross ? 2 : 6);
        grossTotal = applyRate(AmountFactory.of(item.getVatRate()), netTotal).round(useGross ? 2 : 6);
      } else {
        netTotal = multiply(grossTotal, applyVat(AmountFactory.of(item.getVatRate()), item.getNetValue()).round(useGross ? 2 : 6)).round(useGross ? 2 : 6);
        grossTotal = vatAmount(AmountFactory.of(item.getVatRate()), netTotal).round(useGross ? 2 : 6);
        netTotal = netTotal.subtract(grossTotal);
      }

      return new PriceResult(netTotal, grossTotal);
    }

    boolean byGross = basis == PriceBasis.jlpOdWartosciBrutto;
    PriceResult result = calculatePricesByKind(priceSource, AmountFactory.of(item.getVatRate()), quantity, byGross, priceListType, useGross);
    return result;
  }

  /**
   * Calculate prices using net or gross basis.
   */
  public static PriceResult calculatePrices(Amount baseNet, Amount vatRate, Amount quantity, boolean fromGross, boolean useGross) {
    // Tax is computed per unit and then multiplied. From gross, a unit price of 10 at rate 2300
    // with quantity 3 and 2 places gives a unit gross of 12.30, a unit tax of 2.30, a total tax of
    // 6.90 and a net of 36.90 − 6.90 = 30.00.
    Amount notAvailableAmount2 = AmountFactory.ZERO;
    Amount notAvailableAmount1 = AmountFactory.ZERO;
    int precision = useGross ? 2 : 6;
    Amount netTotal;
    if (fromGross) {
      netTotal = applyVat(vatRate, baseNet).round(precision);
      notAvailableAmount2 = vatAmount(vatRate, netTotal).round(precision);
      notAvailableAmount2 = multiply(quantity, notAvailableAmount2).round(precision);
      notAvailableAmount1 = multiply(quantity, netTotal).subtract(notAvailableAmount2).round(precision);
    } else {
      netTotal = baseNet.round(precision);
      notAvailableAmount2 = applyRate(vatRate, netTotal).round(precision);
      notAvailableAmount2 = multiply(quantity, notAvailableAmount2).round(precision);
      notAvailableAmount1 = multiply(quantity, netTotal).round(precision);
    }

    return new PriceResult(notAvailableAmount1, notAvailableAmount2);
  }

  /**
   * Calculate prices for a specific price list kind.
   */
  public static PriceResult calculatePricesByKind(Amount baseNet, Amount vatRate, Amount quantity, boolean fromGross, PriceListType priceListType, boolean useGross) {
    Amount notAvailableAmount2 = AmountFactory.ZERO;
    Amount notAvailableAmount1 = AmountFactory.ZERO;
    int precision = useGross ? 2 : 6;
    Amount netTotal;
    if (fromGross) {
      // Unlike calculatePrices, tax here is taken from the line total rather than per unit, so the
      // two methods can differ by rounding.
      netTotal = multiply(quantity, applyVat(vatRate, baseNet).round(precision)).round(precision);
      notAvailableAmount2 = vatAmount(vatRate, netTotal).round(precision);
      notAvailableAmount1 = netTotal.subtract(notAvailableAmount2);
    } else {
      netTotal = baseNet;
      // Warehouse prices keep their full precision
      if (priceListType != PriceListType.klpMag && priceListType != PriceListType.klpMagPlus && priceListType != PriceListType.klpMagMinus) {
        netTotal = netTotal.round(precision);
      }

      notAvailableAmount1 = multiply(quantity, netTotal).round(precision);
      notAvailableAmount2 = applyRate(vatRate, notAvailableAmount1).round(precision);
    }

    return new PriceResult(notAvailableAmount1, notAvailableAmount2);
  }

  /**
   * Rate 2300 turns 100 into 123; a zero or negative rate, including -1, returns the amount
   * unchanged.
   */
  public static Amount applyVat(Amount rate, Amount amount) {
    return !rate.isZero() && !rate.isNegative() ? amount.multiply(rate.divide(AmountFactory.of(10000), 2).add(AmountFactory.ONE)) : amount;
  }

  /**
   * Extracts the tax contained in a gross amount as amount × r / (1 + r), so 123 at rate 2300
   * gives 23.
   */
  public static Amount vatAmount(Amount rate, Amount amount) {
    if (!rate.isZero() && !rate.isNegative()) {
      Amount normRate = rate.divide(AmountFactory.of(10000), 2);
      return amount.multiply(normRate).divide(normRate.add(AmountFactory.ONE), 6);
    } else {
      return AmountFactory.ZERO;
    }
  }

  public static Amount multiply(Amount a, Amount b) {
    return a.multiply(b);
  }

  /**
   * Gives the tax on a net amount, so 100 at rate 2300 gives 23; a zero or negative rate gives
   * zero.
   */
  public static Amount applyRate(Amount rate, Amount amount) {
    return !rate.isZero() && !rate.isNegative() ? amount.multiply(rate.divide(AmountFactory.of(10000), 2)) : AmountFactory.ZERO;
  }
}
