/*
 * Maps a two-column row into an array: an integer id at position 0 and the type value at position
 * 1, both read from the source under the names id and type.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.FieldType;
import unnamed.RowMapper;

class IdTypeMapper implements RowMapper {

    @Override
    public ColumnMap mapColumns(ColumnMap columns) {
        ColumnMap cMap = DataUtils.newColumnMap();

        ColumnSpec column = new ColumnSpec(0, FieldType.INTEGER);
        cMap.put("id", column);

        column = new ColumnSpec(1, FieldType.INTEGER);
        cMap.put("type", column);

        return cMap;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] objects) {
        Object[] data = new Object[2];

        ColumnSpec column = columns.get("id");
        data[0] = DataUtils.toInt(objects[column.getIndex()]);

        column = columns.get("type");
        // type is copied without conversion, even though mapColumns declares it INTEGER.
        data[1] = objects[column.getIndex()];

        return data;
    }

}
