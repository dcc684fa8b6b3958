/*
 * Holds one loaded card in the flat list that CustomerBuffer scans by code, with the dates and
 * flags those lookups check.
 */
package unnamed;

class CustomerCard
{
   final CustomerBuffer owner;
   
   CustomerCard(CustomerBuffer owner,
      String code, 
      int entryIndex, 
      DateSource activeFrom,
      DateSource startDate, 
      DateSource expiry, 
      boolean active,
      ObjectId id,
      int discount)
   {
      this.owner = owner;
      
      this.code = code;
      this.entryIndex = entryIndex;
      this.active = active;
      this.startDate = startDate;
      this.expiry = expiry;
      this.id = id;
      this.discount = discount;
      
      this.activeFrom = activeFrom;
   }
   String code = "";
   boolean active = false;
   DateSource startDate = null;
   DateSource activeFrom = null;
   /**
    * Null means the card never expires.
    */
   DateSource expiry = null;
   int discount = 0;
   ObjectId id = null;
   /**
    * Position of the owning customer in the buffer's entries list.
    */
   int entryIndex = 0;
}
