/*
 * Holds two amounts that are fixed at construction, and the no-argument constructor sets both to
 * zero. PriceCalculator2 places the line's computed tax in the second amount.
 */
package unnamed;

/**
 * Result of price calculations.
 */
public class PriceResult {

  private Amount netAmount;
  private Amount grossAmount;

  /**
   * Default constructor.
   */
  public PriceResult() {
    this.netAmount = AmountFactory.ZERO;
    this.grossAmount = AmountFactory.ZERO;
  }

  /**
   * Constructor with both amounts.
   */
  public PriceResult(Amount netAmount, Amount grossAmount) {
    this.netAmount = netAmount;
    this.grossAmount = grossAmount;
  }

  public Amount getNetAmount() {
    return this.netAmount;
  }

  public Amount getGrossAmount() {
    return this.grossAmount;
  }
}
