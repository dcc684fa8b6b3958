/*
 * Maps a row of a query that joins Pos with its PosGroup into an eight-value record. mapColumns
 * declares the output names and types at indices 0 to 7, and mapRow fills the same indices by
 * looking up the query's own column names through PosRowValues. Ids pass through the converter
 * given at construction, and the two IsActive flags become IsDeleted booleans.
 */
package pl.com.galnolix.pos72db;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.DbSessionFactory;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.RowMapper;

/** A Pos row joined with its PosGroup. */
class PosWithGroupMapper implements RowMapper {

    /**
     * Turns the integer PosId and PosGroupId values into ids; only mapRow uses it.
     */
    private final IdConverter converter;

    PosWithGroupMapper(IdConverter converter) {
        this.converter = converter;
    }

    @Override
    public ColumnMap mapColumns(ColumnMap aSchema) {
        ColumnMap columns = DataUtils.newColumnMap();
        columns.put("PrinterId", DbSessionFactory.column(0, FieldType.IDENTIFIER));
        columns.put("Name", DbSessionFactory.column(1, FieldType.STRING));
        columns.put("Number", DbSessionFactory.column(2, FieldType.INTEGER));
        columns.put("PosPremiumType", DbSessionFactory.column(3, FieldType.INTEGER));
        columns.put("IsDeleted", DbSessionFactory.column(4, FieldType.BOOLEAN));
        columns.put("PosGroupId", DbSessionFactory.column(5, FieldType.IDENTIFIER));
        columns.put("PosGroupName", DbSessionFactory.column(6, FieldType.STRING));
        columns.put("PosGroupIsDeleted", DbSessionFactory.column(7, FieldType.BOOLEAN));
        return columns;
    }

    @Override
    public Object[] mapRow(ColumnMap aSchema, Object[] aRow) {
        // Each index must match the one mapColumns declares for that field; a column the query
        // lacks leaves null, except the two deleted flags, which then read true.
        Object[] row = new Object[8];
        row[0] = PosRowValues.id(converter, aSchema, aRow, "PosId");
        row[1] = PosRowValues.value(aSchema, aRow, "Name");
        row[2] = PosRowValues.value(aSchema, aRow, "Number");
        // The query column Type fills PosPremiumType.
        row[3] = PosRowValues.value(aSchema, aRow, "Type");
        row[4] = PosRowValues.deleted(aSchema, aRow, "IsActive");
        row[5] = PosRowValues.id(converter, aSchema, aRow, "PosGroupId");
        row[6] = PosRowValues.value(aSchema, aRow, "posGroupName");
        row[7] = PosRowValues.deleted(aSchema, aRow, "posGroupIsActive");
        return row;
    }
}
