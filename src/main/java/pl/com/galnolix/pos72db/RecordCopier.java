package pl.com.galnolix.pos72db;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import unnamed.CommitException;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.DbQueryException;
import unnamed.DbSessionFactory;
import unnamed.DocumentTransfer;

/**
 * Copies a record read from one database into the same table of another: the table whose key,
 * <Table>Id, is the record's first field (an Operator row: OperatorId). Only the fields that are
 * columns of the table are written, with the record's id; ModifiedBy, where the table has it,
 * becomes the copier's name.
 */
public final class RecordCopier {

    private RecordCopier() {
    }

    /**
     * REGENERATEDATABASE leaves a target row changed later than the record as it is; otherwise the
     * row is updated or added. With strict a record without its key is an error.
     */
    public static void copyRecord(DbConnection target, DataRecord record, String whomp, WriteMode mode,
            boolean strict, boolean close) throws DbQueryException, CommitException {
        try {
            String key = record.fields().next().getName();
            if (!key.toLowerCase().endsWith("id")) {
                throw new DbQueryException("Rekord bez klucza <Tabela>Id: " + key);
            }
            String table = key.substring(0, key.length() - 2);
            DataMap row = new DataMap();
            try (PreparedStatement st = target.getJdbcConnection().prepareStatement("SELECT * FROM " + table
                    + " WHERE 1=0")) {
                ResultSetMetaData md = st.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String column = md.getColumnName(i);
                    if (column.equalsIgnoreCase("ModifiedBy")) {
                        row.put(column, whomp);
                    } else if (record.hasField(column)) {
                        row.put(column, record.getValue(column));
                    }
                }
            }
            if (mode == WriteMode.REGENERATEDATABASE && row.hasValue(key) && row.hasField("LastUpdate")) {
                DataRecord stored = DbSessionFactory.findFirst(target, "SELECT LastUpdate FROM " + table + " WHERE "
                        + key + "=?", DbSessionFactory.params(row.getValue(key)), null, false);
                if (stored != null && stored.getDate("LastUpdate") != null && record.getDate("LastUpdate") != null
                        && stored.getDate("LastUpdate").after(record.getDate("LastUpdate"))) {
                    return;
                }
            }
            DocumentTransfer.writeRow(target, table, new String[] {key}, row, true, strict);
        } catch (SQLException e) {
            throw new DbQueryException("Błąd kopiowania rekordu: " + e.getMessage(), e);
        } finally {
            if (close) {
                target.close();
            }
        }
    }
}
