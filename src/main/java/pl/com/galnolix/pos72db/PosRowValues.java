package pl.com.galnolix.pos72db;

import unnamed.ColumnMap;
import unnamed.DataUtils;
import unnamed.IdConverter;

/** Reading the columns of Pos, PosGroup and PosConfigParam rows for their mappers. */
final class PosRowValues {

    private PosRowValues() {
    }

    /** The column's value; null when the query has no such column. */
    static Object value(ColumnMap columns, Object[] row, String name) {
        return columns.get(name) == null ? null : row[columns.get(name).getIndex()];
    }

    static Object id(IdConverter converter, ColumnMap columns, Object[] row, String name) {
        Object v = value(columns, row, name);
        return v == null ? null : converter.toId(DataUtils.toInt(v));
    }

    /** IsDeleted from IsActive: anything but 1 is deleted. */
    static Boolean deleted(ColumnMap columns, Object[] row, String name) {
        Object v = value(columns, row, name);
        return v == null || DataUtils.toInt(v) != 1;
    }
}
