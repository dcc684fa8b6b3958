/*
 * Passes OperatorProfile rows through unchanged, except that ProfileId becomes an identifier made
 * by the IdConverter. When a transaction is given, each row also gets one extra column,
 * AUTHORITIES, filled by a separate read of that profile's settings in group authorities.
 */
package pl.com.galnolix.pos72db;

import java.util.Arrays;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.DbSessionFactory;
import unnamed.DbTransaction;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.RowMapper;

/**
 * An OperatorProfile row with ProfileId as an identifier. Given a transaction, it adds the
 * profile's authorities (settings of group "authorities") as the list AUTHORITIES.
 */
public class OperatorProfileLoader implements RowMapper {

    private final IdConverter converter;
    private final DbTransaction tran;

    public OperatorProfileLoader(IdConverter converter) {
        this(converter, null);
    }

    public OperatorProfileLoader(IdConverter converter, DbTransaction tran) {
        this.converter = converter;
        this.tran = tran;
    }

    @Override
    public ColumnMap mapColumns(ColumnMap aSchema) {
        ColumnMap columns = DataUtils.newColumnMap();
        for (String name : aSchema.names()) {
            ColumnSpec spec = aSchema.get(name);
            // Every column keeps its index and type; only ProfileId, matched ignoring case, is
            // retyped as an identifier.
            columns.put(name, new ColumnSpec(spec.getIndex(),
                    name.equalsIgnoreCase("ProfileId") ? FieldType.IDENTIFIER : spec.getType()));
        }
        if (tran != null) {
            // Index aSchema.size() is meant to match the slot mapRow appends at aRow.length. For
            // example, five input columns put AUTHORITIES at 5.
            columns.put("AUTHORITIES", DbSessionFactory.column(aSchema.size(), FieldType.LIST));
        }
        return columns;
    }

    @Override
    public Object[] mapRow(ColumnMap aSchema, Object[] aRow) {
        // The copy is one longer than the input row, so the extra slot exists even without a
        // transaction and is then left null.
        Object[] row = Arrays.copyOf(aRow, aRow.length + 1);
        int profileId = DataUtils.toInt(aRow[aSchema.get("ProfileId").getIndex()]);
        row[aSchema.get("ProfileId").getIndex()] = converter.toId(profileId);
        if (tran != null) {
            row[aRow.length] = DbLibraryBase.readProfileSettings(tran, profileId, "authorities");
        }
        return row;
    }
}
