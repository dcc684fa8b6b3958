/*
 * Maps a payment form row to a seven-field record, giving the field layout in defineColumns and
 * filling the values in mapRow at the same positions. The database column names read in mapRow
 * (ExternalId, IsActive) differ from the output names, and the identifier is built through the
 * application's IdConverter.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.FieldType;
import unnamed.RowMapper;

class PaymentFormMapper
  implements RowMapper
{

  @Override
  public ColumnMap defineColumns(ColumnMap columnsFromDb) {

    ColumnMap columns = DataUtils.createColumnMap();
    columns.put("PaymentFormId", new ColumnSpec(0, FieldType.IDENTIFIER));
    columns.put("PaymentFormExtId", new ColumnSpec(1,FieldType.STRING));
    columns.put("IsDeleted", new ColumnSpec(2,FieldType.BOOLEAN));
    columns.put("IsReadOnly", new ColumnSpec(3,FieldType.BOOLEAN) );
    columns.put("Name", new ColumnSpec(4, FieldType.STRING));
    columns.put("IsChangeAllowed", new ColumnSpec(5, FieldType.BOOLEAN));
    columns.put("Type", new ColumnSpec(6, FieldType.INTEGER));
    
    return columns;
  }

  @Override
  public Object[] mapRow(ColumnMap columnsFromDb, Object[] values) {
    Object[] data = new Object[7];
    data[0] = ApplicationContext.getIdConverter().toId( DataUtils.toInt(values[columnsFromDb.get("PaymentFormId").getIndex()]));
    data[1] = values[columnsFromDb.get("ExternalId").getIndex()];
    // Inverts the stored flag: IsActive 1 gives IsDeleted false, and any other integer gives true.
    data[2] = ((Integer)values[columnsFromDb.get("IsActive").getIndex()]) == 1? false: true; 
    data[3] = new Boolean( false ); 
    data[4] = values[columnsFromDb.get("Name").getIndex()].toString();        
    // IsChangeAllowed 0 gives false, and any other integer gives true.
    data[5] = new Boolean(((Integer)values[columnsFromDb.get("IsChangeAllowed").getIndex()]) == 0? false: true).booleanValue();
    // A null Type is reported as -1 rather than left null.
    data[6] = values[columnsFromDb.get("Type").getIndex()] != null
        ? ((Integer)values[columnsFromDb.get("Type").getIndex()])
        : -1;

    return data;
  }

 
}
