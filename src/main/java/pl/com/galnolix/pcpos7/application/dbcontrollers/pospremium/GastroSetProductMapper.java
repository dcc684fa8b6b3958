/*
 * Turns each GastroElement row into a wider row that carries one more column, a list that sits
 * after the query's own columns. mapRow converts the set product id and fills that list from a
 * second query run for every row. The second query is keyed by the raw database id and Ordinal.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.ColumnMap;
import unnamed.DataList;
import unnamed.DataUtils;
import unnamed.DbConnection;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.NamedQueryHelper;
import unnamed.ResultCursor;
import unnamed.RowMapper;
import unnamed.SqlParameter;

/**
 * A GastroElement row as the synchronisation sends it: its columns, GastroSetProductId in the
 * external form of the id, and the rows of its list (GastroElementList, read on the same
 * connection).
 */
class GastroSetProductMapper implements RowMapper {

    private final GastroElementSync sync;
    private final IdConverter converter;
    private final DbConnection connection;

    GastroSetProductMapper(GastroElementSync sync, IdConverter converter, DbConnection connection) {
        this.sync = sync;
        this.converter = converter;
        this.connection = connection;
    }

    /**
     * One past the highest column index, which is where the list column goes. For example, if the
     * highest index is 4, the width is 5.
     */
    private static int width(ColumnMap columns) {
        int width = 0;
        for (String name : columns.names()) {
            width = Math.max(width, columns.get(name).getIndex() + 1);
        }
        return width;
    }

    @Override
    public ColumnMap defineColumns(ColumnMap fromDb) {
        ColumnMap columns = DataUtils.newColumnMap();
        for (String name : fromDb.names()) {
            columns.put(name, fromDb.get(name));
        }
        // The list's index equals width(fromDb), which is also the last slot of the array that
        // mapRow builds with width + 1 entries.
        columns.put("GastroElementList", new ColumnSpec(width(fromDb), FieldType.LIST));
        return columns;
    }

    @Override
    public Object[] mapRow(ColumnMap fromDb, Object[] values) {
        Object[] row = Arrays.copyOf(values, width(fromDb) + 1);
        int setProductIndex = fromDb.get("GastroSetProductId").getIndex();
        // The raw int is read before the slot is overwritten, because the element-list query needs
        // the database id, not the external one.
        int setProductId = DataUtils.toInt(values[setProductIndex]);
        row[setProductIndex] = converter.toExternalId(setProductId);
        ArrayList<SqlParameter> params = NamedQueryHelper.newParams();
        params.add(NamedQueryHelper.param("dGastroSetProductId", setProductId));
        params.add(NamedQueryHelper.param("dOrdinal", values[fromDb.get("Ordinal").getIndex()]));
        // One query runs per mapped row. The cursor is closed in finally, even if reading a record
        // throws.
        ResultCursor rows = NamedQueryHelper.query(connection, sync.getSelectElementListSql(), params, null, false);
        DataList list = new DataList(FieldType.STRUCT);
        try {
            while (rows.next()) {
                list.add(rows.getRecord());
            }
        } finally {
            rows.close();
        }
        row[row.length - 1] = list;
        return row;
    }
}
