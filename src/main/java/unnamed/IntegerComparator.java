/*
 * Orders Integer values in ascending order for sorting, as loadMagId does with printer numbers.
 * compare casts both arguments to Integer and returns -1, 0 or 1.
 */
package unnamed;

import java.util.Comparator;

class IntegerComparator implements Comparator {
   final PcPos7Numbering owner;
   IntegerComparator(PcPos7Numbering owner) {
      this.owner = owner;
   }

   public int compareIntegers(Integer intA, Integer intB) {
      int wynik;

      if (intA < intB) {
         wynik = -1;
      } else if (intB < intA) {
         wynik = 1;
      } else {
         wynik = 0;
      }

      return wynik;
   }

   @Override
   public int compare(Object o1, Object o2) {
      Integer s1 = (Integer)o1;
      Integer s2 = (Integer)o2;
      return this.compareIntegers(s1, s2);
   }
}
