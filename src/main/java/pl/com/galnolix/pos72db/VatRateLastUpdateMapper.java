/*
 * Maps a one-column LastUpdate query to a single-slot array. saveVatRate uses it to compare the
 * stored change time with the incoming record before writing.
 */
package pl.com.galnolix.pos72db;

import java.sql.Date;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.DbSessionFactory;
import unnamed.FieldType;
import unnamed.RowMapper;

class VatRateLastUpdateMapper implements RowMapper
{
  @Override
  public ColumnMap mapColumns(ColumnMap aQueryMetaData)
  {
    ColumnMap result = DataUtils.newColumnMap();
    result.put("LastUpdate", DbSessionFactory.column( 0, FieldType.DATE));
    
    return result;
  }

  @Override
  public Object[] mapRow(ColumnMap aMetaData, Object[] aRow)
  {
    Object[] result = new Object[1];
    // The cast requires the driver to return LastUpdate as a java.sql.Date.
    result[0] = (Date) (aRow[ aMetaData.get("LastUpdate").getIndex()]);
    return result;
  }
}
