/*
 * Turns a PosGroup row into a five-column group record read by column name through PosRowValues.
 * The record holds the id converted by the IdConverter, the name, a deleted flag and the two
 * dates.
 */
package pl.com.galnolix.pos72db;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.DbSessionFactory;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.RowMapper;

/** A PosGroup row. */
public class PosGroupMapper implements RowMapper {

    private final IdConverter converter;

    public PosGroupMapper(IdConverter converter) {
        this.converter = converter;
    }

    @Override
    public ColumnMap mapColumns(ColumnMap aSchema) {
        ColumnMap columns = DataUtils.newColumnMap();
        // Output indexes 0 to 4 must match the slots mapRow fills; changing one order means
        // changing the other.
        columns.put("PosGroupId", DbSessionFactory.column(0, FieldType.IDENTIFIER));
        columns.put("Name", DbSessionFactory.column(1, FieldType.STRING));
        columns.put("IsDeleted", DbSessionFactory.column(2, FieldType.BOOLEAN));
        columns.put("Creation", DbSessionFactory.column(3, FieldType.DATE));
        columns.put("LastUpdate", DbSessionFactory.column(4, FieldType.DATE));
        return columns;
    }

    @Override
    public Object[] mapRow(ColumnMap aSchema, Object[] aRow) {
        Object[] row = new Object[5];
        row[0] = PosRowValues.id(converter, aSchema, aRow, "PosGroupId");
        row[1] = PosRowValues.value(aSchema, aRow, "Name");
        // IsDeleted is derived from IsActive by PosRowValues.deleted rather than copied.
        row[2] = PosRowValues.deleted(aSchema, aRow, "IsActive");
        row[3] = PosRowValues.value(aSchema, aRow, "Creation");
        row[4] = PosRowValues.value(aSchema, aRow, "LastUpdate");
        return row;
    }
}
