/*
 * Maps a PosConfigParam row into a fixed seven-column layout. mapColumns declares each column's
 * position and type, and mapRow fills an array in the same positions. Only PosGroupId passes
 * through the id converter; the other values are copied through PosRowValues.
 */
package pl.com.galnolix.pos72db;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.DbSessionFactory;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.RowMapper;

/** A PosConfigParam row: one chunk of a POS group's parameter. */
public class ConfigParamMapper implements RowMapper {

    /**
     * Used only to turn PosGroupId into an id.
     */
    private final IdConverter converter;

    public ConfigParamMapper(IdConverter converter) {
        this.converter = converter;
    }

    @Override
    public ColumnMap mapColumns(ColumnMap aSchema) {
        ColumnMap columns = DataUtils.newColumnMap();
        // The indexes 0 to 6 must match the slots mapRow fills; changing one means changing both.
        columns.put("PosGroupId", DbSessionFactory.column(0, FieldType.IDENTIFIER));
        columns.put("ParamGroup", DbSessionFactory.column(1, FieldType.STRING));
        columns.put("ParamName", DbSessionFactory.column(2, FieldType.STRING));
        columns.put("ParamValue", DbSessionFactory.column(3, FieldType.STRING));
        columns.put("Ordinal", DbSessionFactory.column(4, FieldType.INTEGER));
        columns.put("Creation", DbSessionFactory.column(5, FieldType.DATE));
        columns.put("LastUpdate", DbSessionFactory.column(6, FieldType.DATE));
        return columns;
    }

    @Override
    public Object[] mapRow(ColumnMap aSchema, Object[] aRow) {
        // Seven slots, one for each column declared in mapColumns.
        Object[] row = new Object[7];
        row[0] = PosRowValues.id(converter, aSchema, aRow, "PosGroupId");
        row[1] = PosRowValues.value(aSchema, aRow, "ParamGroup");
        row[2] = PosRowValues.value(aSchema, aRow, "ParamName");
        row[3] = PosRowValues.value(aSchema, aRow, "ParamValue");
        row[4] = PosRowValues.value(aSchema, aRow, "Ordinal");
        row[5] = PosRowValues.value(aSchema, aRow, "Creation");
        row[6] = PosRowValues.value(aSchema, aRow, "LastUpdate");
        return row;
    }
}
