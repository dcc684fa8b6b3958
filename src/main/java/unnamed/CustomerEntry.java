/*
 * Builds one customer row from a CustomerRecord. It copies the text fields and flags, derives
 * collation keys and a dash-free registration number, and maps the VAT status to three booleans.
 * It also converts the record's cards and plates into lists. The owner buffer's collator must
 * already be set, since both keys are built from it.
 */
package unnamed;

import java.text.CollationKey;
import java.util.ArrayList;

class CustomerEntry
{
   final CustomerBuffer owner;
   
   public CustomerEntry(CustomerBuffer owner, CustomerRecord record)
   {
      this.owner = owner;
      
      // Every field reset here is assigned again further down. The exceptions are registered,
      // registeredExempt and unregistered, which keep false when the VAT status matches no case.
      disabled = false;

      nameKey = null;
      companyCodeKey = null;
      id = null;
      name = "";
      firstName = "";
      postCode = "";
      address = "";
      nameAscii = "";
      firstNameAscii = "";
      regNumber = "";
      regNumberPlain = "";
      trailerRegNumber = "";
      companyCode = "";
      company = true;
      boughtOut = false;
      goodsDiscount = false;
      fuelDiscount = false;
      unlimitedFuelDiscount = false;
      
      additionalFlag = false;
      registered = false;
      registeredExempt = false;
      unregistered = false;
      vatFlag = false;
      vatExtraFlag = false;
      optionalFlag = false;
      
      cards = null;
      plates = null;
      
      
      disabled = record.isDisabled();
    
      nameKey = owner.collator.getCollationKey(record.getName());
      companyCodeKey = owner.collator.getCollationKey(record.getCompanyCode());
      
      id = record.getId();
      name = record.getName();
      firstName = record.getFirstName();
      postCode = record.getPostCode();
      address = record.getAddress();
      nameAscii = record.getNameAscii();
      firstNameAscii = record.getFirstNameAscii();
      regNumber = record.getRegNumber();
      // For example, "AB-12-3" becomes "AB123". findByRegNumber and compareRegNumberPlain work
      // with this form.
      regNumberPlain = regNumber.replace("-", "");

      trailerRegNumber = record.getTrailerRegNumber();
      company = record.isCompany();
      boughtOut = record.isBoughtOut();
      goodsDiscount = record.hasGoodsDiscount();
      fuelDiscount = record.hasFuelDiscount();
      
      unlimitedFuelDiscount = record.hasUnlimitedFuelDiscount();
      additionalFlag = record.getAdditionalFlag();
      vatFlag = record.getVatFlag();
      vatExtraFlag = record.getVatExtraFlag();

      companyCode = record.getCompanyCode();
      
      try
      {
         // Any exception from this getter falls back to false instead of failing the whole row.
         optionalFlag = record.getOptionalFlag();
      }
      catch (Exception e)
      {
         optionalFlag = false;
      }

      // The three flags are always set together for one status.
      switch (record.getVatStatus())
      {
         case NieZarejestrowany:
            registered = false;
            registeredExempt = false;
            unregistered = true;
            
            break;
         case ZarejestrowanyJakoCzynny:
            registered = true;
            registeredExempt = false;
            unregistered = false;
            
            break;
         case ZarejestrowanyJakoZwolniony:
            registered = true;
            registeredExempt = true;
            unregistered = false;
            
            break;
         default:
            break;
      }
      
      // A card that fails to convert is printed and skipped, so this list can be shorter than
      // getCardCount and later card positions shift down.
      cards = new ArrayList<CardRecord>();
      
      for (int x = 0; x < record.getCardCount(); x++)
      {
         try
         {
            cards.add(record.getCard(x).toCardRecord(
               true));
         }
         catch (CustomerException e)
         {
            e.printStackTrace();
         }
      }
      
      plates = new ArrayList<VehiclePlate>();
      
      for (int x = 0; x < record.getPlateCount(); x++)
      {
         try
         {
            // The plate's sequence id is registered with the factory before the plate is created.
            // A CustomerException from either step skips only that plate.
            if (record.getPlateSequenceId(x) != null)
               IdSequenceFactory.getInstance().register(
                  record.getPlateSequenceId(x));
            
            VehiclePlate newPlate = 
               new VehiclePlate(owner, record.getPlate(x));
            
            plates.add(newPlate);
         }
         catch (CustomerException e)
         {
            e.printStackTrace();
         }
      }
   }

   boolean disabled = false;
   
   /**
    * Used by compareName and compareCompanyCode in place of the raw strings.
    */
   public CollationKey nameKey = null;
   public CollationKey companyCodeKey = null;

   ObjectId id = null;
   String name = "";
   String firstName = "";
   String postCode = "";
   String address = "";
   String nameAscii = "";
   String firstNameAscii = "";
   String regNumber = "";
   // registration number without dashes
   String regNumberPlain = "";
   String trailerRegNumber = "";
   String companyCode = "";
   boolean company = true;
   boolean boughtOut = false;
   boolean goodsDiscount = false;
   boolean fuelDiscount = false;
   boolean unlimitedFuelDiscount = false;
   
   boolean additionalFlag = false;
   boolean registered = false;
   boolean registeredExempt = false;
   boolean unregistered = false;
   boolean vatFlag = false;
   boolean vatExtraFlag = false;
   boolean optionalFlag = false;
   
   ArrayList<CardRecord> cards = null;
   ArrayList<VehiclePlate> plates = null;
}
