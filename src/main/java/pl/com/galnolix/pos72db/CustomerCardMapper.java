/*
 * Turns each card row of a query into a fixed eight-column card record declared by defineColumns,
 * with mapRow filling the same positions from the query's own column names.
 */
package pl.com.galnolix.pos72db;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.FieldType;
import unnamed.NamedQueryHelper;
import unnamed.ObjectId;
import unnamed.RowMapper;

/**
 * A CustomerCard row as the till and the customer screens see a card: CustomerCardId (an id),
 * CardCode, CardType, ValidFrom, Date (valid until), IsDeleted (not active), Lock (suspended) and
 * CustomerId.
 */
public class CustomerCardMapper implements RowMapper {

    @Override
    public ColumnMap defineColumns(ColumnMap fromDb) {
        ColumnMap result = DataUtils.newColumnMap();
        // Indexes 0 to 7 here must match the order of the array that mapRow returns; a new column
        // has to be added in both places.
        result.put("CustomerCardId", NamedQueryHelper.column(0, FieldType.IDENTIFIER));
        result.put("CardCode", NamedQueryHelper.column(1, FieldType.STRING));
        result.put("CardType", NamedQueryHelper.column(2, FieldType.INTEGER));
        result.put("ValidFrom", NamedQueryHelper.column(3, FieldType.DATE));
        result.put("Date", NamedQueryHelper.column(4, FieldType.DATE));
        result.put("IsDeleted", NamedQueryHelper.column(5, FieldType.BOOLEAN));
        result.put("Lock", NamedQueryHelper.column(6, FieldType.BOOLEAN));
        result.put("CustomerId", NamedQueryHelper.column(7, FieldType.INTEGER));
        return result;
    }

    @Override
    public Object[] mapRow(ColumnMap fromDb, Object[] row) {
        // Reads ValidUntil, IsActive and IsSuspended under their table names and stores them as
        // Date, IsDeleted and Lock; IsActive 0 gives IsDeleted true, and only IsSuspended exactly
        // 1 gives Lock true, so a 2 reads as unlocked.
        return new Object[] {
            new ObjectId(DataUtils.toInt(row[fromDb.get("CustomerCardId").getIndex()])),
            row[fromDb.get("CardCode").getIndex()],
            row[fromDb.get("CardType").getIndex()],
            row[fromDb.get("ValidFrom").getIndex()],
            row[fromDb.get("ValidUntil").getIndex()],
            DataUtils.toInt(row[fromDb.get("IsActive").getIndex()]) == 0,
            DataUtils.toInt(row[fromDb.get("IsSuspended").getIndex()]) == 1,
            row[fromDb.get("CustomerId").getIndex()]
        };
    }
}
