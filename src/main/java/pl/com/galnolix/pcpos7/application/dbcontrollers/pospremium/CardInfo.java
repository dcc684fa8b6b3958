package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DateUtils;

//
// KARTA
//

class CardInfo {
  
  final ProductImporter owner;
  /**
   * Reads card fields from lower-case record keys. A failing read is printed and thrown on, so no
   * half-filled card is created. Dates are converted only when present, and index is never set
   * here.
   */
  CardInfo(ProductImporter owner,DataRecord rec) {
    this.owner=owner;
    cardCode=null;
    validFrom=null;
    validUntil=null;
    invalidatedDate=null;
    
    try {
      cardTypeId=rec.getInteger("cardtype");
      cardCode=rec.getString("cardcode");
      description1=rec.getString("desc1");
      description2=rec.getString("desc2");
      externalId=rec.getString("externalid");
      cardOwner=rec.getString("owner");
      
      if (rec.getDate("validfrom")!=null) {
        validFrom=DateUtils.fromDate(rec.getDate("validfrom"));
      }
      if (rec.getDate("validuntil")!=null) {
        validUntil=DateUtils.fromDate(rec.getDate("validuntil"));
      }
      if (rec.getDate("invalidated")!=null) {
        invalidatedDate=DateUtils.fromDate(rec.getDate("invalidated"));
      }
    }    
    catch(Exception e) {
      e.printStackTrace();
      throw e;
    }
    
  }
  
  int index;
  int cardTypeId;
  String cardCode;
  String description1;
  String description2;
  String externalId;
  String cardOwner;
  DateSource validFrom;
  DateSource validUntil;
  DateSource invalidatedDate;
}
