/*
 * Maps a row describing a related document to ten fields in the order given by defineColumns.
 * Numeric columns go through DataUtils.toInt, and the date is passed on as read. The two text
 * columns are optional: when the result set lacks them or holds null, they become empty strings.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.FieldType;
import unnamed.RowMapper;

class RelatedDocumentMapper
  implements RowMapper{

 @Override
 public ColumnMap defineColumns(ColumnMap columnsFromDb) {

   ColumnMap columns = DataUtils.createColumnMap();
   columns.put("RelatedSystemNumber", new ColumnSpec(0, FieldType.INTEGER));
   columns.put("RelatedPosNumber", new ColumnSpec(1, FieldType.INTEGER));
   columns.put("RelatedType", new ColumnSpec(2, FieldType.INTEGER));
   columns.put("RelatedDateTime", new ColumnSpec(3, FieldType.DATE));
   columns.put("RelatedPosId", new ColumnSpec(4, FieldType.INTEGER));
   columns.put("RelatedDocType", new ColumnSpec(5, FieldType.INTEGER));
   columns.put("ReleatedDocNumber", new ColumnSpec(6, FieldType.STRING));
   columns.put("ReleatedExternalId", new ColumnSpec(7, FieldType.STRING));
   columns.put("RelatedSystemNumber2", new ColumnSpec(8, FieldType.INTEGER));
   columns.put("RelatedPosId2", new ColumnSpec(9, FieldType.INTEGER));
   
   return columns;
 }

 @Override
 public Object[] mapRow(ColumnMap columnsFromDb, Object[] values) {
   Object[] data = new Object[10];
   data[0] = DataUtils.toInt(values[columnsFromDb.get("RelatedSystemNumber").getIndex()]);
   data[1] = DataUtils.toInt(values[columnsFromDb.get("RelatedPosNumber").getIndex()]);
   data[2] = DataUtils.toInt(values[columnsFromDb.get("RelatedType").getIndex()]);
   // The date value is copied without conversion, so its type is whatever the driver returned.
   data[3] = values[columnsFromDb.get("RelatedDateTime").getIndex()];
   data[4] = DataUtils.toInt(values[columnsFromDb.get("RelatedPosId").getIndex()]);
   data[5] = DataUtils.toInt(values[columnsFromDb.get("RelatedDocType").getIndex()]);
   // The column name spelled Releated must match the query's column name. Both a missing column
   // and a null value fall back to "".
   if( columnsFromDb.get("ReleatedDocNumber") != null
       && values[columnsFromDb.get("ReleatedDocNumber").getIndex()] != null )
   {
     data[6] = values[columnsFromDb.get("ReleatedDocNumber").getIndex()];
   }
   else {
     data[6] = "";
   }
   if( columnsFromDb.get("ReleatedExternalId") != null
       && values[columnsFromDb.get("ReleatedExternalId").getIndex()] != null )
   {
     data[7] = values[columnsFromDb.get("ReleatedExternalId").getIndex()];
   }
   else {
     data[7] = "";
   }
   // Unlike the text fields, these two columns are looked up without a presence check, so the
   // query must always select them.
   data[8] = DataUtils.toInt(values[columnsFromDb.get("RelatedSystemNumber2").getIndex()]); 
   data[9] = DataUtils.toInt(values[columnsFromDb.get("RelatedPosId2").getIndex()]);
   
   return data;
 }

}
