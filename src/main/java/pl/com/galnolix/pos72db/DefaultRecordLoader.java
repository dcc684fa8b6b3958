package pl.com.galnolix.pos72db;

import unnamed.ColumnMap;
import unnamed.RowMapper;

/** Takes the row as the query gives it. */
public class DefaultRecordLoader implements RowMapper {

    @Override
    public ColumnMap mapColumns(ColumnMap aSchema) {
        return aSchema;
    }
}
