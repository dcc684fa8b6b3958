package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.FieldType;
import unnamed.RowMapper;

/**
 * Maps the chunk rows of configuration values (ParamValue, in Ordinal order) to the field
 * "Value", with ParamGroup, ParamName and Ordinal when the query has them. A value longer than 255
 * characters is stored as several chunks: every row of one parameter shares one Value, to which
 * each chunk is appended, so the first row read holds the whole value once the query is read. A
 * chunk that comes again under the same Ordinal (the same group's value read for another POS of
 * the name) is not appended twice.
 */
class ConfigValueRowMapper implements RowMapper {

  private String key;
  private StringBuilder value;
  private Object ordinal;

  private static Object column(ColumnMap columnsFromDb, Object[] values, String name) {
    return columnsFromDb.get(name) == null ? null : values[columnsFromDb.get(name).getIndex()];
  }

  @Override
  public ColumnMap defineColumns(ColumnMap columnsFromDb) {
    ColumnMap columns = DataUtils.createColumnMap();
    columns.put("Value", new ColumnSpec(0, FieldType.STRING));
    columns.put("ParamGroup", new ColumnSpec(1, FieldType.STRING));
    columns.put("ParamName", new ColumnSpec(2, FieldType.STRING));
    columns.put("Ordinal", new ColumnSpec(3, FieldType.INTEGER));
    return columns;
  }

  @Override
  public Object[] mapRow(ColumnMap columnsFromDb, Object[] values) {
    Object group = column(columnsFromDb, values, "ParamGroup");
    Object name = column(columnsFromDb, values, "ParamName");
    String rowKey = group + "/" + name;
    if (value == null || !rowKey.equals(key)) {
      key = rowKey;
      value = new StringBuilder();
      ordinal = null;
    }
    Object chunk = column(columnsFromDb, values, "ParamValue");
    Object rowOrdinal = column(columnsFromDb, values, "Ordinal");
    if (chunk != null && (rowOrdinal == null || !rowOrdinal.equals(ordinal))) {
      value.append(chunk);
    }
    ordinal = rowOrdinal;
    return new Object[] { value, group, name, rowOrdinal };
  }
}
