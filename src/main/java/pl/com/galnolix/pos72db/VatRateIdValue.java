/*
 * Holds a fixed pair of a VAT rate id and its amount. The class has no setters, so both fields
 * keep the values given to the constructor.
 */
package pl.com.galnolix.pos72db;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.ObjectId;

public class VatRateIdValue
{
  // atrybuty
  private ObjectId vatRateId = null;
  /**
   * The ZERO default is always replaced by the constructor argument.
   */
  private Amount value = AmountFactory.ZERO;

  // konstruktory
  public VatRateIdValue(ObjectId aVatRateId, Amount aValue)
  {
    vatRateId = aVatRateId;
    value = aValue;
  }

  // metody publiczne
  public ObjectId getVatRateId()
  {
    return vatRateId;
  }

  public Amount getValue()
  {
    return value;
  }
}
