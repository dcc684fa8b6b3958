/*
 * Narrows a query row to one LastUpdate date, dropping every other column. mapColumns declares
 * that date at index 0, and mapRow fills that slot from the incoming row through
 * PosRowValues.value.
 */
package pl.com.galnolix.pos72db;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.DbSessionFactory;
import unnamed.FieldType;
import unnamed.RowMapper;

/** The one column LastUpdate, read before overwriting a row. */
class LastUpdateMapper implements RowMapper {

    @Override
    public ColumnMap mapColumns(ColumnMap aSchema) {
        ColumnMap columns = DataUtils.newColumnMap();
        columns.put("LastUpdate", DbSessionFactory.column(0, FieldType.DATE));
        return columns;
    }

    @Override
    public Object[] mapRow(ColumnMap aSchema, Object[] aRow) {
        Object[] row = new Object[1];
        row[0] = PosRowValues.value(aSchema, aRow, "LastUpdate");
        return row;
    }
}
