/*
 * Maps a single-column count result to a one-field record whose TotalBillCount value comes from
 * DataUtils.toCount.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.FieldType;
import unnamed.RowMapper;

class TotalBillCountMapper
  implements RowMapper
{

  @Override
  public ColumnMap defineColumns(ColumnMap columnsFromDb) {
    
    ColumnMap columns = DataUtils.createColumnMap();
    columns.put("TotalBillCount", new ColumnSpec(0, FieldType.INTEGER));
    
    return columns;
  }

  @Override
  public Object[] mapRow(ColumnMap columnsFromDb, Object[] values) {
    Object[] data = new Object[1];
    // The only column is converted with toCount instead of toInt.
    data[0] = DataUtils.toCount( values[columnsFromDb.get("TotalBillCount").getIndex()] );
    return data;
  }

}
