/*
 * Maps a one-column query result to a record that holds only the customer id, turned into an
 * object id by the given converter.
 */
package pl.com.galnolix.pos72db;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.NamedQueryHelper;
import unnamed.RowMapper;

/** A row holding a CustomerId as {CustomerId} with the id converted. */
public class CustomerIdMapper implements RowMapper {

    private final IdConverter idConverter;

    public CustomerIdMapper(IdConverter idConverter) {
        this.idConverter = idConverter;
    }

    @Override
    public ColumnMap defineColumns(ColumnMap fromDb) {
        return DataUtils.newColumnMap().put("CustomerId", NamedQueryHelper.column(0, FieldType.IDENTIFIER));
    }

    @Override
    public Object[] mapRow(ColumnMap fromDb, Object[] row) {
        // The raw column value goes through DataUtils.toInt before the converter turns it into the
        // id.
        return new Object[] {idConverter.toObjectId(DataUtils.toInt(row[fromDb.get("CustomerId").getIndex()]))};
    }
}
