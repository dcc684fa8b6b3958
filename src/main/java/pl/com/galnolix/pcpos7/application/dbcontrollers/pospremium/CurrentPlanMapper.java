package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.FieldType;
import unnamed.RowMapper;

/**
 * Keeps the columns of a PricePlan row as they are, with PlanId (and ProductId, when the query
 * has it) turned into identifiers.
 */
class CurrentPlanMapper implements RowMapper {

  private static boolean isId(String column) {
    return column.equalsIgnoreCase("PlanId") || column.equalsIgnoreCase("ProductId");
  }

  @Override
  public ColumnMap defineColumns(ColumnMap columnsFromDb) {
    ColumnMap columns = DataUtils.createColumnMap();
    for (String name : columnsFromDb.names()) {
      ColumnSpec spec = columnsFromDb.get(name);
      columns.put(name, new ColumnSpec(spec.getIndex(), isId(name) ? FieldType.IDENTIFIER : spec.getType()));
    }
    return columns;
  }

  @Override
  public Object[] mapRow(ColumnMap columnsFromDb, Object[] values) {
    for (String name : columnsFromDb.names()) {
      int i = columnsFromDb.get(name).getIndex();
      if (isId(name) && values[i] != null) {
        values[i] = ApplicationContext.getIdConverter().toId(DataUtils.toInt(values[i]));
      }
    }
    return values;
  }
}
