/*
 * Maps a row to a pair: taxPayerId converted to int at position 0 and taxPayerExternalId cast to
 * String at position 1, with both source columns found under those same names.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.FieldType;
import unnamed.RowMapper;

class TaxPayerMapper implements RowMapper {

    @Override
    public ColumnMap mapColumns(ColumnMap columns) {
        ColumnMap cMap = DataUtils.newColumnMap();

        ColumnSpec column = new ColumnSpec(0, FieldType.INTEGER);
        cMap.put("taxPayerId", column);

        column = new ColumnSpec(1, FieldType.STRING);
        cMap.put("taxPayerExternalId", column);

        return cMap;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] objects) {
        Object[] data = new Object[2];

        ColumnSpec column = columns.get("taxPayerId");
        data[0] = DataUtils.toInt(objects[column.getIndex()]);

        column = columns.get("taxPayerExternalId");
        // The cast accepts a String or null; any other column type throws ClassCastException.
        data[1] = (String)objects[column.getIndex()];

        return data;
    }

}
