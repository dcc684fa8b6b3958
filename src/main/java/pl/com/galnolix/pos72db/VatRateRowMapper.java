/*
 * Turns a VatRate row into an eight-slot array whose order matches the keys that mapColumns
 * declares. The id goes through the IdConverter given to the constructor. The tax-free and deleted
 * flags are derived from other columns, not read directly.
 */
package pl.com.galnolix.pos72db;

import java.math.BigDecimal;
import java.sql.Date;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.DbSessionFactory;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.RowMapper;

class VatRateRowMapper implements RowMapper
{
  private IdConverter context = null;

  VatRateRowMapper(IdConverter aContext)
  {
    context = aContext;
  }

  @Override
  public ColumnMap mapColumns(ColumnMap aQueryMetaData)
  {
    ColumnMap result = DataUtils.newColumnMap();
    result.put("VatRateId", DbSessionFactory.column( 0, FieldType.IDENTIFIER)); 
    result.put("Value",     DbSessionFactory.column( 1, FieldType.BIGDECIMAL));
    result.put("IsTaxFree", DbSessionFactory.column( 2, FieldType.BOOLEAN));
    result.put("IsDeleted", DbSessionFactory.column( 3, FieldType.BOOLEAN));
    result.put("IsReadOnly",DbSessionFactory.column( 4, FieldType.BOOLEAN));
    result.put("Creation",  DbSessionFactory.column( 5, FieldType.DATE));
    result.put("LastUpdate",DbSessionFactory.column( 6, FieldType.DATE));
    result.put("ExternalId",DbSessionFactory.column( 7, FieldType.STRING));
    
    return result;
  }
  
  @Override
  public Object[] mapRow(ColumnMap aMetaData, Object[] aRow)
  {
    Object[] result = new Object[8];
    result[0] = context.toId( DataUtils.toInt( aRow[ aMetaData.get("VatRateId").getIndex()] ) );
    // Value is parsed from its text form, so the BigDecimal keeps the scale that the database
    // returned.
    result[1] = new BigDecimal(aRow[aMetaData.get("Value").getIndex()].toString());
    // a stored value of -1 marks a tax-free rate
    result[2] = AmountFactory.fromString(aRow[aMetaData.get("Value").getIndex()].toString()).intValue()==-1 ? new Boolean(true) : new Boolean(false);
    Amount bQuiet = AmountFactory.ZERO;
    // IsDeleted is the inverse of IsActive. A stored 1 gives false, and any other number, for
    // example 0, gives true.
    result[3] = ((Integer)aRow[aMetaData.get("IsActive").getIndex()]).intValue() == 1 ?  new Boolean(false) : new Boolean(true);
    // No column backs IsReadOnly, so it is false for every row.
    result[4] = new Boolean(false);
    result[5] = (Date)(aRow[aMetaData.get("CREATION").getIndex()]);
    result[6] = (Date)(aRow[aMetaData.get("LASTUPDATE").getIndex()]);
    result[7] = (String)(aRow[aMetaData.get("ExternalId").getIndex()]);
    // A null ExternalId becomes an empty string, so callers can trim the field or compare its
    // length without a null check.
    if (result[7] == null) result[7] = "";
    return result;
  }
}
