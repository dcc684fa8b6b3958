/*
 * Turns each result row of a query into a two-field record: the owner's CustomerId, converted from
 * its database int to an ObjectId by the IdConverter given at construction, and the
 * CustomerCardType. defineColumns gives the field positions 0 and 1, which is the order of the
 * array mapRow returns.
 */
package pl.com.galnolix.pos72db;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.NamedQueryHelper;
import unnamed.RowMapper;

/** A {CustomerId, CustomerCardType} row of a card's account owner, with the id converted. */
public class CustomerAccountMapper implements RowMapper {

    private final IdConverter idConverter;

    public CustomerAccountMapper(IdConverter idConverter) {
        this.idConverter = idConverter;
    }

    @Override
    public ColumnMap defineColumns(ColumnMap fromDb) {
        return DataUtils.newColumnMap().put("CustomerId", NamedQueryHelper.column(0, FieldType.IDENTIFIER))
                .put("CustomerCardType", NamedQueryHelper.column(1, FieldType.INTEGER));
    }

    @Override
    public Object[] mapRow(ColumnMap fromDb, Object[] row) {
        // Both columns are looked up by name in fromDb, so the query may select them in any order.
        return new Object[] {idConverter.toObjectId(DataUtils.toInt(row[fromDb.get("CustomerId").getIndex()])),
            row[fromDb.get("CustomerCardType").getIndex()]};
    }
}
