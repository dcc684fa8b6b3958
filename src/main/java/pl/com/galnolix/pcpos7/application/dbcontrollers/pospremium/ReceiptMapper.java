/*
 * Maps a receipt row to a four-field record, combining the POS id and the receipt number into one
 * identifier through the IdConverter. An optional receipt limit decides the value of the
 * IsDocUpdated field.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.RowMapper;

class ReceiptMapper
  implements RowMapper{
  IdConverter service;
  /**
   * -1 turns the limit check off; the no-argument constructor uses this value.
   */
  private int receiptLimit = -1;
  
  ReceiptMapper( int receiptLimit )
  {
    this.service = ApplicationContext.getIdConverter();
    this.receiptLimit = receiptLimit;
  }
  
  ReceiptMapper(){
    this.service = ApplicationContext.getIdConverter();
    this.receiptLimit = -1;
  }
  
 @Override
 public ColumnMap defineColumns(ColumnMap columnsFromDb) {

   ColumnMap columns = DataUtils.createColumnMap();
   columns.put("Receiptid", new ColumnSpec(0, FieldType.IDENTIFIER));
   columns.put("Type", new ColumnSpec(1, FieldType.INTEGER ));
   columns.put("IsDocUpdated", new ColumnSpec(2, FieldType.INTEGER));
   columns.put("OperationDate", new ColumnSpec(3, FieldType.DATE));
   
   return columns;
 }

 @Override
 public Object[] mapRow(ColumnMap columnsFromDb, Object[] values) {
   Object[] data = new Object[4];
   // The identifier needs both posid and ReceiptId, so a query using this mapper must select both
   // columns.
   int posId = DataUtils.toInt( values[columnsFromDb.get("posid").getIndex()]);
   int id = DataUtils.toInt( values[columnsFromDb.get("ReceiptId").getIndex()]);
   data[0] = service.toId(posId, id);
   data[1] = values[columnsFromDb.get("Type").getIndex()];
   data[2] = 0;
   // With a limit of 100, receipt 99 is marked 1 and receipt 100 stays 0; without a limit every
   // row gets 0.
   if( receiptLimit > -1 && id < receiptLimit )
   {
     data[2] = 1;
   }
   data[3] = values[columnsFromDb.get("OperationDate").getIndex()];
   
   return data;
 }
 	
}
