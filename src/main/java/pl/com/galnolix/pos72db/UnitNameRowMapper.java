/*
 * Turns a UnitName row into an eight-field record: converted id, name, precision, deleted flag,
 * read-only flag, creation date, last update and external id. mapColumns declares names and output
 * positions, and mapRow fills the same positions from the source row, located through the column
 * map's indexes.
 */
package pl.com.galnolix.pos72db;

import java.sql.Date;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.DbSessionFactory;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.RowMapper;

class UnitNameRowMapper implements RowMapper {
    /**
     * Supplied per instance by the caller, independent of the static converter in UnitNameDbLib.
     */
    private IdConverter idConverter = null;

    UnitNameRowMapper(IdConverter aIdConverter) {
        idConverter = aIdConverter;
    }

    @Override
    public ColumnMap mapColumns(ColumnMap aSchema) {
        ColumnMap unitNameMap = DataUtils.newColumnMap();
        unitNameMap.put("UnitNameId", DbSessionFactory.column(0, FieldType.IDENTIFIER));
        unitNameMap.put("Name", DbSessionFactory.column(1, FieldType.STRING));
        unitNameMap.put("Precission", DbSessionFactory.column(2, FieldType.INTEGER));
        unitNameMap.put("IsDeleted", DbSessionFactory.column(3, FieldType.BOOLEAN));
        // No table column feeds this field; mapRow always sets it to false.
        unitNameMap.put("IsReadOnly", DbSessionFactory.column(4, FieldType.BOOLEAN));
        unitNameMap.put("Creation", DbSessionFactory.column(5, FieldType.DATE));
        unitNameMap.put("LastUpdate", DbSessionFactory.column(6, FieldType.DATE));
        unitNameMap.put("ExternalId", DbSessionFactory.column(7, FieldType.STRING));
        return unitNameMap;
    }

    @Override
    public Object[] mapRow(ColumnMap aMap, Object[] aRow) {
        Object[] unitNameRow = new Object[8];
        // The raw id goes through DataUtils.toInt before conversion into an ObjectId.
        unitNameRow[0] = idConverter.toObjectId(DataUtils.toInt(aRow[aMap.get("UnitNameId").getIndex()]));
        unitNameRow[1] = aRow[aMap.get("Name").getIndex()].toString();
        unitNameRow[2] = (Integer) aRow[aMap.get("Precission").getIndex()];
        // IsActive 1 gives IsDeleted false; any other value, such as 0, gives true.
        unitNameRow[3] = (((Integer) aRow[aMap.get("IsActive").getIndex()]).intValue() == 1 ? new Boolean(false) : new Boolean(true));
        unitNameRow[4] = new Boolean(false);
        unitNameRow[5] = (Date) aRow[aMap.get("CREATION").getIndex()];
        unitNameRow[6] = (Date) aRow[aMap.get("LASTUPDATE").getIndex()];
        unitNameRow[7] = (String) aRow[aMap.get("ExternalId").getIndex()];
        // A null ExternalId becomes an empty string, the same default buildParameters writes when
        // the field is absent.
        if (unitNameRow[7] == null)
            unitNameRow[7] = "";
        return unitNameRow;
    }
}
