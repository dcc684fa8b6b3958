/*
 * Turns Receipt or ReceiptItem rows into records. It keeps every column, but PosId, OperatorId,
 * ShiftId and ProductId become identifiers built through the IdConverter. For documents,
 * mapColumns adds two columns after the query's own, and mapRow fills them. mapRow reads the
 * values at their original positions in aRow and writes into a copy, so the id conversion never
 * affects the DocumentId computation.
 */
package pl.com.galnolix.pos72db;

import java.util.Arrays;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.DbSessionFactory;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.RowMapper;

/**
 * A Receipt row (a document) or a ReceiptItem row (one of its lines), its columns kept, the ids
 * among them (PosId, OperatorId, ShiftId, ProductId) as identifiers. A document also gets
 * DocumentId ({PosId, ReceiptId}) and IsDeleted (not IsActive).
 */
class DocumentMapper implements RowMapper {

    private static final String[] ID_COLUMNS = { "PosId", "OperatorId", "ShiftId", "ProductId" };

    private final IdConverter converter;
    private final boolean document;

    DocumentMapper(IdConverter converter, boolean document) {
        this.converter = converter;
        this.document = document;
    }

    /**
     * The match ignores case, so a column named posid also counts as an id.
     */
    private static boolean isId(String column) {
        return Arrays.stream(ID_COLUMNS).anyMatch(column::equalsIgnoreCase);
    }

    @Override
    public ColumnMap mapColumns(ColumnMap aSchema) {
        ColumnMap columns = DataUtils.newColumnMap();
        for (String name : aSchema.names()) {
            ColumnSpec spec = aSchema.get(name);
            columns.put(name, new ColumnSpec(spec.getIndex(), isId(name) ? FieldType.IDENTIFIER : spec.getType()));
        }
        if (document) {
            // The new columns take the indexes just past the query's columns. With 10 columns,
            // DocumentId is at 10 and IsDeleted at 11. This matches mapRow only while the row
            // length equals the schema size.
            columns.put("DocumentId", DbSessionFactory.column(aSchema.size(), FieldType.IDENTIFIER));
            columns.put("IsDeleted", DbSessionFactory.column(aSchema.size() + 1, FieldType.BOOLEAN));
        }
        return columns;
    }

    @Override
    public Object[] mapRow(ColumnMap aSchema, Object[] aRow) {
        // The copy always grows by two slots. For lines those slots stay null, because mapColumns
        // declares no columns for them.
        Object[] row = Arrays.copyOf(aRow, aRow.length + 2);
        if (document) {
            row[aRow.length] = converter.toId(DataUtils.toInt(PosRowValues.value(aSchema, aRow, "PosId")),
                    DataUtils.toInt(PosRowValues.value(aSchema, aRow, "ReceiptId")));
            row[aRow.length + 1] = PosRowValues.deleted(aSchema, aRow, "IsActive");
        }
        for (String name : aSchema.names()) {
            if (isId(name)) {
                row[aSchema.get(name).getIndex()] = PosRowValues.id(converter, aSchema, aRow, name);
            }
        }
        return row;
    }
}
