/*
 * Pairs a customer id with the index that findSortIndex returns on a hit.
 */
package unnamed;

class SortEntry
{
   final CustomerBuffer owner;
   
   SortEntry(CustomerBuffer owner, ObjectId id, Integer index)
   {
      this.owner = owner;
      
      this.id = id;
      this.index = index;
   }
   
   ObjectId id;
   Integer index;
}
