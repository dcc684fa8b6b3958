/*
 * Saves the stock quantity of one imported product for the importer's store; ProductImportTask
 * runs it after a successful import. It reads the parent's record and force flag, plus the owner's
 * maps, store id and settings, and returns 0.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.math.BigDecimal;

import pl.com.galnolix.pos72db.StockDb;
import unnamed.DataAccessException;
import unnamed.DataExchangeException;
import unnamed.DataMap;
import unnamed.DbException;
import unnamed.ObjectId;

class StockUpdateTask extends AsyncTask {
  final ProductImportTask parent;
  
  StockUpdateTask(ProductImportTask owner,int retries,int interval) {
    super(retries,interval);
    parent = owner;
  }
  
  public Integer updateStock() throws DataExchangeException {
    // Runs when the parent forces it, or when stock import is on, a store is set and the record
    // carries StockQuantity; otherwise nothing is written.
    if (parent.force || (parent.owner.importStock==true && parent.owner.storeId!=null && parent.record.hasField("StockQuantity"))) {
      try {
        DataMap p = new DataMap();
        String ext=parent.record.getString("ProductExtId");
        
        ObjectId productId = null;
        
        // The product is looked up by ProductExtId, first in productMap and then in altProductMap.
        // A product found in neither map gets no stock row.
        if (parent.owner.productMap.containsKey(ext) == true || parent.owner.altProductMap.containsKey(ext) == true) {
          
          if (parent.owner.productMap.containsKey(ext) == true) {
            productId = parent.owner.productMap.get(ext).getProductId();
          }
          else if (parent.owner.altProductMap.containsKey(ext) == true) {
            productId = parent.owner.altProductMap.get(ext).getProductId();
          }
          p.put("ProductId",productId);
          p.put("StoreId",parent.owner.storeId);
          if (parent.record.hasField("StockQuantity")) {
            p.put("Quantity",parent.record.getDecimal("StockQuantity"));
          } else {
            p.put("Quantity",BigDecimal.ZERO);
          }
          p.put("Blocked",BigDecimal.ZERO);
          p.put("Reserved",BigDecimal.ZERO);
          p.put("Price",BigDecimal.ZERO);
          StockDb.saveStock(p,parent.owner.getConnection(),parent.owner.getStockSettings(),parent.owner.getSettings(),false,true);
        }
      } catch(DataAccessException e) {
        // Database errors are wrapped in DataExchangeException, the exception type call declares.
        throw new DataExchangeException("Błąd",e);  
      }
      catch(DbException e) {
        throw new DataExchangeException("Błąd",e);
      }
    }
    return 0;
  }
  
  @Override
  public Object call() throws DataExchangeException {
    return updateStock();
  }

}
