/*
 * Maps a row of the structure version query to a two-slot array. mapColumns declares Version as a
 * string at slot 0 and Status as an integer at slot 1. mapRow fills the slots in that same order.
 */
package pl.com.galnolix.pos72db;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.DbSessionFactory;
import unnamed.FieldType;
import unnamed.RowMapper;

public class StructureVersionMapper implements RowMapper
{
  public StructureVersionMapper()
  {
  }

  @Override
  public ColumnMap mapColumns(ColumnMap aQueryMetaData)
  {
    ColumnMap result = DataUtils.newColumnMap();
    result.put("Version", DbSessionFactory.column( 0, FieldType.STRING));
    result.put("Status",  DbSessionFactory.column( 1, FieldType.INTEGER));

    return result;
  }

  @Override
  public Object[] mapRow(ColumnMap aMetaData, Object[] aRow)
  {
    Object[] result = new Object[2];
    // Version is read through toString, so the database column type does not matter as long as the
    // value is not null.
    result[0] = aRow[ aMetaData.get("Version").getIndex()].toString();
    // The cast requires the driver to return the Status column as an Integer.
    result[1] = (Integer)aRow[ aMetaData.get("Status").getIndex()];
    return result;
  }

}
