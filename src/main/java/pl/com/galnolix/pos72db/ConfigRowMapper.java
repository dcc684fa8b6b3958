/*
 * Maps a Config row into five fixed positions for copying between databases. mapColumns declares
 * the positions and types, and mapRow copies each value from the source row by its column name
 * with no conversion. Creation is not among the columns mapped.
 */
package pl.com.galnolix.pos72db;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.DbSessionFactory;
import unnamed.FieldType;
import unnamed.RowMapper;

/** Maps a whole Config row, as the copy between databases takes it. */
class ConfigRowMapper implements RowMapper {

    @Override
    public ColumnMap mapColumns(ColumnMap aSchema) {
        ColumnMap columns = DataUtils.newColumnMap();
        // The indexes 0 to 4 must match the slots mapRow fills below.
        columns.put("ParamGroup", DbSessionFactory.column(0, FieldType.STRING));
        columns.put("ParamName", DbSessionFactory.column(1, FieldType.STRING));
        columns.put("Ordinal", DbSessionFactory.column(2, FieldType.INTEGER));
        columns.put("ParamValue", DbSessionFactory.column(3, FieldType.STRING));
        columns.put("LastUpdate", DbSessionFactory.column(4, FieldType.DATE));
        return columns;
    }

    @Override
    public Object[] mapRow(ColumnMap aSchema, Object[] aRow) {
        // Five slots, in the order declared by mapColumns.
        Object[] row = new Object[5];
        // The source index is looked up by name, so source column order does not matter.
        row[0] = aRow[aSchema.get("ParamGroup").getIndex()];
        row[1] = aRow[aSchema.get("ParamName").getIndex()];
        row[2] = aRow[aSchema.get("Ordinal").getIndex()];
        row[3] = aRow[aSchema.get("ParamValue").getIndex()];
        row[4] = aRow[aSchema.get("LastUpdate").getIndex()];
        return row;
    }
}
