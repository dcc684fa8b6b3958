package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.FieldType;
import unnamed.RowMapper;

/**
 * Maps taxPayerId and taxPayerExternalId to positions 0 and 1, matching the ColumnSpec indexes.
 */
class TaxPayerMapper implements RowMapper {

    @Override
    public ColumnMap a(ColumnMap columns) {
        ColumnMap cMap = DataUtils.c();

        ColumnSpec column = new ColumnSpec(0, FieldType.INTEGER);
        cMap.a("taxPayerId", column);

        column = new ColumnSpec(1, FieldType.STRING);
        cMap.a("taxPayerExternalId", column);

        return cMap;
    }

    @Override
    public Object[] a(ColumnMap columns, Object[] objects) {
        Object[] data = new Object[2];

        ColumnSpec column = columns.a("taxPayerId");
        data[0] = DataUtils.a(objects[column.a()]);

        column = columns.a("taxPayerExternalId");
        // The cast throws ClassCastException if the column holds a non-string value. Null passes
        // through.
        data[1] = (String)objects[column.a()];

        return data;
    }

}
