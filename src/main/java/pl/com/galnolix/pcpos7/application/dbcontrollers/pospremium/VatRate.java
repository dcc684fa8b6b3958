/*
 * Holds one VAT rate read from a DataRecord: its numeric id, external id, value as an Amount and
 * active flag, all copied once in the constructor. The fields are private and only read back
 * through the package-level getters.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.DataRecord;

class VatRate{
  
  private int vatRateId;
  private String externalId;
  private Amount value;
  private boolean active;
  
  VatRate( DataRecord data ){
    this.vatRateId = data.getInt("VatRateId");
    this.externalId = data.getString( "Externalid");
    this.value = AmountFactory.create( data.get("Value"));
    // The field names read here must match those produced by the record's mapper, here the
    // lower-case isactive.
    this.active = data.getBoolean("isactive");
  }
  
 
  int getVatRateId() {
    return this.vatRateId;
  }

  
  String getExternalId() {
    return this.externalId;
  }

  
  Amount getValue() {
    return this.value;
  }

  
  boolean isActive() {
    return this.active;
  }

}
