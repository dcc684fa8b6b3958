package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ColumnMap;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataUtils;
import unnamed.DbConnection;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.NamedQueryHelper;
import unnamed.ResultCursor;
import unnamed.RowMapper;

/**
 * The customers sent to another database: the mapper of the Customer rows that hangs on each the
 * rows of the child tables (addTable) with the same key, as a list under the table's name. The
 * record is what writeCustomerFromSync takes: IsDeleted (not active), the cards also as Cards with
 * IsDeleted, Lock (suspended) and Date (valid until), and the customer's CarDriverNames.
 */
public class CustomerSyncSet implements RowMapper {

    private static final String CARDS = "CustomerCard";

    private final DbConnection connection;
    private final List<String> tables = new ArrayList<String>();
    private final Map<String, Map<List<String>, DataList>> rowsByKey = new HashMap<String, Map<List<String>, DataList>>();
    private String[] keyColumns = {"CustomerId"};
    private int width;

    public CustomerSyncSet(DbConnection connection, IdConverter idConverter, boolean all, boolean option) {
        this.connection = connection;
    }

    public void setKeyColumns(String[] keyColumns) {
        this.keyColumns = keyColumns;
    }

    /** Reads the child rows; each goes to the customer with its key values. */
    public void addTable(String name, ResultCursor rows) {
        Map<List<String>, DataList> byKey = new HashMap<List<String>, DataList>();
        while (rows.next()) {
            DataRecord row = rows.getRecord();
            if (name.equalsIgnoreCase(CARDS)) {
                DataMap card = new DataMap(row);
                card.put("IsDeleted", DataUtils.toInt(row.getValue("IsActive")) == 0);
                card.put("Lock", DataUtils.toInt(row.getValue("IsSuspended")) == 1);
                card.put("Date", row.getValue("ValidUntil"));
                row = card;
            }
            List<String> key = new ArrayList<String>();
            for (String column : keyColumns) {
                key.add(String.valueOf(row.getValue(column)));
            }
            byKey.computeIfAbsent(key, k -> new DataList(FieldType.STRUCT)).add(row);
        }
        rows.close();
        tables.add(name);
        rowsByKey.put(name, byKey);
    }

    @Override
    public ColumnMap defineColumns(ColumnMap fromDb) {
        ColumnMap result = DataUtils.newColumnMap();
        for (String column : fromDb.names()) {
            result.put(column, fromDb.get(column));
        }
        width = fromDb.size();
        result.put("IsDeleted", NamedQueryHelper.column(width, FieldType.BOOLEAN));
        result.put("CarDriverNames", NamedQueryHelper.column(width + 1, FieldType.LIST));
        result.put("Cards", NamedQueryHelper.column(width + 2, FieldType.LIST));
        for (int i = 0; i < tables.size(); i++) {
            result.put(tables.get(i), NamedQueryHelper.column(width + 3 + i, FieldType.LIST));
        }
        return result;
    }

    @Override
    public Object[] mapRow(ColumnMap fromDb, Object[] row) {
        Object[] result = new Object[width + 3 + tables.size()];
        System.arraycopy(row, 0, result, 0, width);
        List<String> key = new ArrayList<String>();
        for (String column : keyColumns) {
            key.add(String.valueOf(row[fromDb.get(column).getIndex()]));
        }
        result[width] = DataUtils.toInt(row[fromDb.get("IsActive").getIndex()]) == 0;
        DataList drivers = new DataList(FieldType.STRING);
        for (String name : CarDriverService.readDriverNames(connection,
                DataUtils.toInt(row[fromDb.get("CustomerId").getIndex()]))) {
            drivers.add(name);
        }
        result[width + 1] = drivers;
        for (int i = 0; i < tables.size(); i++) {
            DataList rows = rowsByKey.get(tables.get(i)).get(key);
            result[width + 3 + i] = rows == null ? new DataList(FieldType.STRUCT) : rows;
        }
        DataList cards = rowsByKey.containsKey(CARDS) ? rowsByKey.get(CARDS).get(key) : null;
        result[width + 2] = cards == null ? new DataList(FieldType.STRUCT) : cards;
        return result;
    }
}
