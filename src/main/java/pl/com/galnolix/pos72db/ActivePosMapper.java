/*
 * Maps rows read from the Pos table into a fixed seven-column shape. mapColumns declares the
 * output columns with their positions and types, and mapRow fills an array in the same order,
 * converting the ids with the given IdConverter.
 */
package pl.com.galnolix.pos72db;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.DbSessionFactory;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.RowMapper;

/** An active Pos row of one type (a scale) with its id under Id. */
class ActivePosMapper implements RowMapper {

    private final IdConverter converter;

    ActivePosMapper(IdConverter converter) {
        this.converter = converter;
    }

    @Override
    public ColumnMap mapColumns(ColumnMap aSchema) {
        // Built the same for any incoming schema. Each index here must match the slot mapRow
        // fills; for example, Name is column 3 and row[3].
        ColumnMap columns = DataUtils.newColumnMap();
        columns.put("Id", DbSessionFactory.column(0, FieldType.IDENTIFIER));
        columns.put("PosGroupId", DbSessionFactory.column(1, FieldType.IDENTIFIER));
        columns.put("Number", DbSessionFactory.column(2, FieldType.INTEGER));
        columns.put("Name", DbSessionFactory.column(3, FieldType.STRING));
        columns.put("IsDeleted", DbSessionFactory.column(4, FieldType.BOOLEAN));
        columns.put("Creation", DbSessionFactory.column(5, FieldType.DATE));
        columns.put("LastUpdate", DbSessionFactory.column(6, FieldType.DATE));
        return columns;
    }

    @Override
    public Object[] mapRow(ColumnMap aSchema, Object[] aRow) {
        Object[] row = new Object[7];
        // The output Id comes from the source column PosId.
        row[0] = PosRowValues.id(converter, aSchema, aRow, "PosId");
        row[1] = PosRowValues.id(converter, aSchema, aRow, "PosGroupId");
        row[2] = PosRowValues.value(aSchema, aRow, "Number");
        row[3] = PosRowValues.value(aSchema, aRow, "Name");
        // The IsDeleted slot is derived from the source column IsActive, not copied from an
        // IsDeleted column.
        row[4] = PosRowValues.deleted(aSchema, aRow, "IsActive");
        row[5] = PosRowValues.value(aSchema, aRow, "Creation");
        row[6] = PosRowValues.value(aSchema, aRow, "LastUpdate");
        return row;
    }
}
