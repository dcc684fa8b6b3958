/*
 * Maps a VAT rate row to four fields (id, external id, decimal value, active flag). The value and
 * flag are read through AmountFactory from their string forms.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.AmountFactory;
import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.FieldType;
import unnamed.RowMapper;

class VatRateMapper
  implements RowMapper
{

  @Override
  public ColumnMap defineColumns(ColumnMap columnsFromDb) {

    ColumnMap columns = DataUtils.createColumnMap();
    columns.put("Vatrateid", new ColumnSpec(0, FieldType.INTEGER));
    columns.put("Externalid", new ColumnSpec(1, FieldType.STRING));
    columns.put("Value", new ColumnSpec(2, FieldType.BIGDECIMAL));
    columns.put("isactive", new ColumnSpec(3, FieldType.BOOLEAN));

    return columns;
  }

  @Override
  public Object[] mapRow(ColumnMap columnsFromDb, Object[] values) {

    Object[] data = new Object[4];
    data[0] = DataUtils.toInt(values[columnsFromDb.get("Vatrateid").getIndex()]);
    // Lookups here use lower-case names such as externalid, while defineColumns declares
    // Externalid, so the ColumnMap lookup must accept either spelling.
    data[1] = values[columnsFromDb.get("externalid").getIndex()];
    // The raw value is turned into text and parsed as an Amount, then converted to BigDecimal, so
    // any numeric type the driver returns is accepted.
    data[2] = AmountFactory.create(values[columnsFromDb.get("value").getIndex()].toString() ).toDecimal();
    // Any non-zero value counts as active; for example "1" gives true and "0" gives false.
    data[3] = (AmountFactory.create(values[columnsFromDb.get("isactive").getIndex()].toString() ).signum() != 0)? true: false;
    
    return data;
  }

}
