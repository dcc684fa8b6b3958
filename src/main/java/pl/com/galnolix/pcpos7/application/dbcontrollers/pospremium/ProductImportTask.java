/*
 * Runs the import of one product record as an AsyncTask: call delegates to runImport. runImport
 * passes the record, the three ids and the owner's connection, settings, product maps and options
 * to ProductStore.importProduct. After a successful import it runs a StockUpdateTask for the same
 * record and ignores a DataExchangeException from it, so the import result is returned either way.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.DataExchangeException;
import unnamed.DataRecord;
import unnamed.ObjectId;
import unnamed.TaskResult;

class ProductImportTask extends AsyncTask {
  final ProductImporter owner;
   
  DataRecord record;
  private ObjectId startId = null;
  private ObjectId endId = null;
  private ObjectId extraId = null;
  boolean force = false;
  
  ProductImportTask(ProductImporter pimport, DataRecord data, ObjectId startId,ObjectId endId,ObjectId extraId,boolean isForce) {
    owner=pimport;
    record=data;
    this.startId = startId;
    this.endId = endId;
    this.extraId = extraId;
    this.force = isForce;
    
  }
  
  public TaskResult runImport() throws DataExchangeException {
    TaskResult r=ProductStore.importProduct(
        record,
        owner.getConnection(),
        owner.getSettings(),
        owner.productMap, owner.altProductMap,
        startId,endId,extraId,
        PosContext.getCurrent(),
        true,owner.getOptions(),owner.extraMap);
    if (r.isSuccess()==true) {
      StockUpdateTask st=new StockUpdateTask(this, 3,50);
      try {
        st.execute();
      } catch(DataExchangeException e) {
      }
    }
    return r; 
  }
  
  @Override
  public Object call() throws DataExchangeException {
    return runImport();
  }
}
