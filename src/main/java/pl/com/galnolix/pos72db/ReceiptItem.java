package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.List;

import unnamed.Amount;
import unnamed.DbConnection;
import unnamed.NamedQueryHelper;
import unnamed.SqlParameter;
import unnamed.TableRow;

/** An item of a POS receipt (table ReceiptItem). */
public class ReceiptItem extends TableRow {

    private static final String[] COLUMNS = {"PosId", "ReceiptId", "ItemNo", "ProductId", "Quantity", "Price", "Value",
        "IsActive"};

    @Override
    protected String table() {
        return "ReceiptItem";
    }

    @Override
    protected String[] keys() {
        return new String[] {"PosId", "ReceiptId", "ItemNo"};
    }

    @Override
    protected String[] columns() {
        return COLUMNS;
    }

    /** The items of a receipt in their order; only the active ones when activeOnly. */
    public static List<ReceiptItem> loadForReceipt(DbConnection connection, int posId, int receiptId, boolean activeOnly,
            boolean close) {
        ArrayList<SqlParameter> params = NamedQueryHelper.paramsOf("PosId", posId);
        params.add(NamedQueryHelper.param("ReceiptId", receiptId));
        return list(ReceiptItem::new, connection, "SELECT * FROM ReceiptItem WHERE PosId = :PosId AND ReceiptId = :ReceiptId"
                + (activeOnly ? " AND IsActive = 1" : "") + " ORDER BY ItemNo", params, close);
    }

    /** The item's value, as it counts to the receipt's total. */
    public Amount getValue() {
        return amount("Value");
    }
}
