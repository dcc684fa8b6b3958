/*
 * Looks up VAT rates by their value in a map filled elsewhere in the package.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.math.BigDecimal;
import java.util.HashMap;

import unnamed.Amount;
import unnamed.AmountFactory;

class VatRateCache {

  /**
   * The map is package-visible and is searched by value only, so the Integer key plays no part in
   * findByValue.
   */
  HashMap<Integer, VatRate> vatRates = new HashMap<Integer, VatRate>();
  
  VatRate findByValue( BigDecimal value ){
    Amount val = AmountFactory.create(value);
    // A null amount is treated as zero, so a missing rate matches a 0 rate.
    if(val.isNull()){
      val = AmountFactory.ZERO.copy();
    }
    
    // Two passes prefer an active rate over an inactive one with the same value. Among several
    // active rates, HashMap order decides which one is returned.
    for( VatRate vatRate: this.vatRates.values() )
    {
      if( vatRate.isActive() && vatRate.getValue().compareTo( val ) == 0 ){
        return vatRate;
      }
    }

    for( VatRate vatRate: this.vatRates.values() )
    {
      if( !vatRate.isActive() && vatRate.getValue().compareTo( val ) == 0 ){
        return vatRate;
      }
    }
    
    // Null is returned when no rate, active or inactive, matches the value.
    return null;
  }
}
