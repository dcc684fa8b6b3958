/*
 * Turns a Pos row into a nine-column terminal record read by column name through PosRowValues. It
 * holds ids converted by the IdConverter, number, name, a deleted flag, type, external id and
 * dates. Several output names differ from the source columns: PosId becomes PrinterId, Type
 * becomes PosPremiumType, Externalid becomes ExternalId and IsActive becomes IsDeleted.
 */
package pl.com.galnolix.pos72db;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.DbOperator;
import unnamed.DbSessionFactory;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.RowMapper;

/** A Pos row as a POS terminal record; Type and Externalid may be missing from the query. */
class PosRecordMapper implements RowMapper {

    private final IdConverter converter;

    /** The connection the rows come from is not needed to map them. */
    PosRecordMapper(IdConverter converter, DbOperator operator) {
        this.converter = converter;
    }

    @Override
    public ColumnMap mapColumns(ColumnMap aSchema) {
        ColumnMap columns = DataUtils.newColumnMap();
        // Declared indexes 0 to 8 must match the slots mapRow fills, since PosDao and PosGroupDao
        // both read terminals through this mapper.
        columns.put("PrinterId", DbSessionFactory.column(0, FieldType.IDENTIFIER));
        columns.put("PosGroupId", DbSessionFactory.column(1, FieldType.IDENTIFIER));
        columns.put("Number", DbSessionFactory.column(2, FieldType.INTEGER));
        columns.put("Name", DbSessionFactory.column(3, FieldType.STRING));
        columns.put("IsDeleted", DbSessionFactory.column(4, FieldType.BOOLEAN));
        columns.put("PosPremiumType", DbSessionFactory.column(5, FieldType.INTEGER));
        columns.put("ExternalId", DbSessionFactory.column(6, FieldType.STRING));
        columns.put("Creation", DbSessionFactory.column(7, FieldType.DATE));
        columns.put("LastUpdate", DbSessionFactory.column(8, FieldType.DATE));
        return columns;
    }

    @Override
    public Object[] mapRow(ColumnMap aSchema, Object[] aRow) {
        Object[] row = new Object[9];
        row[0] = PosRowValues.id(converter, aSchema, aRow, "PosId");
        row[1] = PosRowValues.id(converter, aSchema, aRow, "PosGroupId");
        row[2] = PosRowValues.value(aSchema, aRow, "Number");
        row[3] = PosRowValues.value(aSchema, aRow, "Name");
        // IsDeleted comes from IsActive through PosRowValues.deleted, not copied.
        row[4] = PosRowValues.deleted(aSchema, aRow, "IsActive");
        row[5] = PosRowValues.value(aSchema, aRow, "Type");
        row[6] = PosRowValues.value(aSchema, aRow, "Externalid");
        row[7] = PosRowValues.value(aSchema, aRow, "Creation");
        row[8] = PosRowValues.value(aSchema, aRow, "LastUpdate");
        return row;
    }
}
