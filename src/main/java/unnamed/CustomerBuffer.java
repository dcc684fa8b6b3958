/*
 * Keeps customers in memory as a list of rows plus a flat list of their cards, and answers table,
 * sort and search calls from them. Row getters and comparators read entries by position under the
 * read lock. Card-code lookups scan the cards list from the start, and findByCard follows a
 * matching card's entryIndex back to its row. Searches collect customer ids and turn each into a
 * record through the converter. Loading runs a LoadTask either inline or on the executor, and
 * registerLoadCallback uses the loaded flag to run a callback at once or keep it for later.
 */
package unnamed;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class CustomerBuffer extends ListenableBuffer implements 
                                              CustomerTable
{
   /**
    * Only the read half of this lock is taken in the code here. Each reader locks before touching
    * entries and unlocks in finally, so an IndexOutOfBoundsException from a bad row still releases
    * the lock.
    */
   private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
   private final Lock readLock = lock.readLock();

   /**
    * Set to IDENTICAL strength in the constructor, so collation keys built from it count every
    * difference the collator can detect.
    */
   Collator collator = null;
   
   private ExecutorService executor;
   
   CustomerBuffer(
      Logger logger,
      ExecutorService executor,
      
      CustomerProvider provider,
      RecordConverter converter)
   {
      super(logger);
      
      this.provider = provider;
      this.converter = converter;
      
      this.executor = executor;
      
      // The collator must exist before any CustomerEntry is built, because each entry reads
      // owner.collator to make its name and company-code keys.
      this.collator = Collator.getInstance();
      this.collator.setStrength(Collator.IDENTICAL);
      
      this.entries = new ArrayList<CustomerEntry>();
      this.idsByCardCode = new HashMap<String, ObjectId>();
   }

   /**
    * Stays null until it is assigned, and findSortIndex then reports -1. When set, it must be
    * sorted in DbIdComparator order for the binary search to give correct answers.
    */
   ArrayList<SortEntry> sortEntries = null;
   
   ArrayList<CustomerEntry> entries = null;
   
   /**
    * Flat list of loaded cards from all customers, where each card's entryIndex points into
    * entries. Lookups by card code scan it in order, so when codes repeat, the first usable card
    * in list order wins.
    */
   ArrayList<CustomerCard> cards = 
      new ArrayList<CustomerCard>();
   
   HashMap<Integer, int[]> cardIndexes = 
      new HashMap<Integer, int[]>();
   
   boolean loaded = false;

   LoadCallback loadCallback = null;
   
   /**
    * After loading, a non-null callback runs at once and is not kept. Otherwise it replaces any
    * stored callback, and passing null after loading clears it. Returns true only while the load
    * has not finished, that is, when the callback was stored for later.
    */
   @Override
   public boolean registerLoadCallback(LoadCallback callback)
   {
      if (loaded && callback != null)
         callback.onLoaded();
      else
         loadCallback = callback;
      
      return !loaded;
   }
   
   CustomerProvider provider = null;
   
   /**
    * Both listener methods hold this object's monitor, the same one setDisabled and getRowCount
    * use, not the read-write lock.
    */
   @Override
   public synchronized void addListener(BufferListener listener)
   {
      super.addListener(listener);
   }
   @Override
   public synchronized void removeListener(BufferListener listener)
   {
      super.removeListener(listener);
   }
   
   /**
    * Text comparators compare the stored strings ignoring case. A bad row index throws from
    * entries.get after the lock is taken, and finally still releases it.
    */
   @Override
   public int compareFirstNameAscii(int row1, int row2)
   {
      readLock.lock();
      try
      {
         return entries.get(row1).firstNameAscii.compareToIgnoreCase(
            entries.get(row2).firstNameAscii);
      }
      finally
      {
         readLock.unlock();
      }
      
   }
   
   @Override
   public int compareNameAscii(int row1, int row2)
   {
      readLock.lock();
      try
      {
         return entries.get(row1).nameAscii.compareToIgnoreCase(
            entries.get(row2).nameAscii);
      }
      finally
      {
         readLock.unlock();
      }
   }
   @Override
   public int compareFirstName(int row1, int row2)
   {
      readLock.lock();
      try
      {
         return entries.get(row1).firstName.compareToIgnoreCase(
            entries.get(row2).firstName);
      }
      finally
      {
         readLock.unlock();
      }
   }
   @Override
   public int compareRegNumberPlain(int row1, int row2)
   {
      readLock.lock();
      try
      {
         return entries.get(row1).regNumberPlain.compareToIgnoreCase(
            entries.get(row2).regNumberPlain);
      }
      finally
      {
         readLock.unlock();
      }
   }
   @Override
   public int compareRegNumber(int row1, int row2)
   {
      readLock.lock();
      try
      {
         return entries.get(row1).regNumber.compareToIgnoreCase(
            entries.get(row2).regNumber);
      }
      finally
      {
         readLock.unlock();
      }
   }
   /**
    * Compares the collation keys built with the buffer's collator instead of the plain names, then
    * clamps the result to -1, 0 or 1. For example, a raw key result of 7 comes back as 1.
    */
   @Override
   public int compareName(int row1, int row2)
   {
      readLock.lock();
      try
      {
         int result = entries.get(row1).nameKey.compareTo(entries.get(row2).nameKey);
         
         if (result < 0)
            return -1;
         else
            if (result <= 0)
               return 0;
            else
               return 1;
      }
      finally
      {
         readLock.unlock();
      }
   }
   @Override
   public int compareTrailerRegNumber(int row1, int row2)
   {
      readLock.lock();
      try
      {
         return entries.get(row1).trailerRegNumber.compareToIgnoreCase(
            entries.get(row2).trailerRegNumber);
      }
      finally
      {
         readLock.unlock();
      }
   }
   @Override
   public int compareAddress(int row1, int row2)
   {
      readLock.lock();
      try
      {
         return entries.get(row1).address.compareToIgnoreCase(
            entries.get(row2).address);
      }
      finally
      {
         readLock.unlock();
      }
   }
   @Override
   public int comparePostCode(int row1, int row2)
   {
      readLock.lock();
      try
      {
         return entries.get(row1).postCode.compareToIgnoreCase(
            entries.get(row2).postCode);
      }
      finally
      {
         readLock.unlock();
      }
   }
   
   /**
    * Uses the same collation-key comparison and clamping as compareName, applied to company codes.
    */
   @Override
   public int compareCompanyCode(int row1, int row2)
   {
      readLock.lock();
      try
      {
         int result = entries.get(row1).companyCodeKey.compareTo(entries.get(row2).companyCodeKey);
         
         if (result < 0)
            return -1;
         else
            if (result <= 0)
               return 0;
            else
               return 1;
      }
      finally
      {
         readLock.unlock();
      }
   }

   /**
    * Plain getters under the read lock. A row outside 0 to getRowCount() minus 1 throws
    * IndexOutOfBoundsException.
    */
   @Override
   public String getFirstNameAscii(int row)
   {
      readLock.lock();
      try
      {
         return entries.get(row).firstNameAscii;
      }
      finally
      {
         readLock.unlock();
      }
   }
   
   @Override
   public String getNameAscii(int row)
   {
      readLock.lock();
      try
      {
         return entries.get(row).nameAscii;
      }
      finally
      {
         readLock.unlock();
      }
   }
   @Override
   public String getFirstName(int row)
   {
      readLock.lock();
      try
      {
         return entries.get(row).firstName;
      }
      finally
      {
         readLock.unlock();
      }
   }
   @Override
   public String getRegNumber(int row)
   {
      readLock.lock();
      try
      {
         return entries.get(row).regNumber;
      }
      finally
      {
         readLock.unlock();
      }
   }
   @Override
   public String getRegNumberPlain(int row)
   {
      readLock.lock();
      try
      {
         return entries.get(row).regNumberPlain;
      }
      finally
      {
         readLock.unlock();
      }
   }
   @Override
   public String getName(int row)
   {
      readLock.lock();
      try
      {
         return entries.get(row).name;
      }
      finally
      {
         readLock.unlock();
      }
   }
   @Override
   public String getTrailerRegNumber(int row)
   {
      readLock.lock();
      try
      {
         return entries.get(row).trailerRegNumber;
      }
      finally
      {
         readLock.unlock();
      }
   }
   @Override
   public String getAddress(int row)
   {
      readLock.lock();
      try
      {
         return entries.get(row).address;
      }
      finally
      {
         readLock.unlock();
      }
   }
   @Override
   public String getPostCode(int row)
   {
      readLock.lock();
      try
      {
         return entries.get(row).postCode;
      }
      finally
      {
         readLock.unlock();
      }
   }
   
   @Override
   public ObjectId getId(int row)
   {
      readLock.lock();
      try
      {
         return entries.get(row).id;
      }
      finally
      {
         readLock.unlock();
      }
   }
   
   @Override
   public int getCardCount(int row)
   {
      readLock.lock();
      try
      {
         return entries.get(row).cards.size();
      }
      finally
      {
         readLock.unlock();
      }
   }

   /**
    * A cardRow at or past the customer's card count yields an empty string instead of an
    * exception. A negative cardRow still throws from the list.
    */
   @Override
   public String getCardNumber(int row, int cardRow)
   {
      readLock.lock();
      try
      {
         CustomerEntry customer = entries.get(row);
         
         if (cardRow >= customer.cards.size())
            return "";
         else
            return customer.cards.get(cardRow).getNumber();
      }
      finally
      {
         readLock.unlock();
      }
   }
   
   /**
    * Follows the same bounds rule as getCardNumber but returns null for a missing card. The id is
    * taken from the card's source object.
    */
   @Override
   public ObjectId getCardId(int row, int cardRow)
   {
      readLock.lock();
      try
      {
         CustomerEntry customer = entries.get(row);
      
         if (cardRow >= customer.cards.size())
            return null;
         else
            return customer.cards.get(cardRow).getSource().getObjectId();
      }
      finally
      {
         readLock.unlock();
      }
   }
   
   @Override
   public boolean isDisabled(int row)
   {
      readLock.lock();
      try
      {
         return entries.get(row).disabled;
      }
      finally
      {
         readLock.unlock();
      }
   }
   
   /**
    * Keeps idsByCardCode in step with the flag, keyed by each plate's text trimmed and
    * upper-cased, so " ab123" and "AB123" share one key. Disabling removes a key only while it
    * still maps to this customer. Enabling puts every plate back, replacing whichever customer
    * held that key.
    */
   public synchronized void setDisabled(int row, boolean disabled)
   {
      CustomerEntry customer = entries.get(row);
      
      customer.disabled = disabled;
      
      for(int r = 0; r < customer.plates.size(); r++)
      { 
         if (disabled)
         {
            ObjectId id = this.idsByCardCode.get(
               customer.plates.get(r).plate.trim().toUpperCase());
            
            try
            {
               // If the id comparison fails, the error is printed and the mapping is left in
               // place.
               if (id != null && id.compare(customer.id) == 0)
                  this.idsByCardCode.remove(customer.plates.get(r).plate.trim().
                     toUpperCase());
            }
            catch (DataAccessException e)
            {
               e.printStackTrace();
            }
            
         }
         else
         {
            this.idsByCardCode.put(customer.plates.get(r).plate.trim().
               toUpperCase(), customer.id);
         }
      }
   }
   
   /**
    * Created empty in the constructor and filled in setDisabled, with trimmed, upper-cased plate
    * text as the key.
    */
   HashMap<String, ObjectId> idsByCardCode = null;

   /**
    * Returns -1 when no sort list exists, the negative binarySearch result on a miss, or the
    * stored index on a hit. For example, with three entries and a key above all of them, the miss
    * gives -4, so callers must treat any negative value as not found.
    */
   private int findSortIndex(SortEntry sortEntry)
   {
      if (sortEntries == null)
         return -1;
      
      int result = Collections.binarySearch(sortEntries, sortEntry,
         new DbIdComparator(this));
      
      if (result < 0)
         return result;
      else
         return sortEntries.get(result).index;
   }

   private RecordConverter converter = null;
   
   
   /**
    * Counts rows under the monitor rather than the read lock.
    */
   @Override
   public synchronized int getRowCount()
   {
      return entries.size();
   }
   
   
   /**
    * Scans cards in list order for a code that matches ignoring case and is not past its expiry.
    * The first usable card returns its customer, converted from the id, at once. Rejected cards
    * only set flags, and after the scan the exception reports, by priority, a card not yet active,
    * a card past its start-date window, or no customer for the code.
    */
   @Override 
   public CustomerRecord findByCard(
      String cardCode,
      boolean ignoreDates,
      boolean checkActiveFrom) throws CustomerException
   {
      DateSource today = DateUtils.now();
      
      boolean wasDateValidityError = false;
      boolean wasActiveFromDateError = false;
      
      DateSource errorActiveFrom = null;
      
      for (int r = 0; r < cards.size(); r++)
      {
         if (cards.get(r).code.compareToIgnoreCase(cardCode) == 0
            &&
            (cards.get(r).expiry == null
               ||
               cards.get(r).expiry.compare(today) > 0))
         {
            // The lock is taken once per matching card, and both continue and return leave through
            // finally, which releases it.
            readLock.lock();
            try
            {  
               // cards of disabled customers are skipped
               if (entries.get(cards.get(r).entryIndex).disabled)
                  continue;  
               
               // This is cleared for each candidate of an enabled customer. If a later card is
               // rejected for its startDate, the value stays null and the final message carries no
               // date.
               errorActiveFrom = null;

               boolean notExpired = true;
               boolean alreadyActive = true;
      
               // A card with a startDate counts as out of date from the start of the next day. A
               // startDate at any hour of day D truncates to D, adding one day gives D+1, and from
               // that moment the compare is at most 0.
               if (! ignoreDates && cards.get(r).startDate != null)
               {
                  DateSource startDate = cards.get(r).startDate.truncate();
                  
                  startDate.addDays(1);

                  if (startDate.compare(today) <= 0)
                     notExpired = false;
               }

               // Only checked when checkActiveFrom is true and ignoreDates is false. An activeFrom
               // later than now means the card is not active yet.
               if (! ignoreDates && cards.get(r).activeFrom != null && checkActiveFrom)
               {
                  DateSource errorDate = cards.get(r).activeFrom;
                  
                  if (errorDate.compare(today) > 0)
                  {
                     alreadyActive = false;
                  }
                     
               }

               if (!notExpired || !alreadyActive)
               {
                  // A card that fails both checks counts only as a start-date error.
                  if (!notExpired)
                     wasDateValidityError = true;
                  else
                     if (!alreadyActive)
                     {
                        wasActiveFromDateError = true;
                        errorActiveFrom = cards.get(r).activeFrom;
                     }
                        
                  continue;
               }
               else
               {
                  ObjectId custId = entries.get(
                     cards.get(r).entryIndex).id;
                  
                  return converter.convert(custId);
               }
            }
            catch (DateParseException e)
            {
               throw new CustomerException(
                  "B\u0141\u0105d parsowania daty karty od");
            }
            finally
            {
               readLock.unlock();
            }
         }
      }
      // An activeFrom rejection outranks a start-date rejection, even when the start-date one came
      // from another card with the same code.
      if (wasActiveFromDateError)
      {
         String errorDateString = "";
   
         if (errorActiveFrom != null)
         {
            try
            {
               // A value that falls exactly at the start of its day prints as a date only. Any
               // other value also prints the time.
               String format = 
                  (errorActiveFrom.compare(
                     errorActiveFrom.truncate()) == 0 ? 
                        "yyyy-MM-dd" :
                           "yyyy-MM-dd HH:mm:ss");
               
               errorDateString = "\nKarta wa\u017cna od " 
                  + errorActiveFrom.format(format) 
                  + ".";
               
            }
            catch (Exception e)
            {
               // If formatting fails, the error is printed and the exception goes out without the
               // date text.
               e.printStackTrace();
            }
         }
         throw new CustomerException(
            "Karta " + cardCode + " jest jeszcze nieaktywna. "
               + errorDateString);
      }
      
      else
         if (wasDateValidityError)
            throw new CustomerException(
          "Up\u0142yn\u0105\u0142 termin wa\u017cno\u015bci dla karty o kodzie: "
          + cardCode + ". ");
         else
            throw new CustomerException(
               Messages.getBundle().getString(
                  "TCustomerBuffer.Brak_klienta_z_numerem_karty") + cardCode);
   }
   
   /**
    * Returns the active flag of the first card in list order whose code matches ignoring case and
    * whose expiry is absent or later than now. Returns false when there is none. Disabled
    * customers, startDate and activeFrom play no part here.
    */
   @Override 
   public boolean isCardActive(String cardNo)
   {
      DateSource today = DateUtils.now();
      CustomerCard next;
      
      for (int r = 0; r < cards.size(); r++)
      {
         next = cards.get(r);
         
         if (next.code.compareToIgnoreCase(cardNo) == 0
            &&
            (next.expiry == null
               ||
               next.expiry.compare(today) > 0))
            return next.active;
      }
      
      return false;
   }
   
   /**
    * Uses the same match rule as isCardActive and returns that card's id, or null when none
    * matches.
    */
   @Override 
   public ObjectId getIdByCard(String cardNo)
   {
      DateSource today = DateUtils.now();
      CustomerCard next;
      
      for (int r = 0; r < cards.size(); r++)
      {
         next = cards.get(r);
         
         if (next.code.compareToIgnoreCase(cardNo) == 0
            &&
            (next.expiry == null
               ||
               next.expiry.compare(today) > 0))
            return next.id;
      }
      
      return null;
   }

   /**
    * Uses the same match rule as isCardActive and returns that card's discount, or 0 when none
    * matches.
    */
   @Override 
   public int getCardDiscount(String cardCode)
   {
      DateSource today = DateUtils.now();
      CustomerCard next;
      
      for (int r = 0; r < cards.size(); r++)
      {
         next = cards.get(r);
         
         if (next.code.compareToIgnoreCase(cardCode) == 0
            &&
            (next.expiry == null
               ||
               next.expiry.compare(today) > 0))
            return next.discount;
      }
      
      return 0;
   }
   
   /**
    * With synchro the load runs on the caller's thread. Otherwise it is submitted to the executor,
    * and nothing happens when the executor is null. RuntimeExceptions from a synchronous run or
    * from submit are passed on to the caller.
    */
   @Override
   public void load(ResultCursor cursor, boolean synchro) 
   {
      
      if (synchro)
         new LoadTask(this, cursor).run();
      else
         if (executor != null)
            executor.submit(new 
               LoadTask(this, cursor));
   }
   
   @Override
   public boolean hasAdditionalFlag(int row)
   {
      return entries.get(row).additionalFlag;
   }
   @Override
   public boolean isBoughtOut(int row)
   {
      return entries.get(row).boughtOut;
   }
   @Override
   public boolean hasGoodsDiscount(int row)
   {
      return entries.get(row).goodsDiscount;
   }
   @Override
   public boolean hasUnlimitedFuelDiscount(int row)
   {
      return entries.get(row).unlimitedFuelDiscount;
   }
   @Override
   public boolean hasFuelDiscount(int row)
   {
      return entries.get(row).fuelDiscount;
   }
   @Override
   public boolean isCompany(int row)
   {
      return entries.get(row).company;
   }
   @Override
   public boolean isRegistered(int row)
   {
      return entries.get(row).registered;
   }
   @Override
   public boolean isRegisteredExempt(int row)
   {
      return entries.get(row).registeredExempt;
   }
   @Override
   public boolean isUnregistered(int row)
   {
      return entries.get(row).unregistered;
   }
   @Override
   public boolean hasVatFlag(int row)
   {
      return entries.get(row).vatFlag;
   }
   @Override
   public boolean hasVatExtraFlag(int row)
   {
      return entries.get(row).vatExtraFlag;
   }

   @Override
   public boolean hasOptionalFlag(int row)
   {
      return entries.get(row).optionalFlag;
   }
   
   /**
    * Any failure fetching a card, such as an index past the customer's cards, leaves that number
    * as the empty string. A row without the card therefore sorts before any row that has a
    * non-empty number.
    */
   @Override
   public int compareCardNumbers(int row1, int cardRow1, int row2, int cardRow2)
   {
      readLock.lock();
      String card1 = "";
      String card2 = "";
      
      try
      {
         try
         {
            card1 = entries.get(row1).cards.get(cardRow1).getNumber();
         }
         catch(Exception ex)
         {
         }
         try
         {
            card2 = entries.get(row2).cards.get(cardRow2).getNumber();
         }
         catch(Exception ex)
         {
         }
         return card1.compareToIgnoreCase(card2);
      }
      finally
      {
         readLock.unlock();
      }
   }

   /**
    * Compares each plate with the trimmed query, exactly or ignoring case. The stored plate text
    * itself is not trimmed. Results keep entries order, and when nothing matches the method throws
    * with LICENSE_PLATE_NOT_FOUND instead of returning an empty array.
    */
   @Override
   public CustomerRecord[] findByLicensePlate(
      String licensePlate,
      boolean caseSensitive)
      throws CustomerException
   {
      try
      {
         readLock.lock();
   
         ArrayList<CustomerRecord> results = new ArrayList<CustomerRecord>();
         
         Set<ObjectId> ids = new HashSet<ObjectId>();
         
         
         for(CustomerEntry entry : entries)
         {
            for(VehiclePlate plate : entry.plates)
            {
               // Once a customer's id is in the set, its remaining plates and any later entry with
               // the same id are skipped, so each customer appears at most once.
               if (ids.contains(entry.id))
                  continue;
               
               if (caseSensitive ? plate.plate.equals(licensePlate.trim())
                  : plate.plate.equalsIgnoreCase(licensePlate.trim()))
               {
                  results.add(converter.convert(entry.id));
                  
                  ids.add(entry.id);
               }
            }
         }

         if (results.size() > 0)
         {
            return results.toArray(new CustomerRecord[results.size()]);
         }
      }
      finally
      {
         readLock.unlock();
      }
      
      throw new CustomerException(
         "Brak klienta z numerem rejestracyjnym: " + licensePlate, 
         ErrorCode.LICENSE_PLATE_NOT_FOUND);
   }

   /**
    * Matches the query against the registration number as stored or with dashes removed, ignoring
    * case, so "AB-123" and "AB123" both find a customer stored as "AB-123". Ids are collected in a
    * HashSet, so the result order is unspecified. No match gives an empty array.
    */
   @Override
   public CustomerRecord[] findByRegNumber(String id)
      throws CustomerException
   {
      try
      {
         readLock.lock();
   
         Set<ObjectId> idSet = new HashSet<ObjectId>();
         
         for(CustomerEntry entry : entries)
         {
            if (idSet.contains(entry.id))
               continue;
            
            if (entry.regNumber.equalsIgnoreCase(id)
               ||
               entry.regNumberPlain.equalsIgnoreCase(id)
            )
               idSet.add(entry.id);
         }
   
         ArrayList<CustomerRecord> results = new ArrayList<CustomerRecord>();
         
         for(ObjectId id1 : idSet)
         {
            results.add(converter.convert(id1));
         }
   
         if (results.size() > 0)
         {
            return results.toArray(new CustomerRecord[results.size()]);
         }
         
         return new CustomerRecord[0];
      }
      finally
      {
         readLock.unlock();
      }
   }

   /**
    * All four fields must match ignoring case. The address is compared against place and street
    * joined by one space, so "Town" and "Main 1" give "Town Main 1", and a null part joins as the
    * text "null". Results are unordered, and the array is empty when nothing matches.
    */
   @Override
   public CustomerRecord[] findByNameAndAddress(String name, String firstName, 
      String place, String street, String postCode)
      throws CustomerException
   {
      try
      {
         readLock.lock();
         
         Set<ObjectId> idSet = new HashSet<ObjectId>();
         
         String address = place + " " + street;
         
         for(CustomerEntry entry : entries)
         {
            if (idSet.contains(entry.id))
               continue;
            
            if (entry.name.equalsIgnoreCase(name) &&
               entry.firstName.equalsIgnoreCase(firstName) &&
               entry.address.equalsIgnoreCase(address) &&
               entry.postCode.equalsIgnoreCase(postCode)
            )
               idSet.add(entry.id);
         }
   
         ArrayList<CustomerRecord> results = new ArrayList<CustomerRecord>();
         
         for(ObjectId id : idSet)
         {
            results.add(converter.convert(id));
         }
   
         if (results.size() > 0)
         {
            return results.toArray(new CustomerRecord[results.size()]);
         }
         
         return new CustomerRecord[0];
      }
      finally
      {
         readLock.unlock();
      }
   }

   
   @Override
   public String getCompanyCode(int row)
   {
      readLock.lock();
      try
      {
         return entries.get(row).companyCode;
      }
      finally
      {
         readLock.unlock();
      }
   }

   /**
    * Returns null as soon as any card with this code is unexpired. Otherwise it returns the expiry
    * of the last matching card in list order, or null when no card has the code.
    */
   @Override
   public DateSource getExpiredCardDate(String cardCode)
   {
      DateSource today = DateUtils.now();
      DateSource result = null;
      CustomerCard next;
      
      for (int r = 0; r < cards.size(); r++)
      {
         next = cards.get(r);
         
         if (next.code.compareToIgnoreCase(cardCode) == 0)
            if (next.expiry == null
               ||
               next.expiry.compare(today) > 0)
               return null;
            else
               result = next.expiry;
      }
      
      return result;
   }
}
