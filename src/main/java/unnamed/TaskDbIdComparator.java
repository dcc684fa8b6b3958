/*
 * Orders SortEntry objects by id like DbIdComparator. A failed comparison is logged with an empty
 * message through the task owner's logger and counts as equal.
 */
package unnamed;

import java.util.Comparator;
import java.util.logging.Level;

class TaskDbIdComparator implements Comparator
{
   final LoadTask task;
   
   TaskDbIdComparator(LoadTask task)
   {
      this.task = task;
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
         task.owner.logger.log(Level.INFO, "", e);
         return 0;
      }
   }

   @Override
   public int compare(Object o1, Object o2)
   {
      return this.compareIds((SortEntry)o1, (SortEntry)o2);
   }
}
