/*
 * Orders SortEntry objects by their ids for the binary search in findSortIndex. If an id
 * comparison fails, the error is logged at INFO through the owner's logger and o1 is placed before
 * o2.
 */
package unnamed;

import java.util.Comparator;
import java.util.logging.Level;

class DbIdComparator implements Comparator
{
   final CustomerBuffer owner;
   
   DbIdComparator(CustomerBuffer owner)
   {
      this.owner = owner;
   }
   
   public int compareIds(
     SortEntry o1, SortEntry o2)
   {
      try
      {
         return o1.id.compare(o2.id);
      }
      catch (DataAccessException e)
      {
         owner.logger.log(Level.INFO, 
            "Nieoczekiwana niezgodno\u015b\u0107 typu DbId, " +
            "podczas \u0142adowania kontrahent\u00f3w", e);
         
         return -1;
      }
   }
   
   @Override
   public int compare(Object o1, Object o2)
   {
      return compareIds((SortEntry)o1, (SortEntry)o2);
   }
}
