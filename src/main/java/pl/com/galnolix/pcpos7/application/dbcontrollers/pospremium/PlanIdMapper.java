/*
 * Reduces each row to a single INTEGER column, PlanId, at index 0. The value is read by name from
 * wherever the query places it and converted with DataUtils.toInt.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.FieldType;
import unnamed.RowMapper;

/** The plan's number alone, as an int. */
class PlanIdMapper implements RowMapper {

  @Override
  public ColumnMap defineColumns(ColumnMap columnsFromDb) {
    ColumnMap columns = DataUtils.createColumnMap();
    columns.put("PlanId", new ColumnSpec(0, FieldType.INTEGER));
    return columns;
  }

  @Override
  public Object[] mapRow(ColumnMap columnsFromDb, Object[] values) {
    return new Object[] { DataUtils.toInt(values[columnsFromDb.get("PlanId").getIndex()]) };
  }
}
