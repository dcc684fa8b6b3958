/*
 * Renames the columns of a Config query to Group, Name, Ordinal and Value at indexes 0 to 3, all
 * typed as strings except the integer Ordinal.
 */
package pl.com.galnolix.pos72db;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.DbSessionFactory;
import unnamed.FieldType;
import unnamed.RowMapper;

/** Maps a Config row to its group, name, chunk ordinal and value. */
class ParamRowMapper implements RowMapper {

    @Override
    public ColumnMap mapColumns(ColumnMap aSchema) {
        ColumnMap columns = DataUtils.newColumnMap();
        columns.put("Group", DbSessionFactory.column(0, FieldType.STRING));
        columns.put("Name", DbSessionFactory.column(1, FieldType.STRING));
        columns.put("Ordinal", DbSessionFactory.column(2, FieldType.INTEGER));
        columns.put("Value", DbSessionFactory.column(3, FieldType.STRING));
        return columns;
    }

    @Override
    public Object[] mapRow(ColumnMap aSchema, Object[] aRow) {
        Object[] row = new Object[4];
        // The input must carry columns named ParamGroup, ParamName, Ordinal and ParamValue; their
        // values are copied as they are, without conversion to the declared types.
        row[0] = aRow[aSchema.get("ParamGroup").getIndex()];
        row[1] = aRow[aSchema.get("ParamName").getIndex()];
        row[2] = aRow[aSchema.get("Ordinal").getIndex()];
        row[3] = aRow[aSchema.get("ParamValue").getIndex()];
        return row;
    }
}
