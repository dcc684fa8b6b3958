/*
 * Maps a VAT row to its value as an integer plus its external id, converting the BigDecimal value
 * through AmountFactory.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.math.BigDecimal;

import unnamed.AmountFactory;
import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.FieldType;
import unnamed.RowMapper;

class VatValueMapper
  implements RowMapper
{

  @Override
  public ColumnMap defineColumns(ColumnMap columnsFromDb) {

    ColumnMap columns = DataUtils.createColumnMap();
    columns.put("VatValueInInt", new ColumnSpec(0, FieldType.INTEGER));
    columns.put("externalid", new ColumnSpec(1, FieldType.STRING));
    
    return columns;
  }

  @Override
  public Object[] mapRow(ColumnMap columnsFromDb, Object[] values) {

    Object[] data = new Object[2];
    // The column must hold a BigDecimal; toIntValue converts it to the int stored in
    // VatValueInInt.
    int value = AmountFactory.create((BigDecimal)values[columnsFromDb.get("value").getIndex()]).toIntValue();
    // Only -1 is changed, becoming -100; every other value passes through unchanged.
    if( value == -1 ){
      value *= 100;
    }
    data[0] = value;
    data[1] = values[columnsFromDb.get("externalid").getIndex()];
    return data;
  }
}
