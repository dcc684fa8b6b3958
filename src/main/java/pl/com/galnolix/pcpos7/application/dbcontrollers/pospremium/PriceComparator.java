/*
 * Sorts PriceItem objects for a ProductImporter by their double price. The untyped compare casts
 * both arguments, so an object of any other type throws ClassCastException.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.Comparator;

import unnamed.PriceItem;

// Porządkuje obiekty PriceItem rosnąco

class PriceComparator implements Comparator {
  final ProductImporter outer;
  
  PriceComparator(ProductImporter ul) {
    outer=ul;
  }
  
  public int compareItems(PriceItem item1, PriceItem item2) {
    
    // Ascending by price; equal prices compare as 0.
    return Double.compare(item1.getPrice(), item2.getPrice());
  }

  public int compare(Object arg0, Object arg1) {
    return compareItems((PriceItem) arg0, (PriceItem) arg1);
  }
}
