package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.FieldType;
import unnamed.RowMapper;

/**
 * Maps the id and type columns to positions 0 and 1. The result set must contain columns named id
 * and type.
 */
class IdTypeMapper implements RowMapper {

    @Override
    public ColumnMap a(ColumnMap columns) {
        ColumnMap cMap = DataUtils.c();

        ColumnSpec column = new ColumnSpec(0, FieldType.INTEGER);
        cMap.a("id", column);

        column = new ColumnSpec(1, FieldType.INTEGER);
        cMap.a("type", column);

        return cMap;
    }

    @Override
    public Object[] a(ColumnMap columns, Object[] objects) {
        Object[] data = new Object[2];

        ColumnSpec column = columns.a("id");
        data[0] = DataUtils.a(objects[column.a()]);

        column = columns.a("type");
        // type is passed through unconverted, while id goes through DataUtils.a.
        data[1] = objects[column.a()];

        return data;
    }

}
