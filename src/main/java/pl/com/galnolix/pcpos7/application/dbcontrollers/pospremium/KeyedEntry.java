/*
 * Holds a fixed index and timestamp, set once in the constructor and returned through
 * IndexedProvider, together with a reference to the owning ProductImporter.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.DateSource;
import unnamed.IndexedProvider;

class KeyedEntry implements IndexedProvider {
  
  
  private int index = 0;
  private DateSource timestamp = null;
  final ProductImporter owner;
  
  public KeyedEntry(ProductImporter l,DateSource ts,int idx) {
    owner=l;
    timestamp = ts;
    index = idx;
  }
  @Override
  public int getIndex() {
    return index;
  }
  @Override
  public DateSource getTimestamp() {
    return timestamp;
  }
}
