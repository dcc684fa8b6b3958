/*
 * Presents a query's result as one DATE column named Date: mapColumns declares it at index 0, and
 * mapRow copies that value into a one-slot row.
 */
package pl.com.galnolix.pos72db;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.DbSessionFactory;
import unnamed.FieldType;
import unnamed.RowMapper;

/** Maps the one column Date. */
class DateRowMapper implements RowMapper {

    @Override
    public ColumnMap mapColumns(ColumnMap aSchema) {
        ColumnMap columns = DataUtils.newColumnMap();
        columns.put("Date", DbSessionFactory.column(0, FieldType.DATE));
        return columns;
    }

    @Override
    public Object[] mapRow(ColumnMap aSchema, Object[] aRow) {
        Object[] row = new Object[1];
        // The source index comes from the query's schema, so Date may sit anywhere in the query.
        row[0] = aRow[aSchema.get("Date").getIndex()];
        return row;
    }
}
