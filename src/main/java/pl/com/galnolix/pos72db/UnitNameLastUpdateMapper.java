/*
 * Maps the single-column result of the LastUpdate probe in UnitNameDbLib.writeUnitName into a
 * one-field record named LastUpdate.
 */
package pl.com.galnolix.pos72db;

import java.sql.Date;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.DbSessionFactory;
import unnamed.FieldType;
import unnamed.RowMapper;

class UnitNameLastUpdateMapper implements RowMapper {

    @Override
    public ColumnMap mapColumns(ColumnMap aSchema) {
        ColumnMap unitNameMap = DataUtils.newColumnMap();
        // Position 0 is the only field, typed DATE so the caller can read it with getDate.
        unitNameMap.put("LastUpdate", DbSessionFactory.column(0, FieldType.DATE));
        return unitNameMap;
    }

    @Override
    public Object[] mapRow(ColumnMap aMap, Object[] aRow) {
        Object[] unitNameRow = new Object[1];
        unitNameRow[0] = (Date) aRow[aMap.get("LastUpdate").getIndex()];
        return unitNameRow;
    }
}
