/*
 * Turns a query row into a one-column record holding ExternalId as a string. defineColumns gives
 * that output layout, and mapRow picks the value by the index the incoming ColumnMap holds for
 * ExternalId.
 */
package pl.com.galnolix.pos72db;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.FieldType;
import unnamed.NamedQueryHelper;
import unnamed.RowMapper;

/** A row holding a customer's ExternalId as {ExternalId}. */
public class ExternalIdMapper implements RowMapper {

    @Override
    public ColumnMap defineColumns(ColumnMap fromDb) {
        return DataUtils.newColumnMap().put("ExternalId", NamedQueryHelper.column(0, FieldType.STRING));
    }

    @Override
    public Object[] mapRow(ColumnMap fromDb, Object[] row) {
        return new Object[] {row[fromDb.get("ExternalId").getIndex()]};
    }
}
