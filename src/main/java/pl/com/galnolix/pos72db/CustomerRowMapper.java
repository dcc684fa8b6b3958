package pl.com.galnolix.pos72db;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import unnamed.SqlParameter;

/**
 * A customer as the POS sees it, one record per customer out of the rows of a customer query
 * (Customer.*, with a row per card when the query joins the cards). The columns keep their names
 * but Town (City), PostalCode (ZIPCode), Nip (NIP), Phone (PhoneNumber), LevelNumber
 * (DiscountLevel), IsRetail (isRetailCustomer) and IsPerson (CustomerIsPerson); CustomerId and
 * CountryId are ids, IsDeleted tells an inactive customer. Added lists: Cards (when the query has
 * the card columns: CustomerCardId, CardCode, CardType, ValidFrom, Date, IsDeleted, Lock, and with
 * the account columns AccountId, Invalidated, ExternalId, Owner, Desc1, Desc2 and the Account*
 * values), LicensePlates {NumberFormat, NumberOrg, PlateType, CustomerCardId} and CarDriverNames,
 * the last two read through the connection. The rows of a customer need not be adjacent.
 */
public class CustomerRowMapper implements RowMapper {

    private static final Set<String> CARD_COLUMNS = new HashSet<String>(Arrays.asList("cardisactive",
        "customercardid", "cardcode", "cardtype", "validfrom", "validuntil", "issuspended", "customercardaccountid",
        "invalidated", "customercardexternalid", "owner", "desc1", "desc2", "accountid", "accounttype",
        "accountisactive", "accountname", "accountinitialbalance", "accountbalance", "accountlastupdate",
        "accountlastupdatebalance", "accountexternalid"));
    private static final String[][] RENAMED = {{"Town", "City"}, {"PostalCode", "ZIPCode"}, {"Nip", "NIP"},
        {"Phone", "PhoneNumber"}, {"LevelNumber", "DiscountLevel"}, {"IsRetail", "isRetailCustomer"},
        {"IsPerson", "CustomerIsPerson"}};
    private static final String[][] CARD_FIELDS = {{"CardCode", "CardCode"}, {"CardType", "CardType"},
        {"ValidFrom", "ValidFrom"}, {"Date", "ValidUntil"}};
    private static final String[][] ACCOUNT_FIELDS = {{"Invalidated", "Invalidated"},
        {"ExternalId", "CustomerCardExternalId"}, {"Owner", "Owner"}, {"Desc1", "Desc1"}, {"Desc2", "Desc2"},
        {"AccountType", "AccountType"}, {"AccountIsActive", "AccountIsActive"}, {"AccountName", "AccountName"},
        {"AccountInitialBalance", "AccountInitialBalance"}, {"AccountBalance", "AccountBalance"},
        {"AccountLastUpdate", "AccountLastUpdate"}, {"AccountLastUpdateBalance", "AccountLastUpdateBalance"},
        {"AccountExternalId", "AccountExternalId"}};

    private final IdConverter idConverter;
    private final boolean cardColumns;
    private final boolean accountColumns;
    private final DbConnection connection;
    /** Column of the query behind each customer field, in the order of the record. */
    private final List<String> sourceColumns = new ArrayList<String>();
    private final Map<Object, DataList> cardsByCustomer = new HashMap<Object, DataList>();

    /**
     * cardColumns: the query joins the cards; accountColumns: and their accounts. The other
     * flags (set for reads by id and for the exchange engine) change nothing in the record.
     */
    public CustomerRowMapper(IdConverter idConverter, boolean cardColumns, boolean accountColumns, boolean byId,
            boolean single, boolean exchangeEngine, DbConnection connection) {
        this.idConverter = idConverter;
        this.cardColumns = cardColumns;
        this.accountColumns = accountColumns;
        this.connection = connection;
    }

    @Override
    public ColumnMap defineColumns(ColumnMap fromDb) {
        ColumnMap result = DataUtils.newColumnMap();
        for (String column : fromDb.names()) {
            if (cardColumns && CARD_COLUMNS.contains(column.toLowerCase())) {
                continue;
            }
            String name = column;
            for (String[] renamed : RENAMED) {
                name = column.equalsIgnoreCase(renamed[0]) ? renamed[1] : name;
            }
            boolean id = column.equalsIgnoreCase("CustomerId") || column.equalsIgnoreCase("CountryId");
            result.put(name, NamedQueryHelper.column(sourceColumns.size(),
                    id ? FieldType.IDENTIFIER : fromDb.get(column).getType()));
            sourceColumns.add(column);
        }
        int n = sourceColumns.size();
        result.put("IsDeleted", NamedQueryHelper.column(n, FieldType.BOOLEAN));
        result.put("LicensePlates", NamedQueryHelper.column(n + 1, FieldType.LIST));
        result.put("CarDriverNames", NamedQueryHelper.column(n + 2, FieldType.LIST));
        if (cardColumns) {
            result.put("Cards", NamedQueryHelper.column(n + 3, FieldType.LIST));
        }
        return result;
    }

    /** The customer's record on its first row; a later row only adds its card to that record. */
    @Override
    public Object[] mapRow(ColumnMap fromDb, Object[] row) {
        int customerId = DataUtils.toInt(value(fromDb, row, "CustomerId"));
        DataList cards = cardsByCustomer.get(customerId);
        if (cards != null) {
            addCard(cards, fromDb, row);
            return null;
        }
        int n = sourceColumns.size();
        Object[] result = new Object[n + 4];
        for (int i = 0; i < n; i++) {
            Object v = value(fromDb, row, sourceColumns.get(i));
            boolean id = sourceColumns.get(i).equalsIgnoreCase("CustomerId")
                    || sourceColumns.get(i).equalsIgnoreCase("CountryId");
            result[i] = id && v != null ? idConverter.toObjectId(DataUtils.toInt(v)) : v;
        }
        result[n] = DataUtils.toInt(value(fromDb, row, "IsActive")) == 0;
        result[n + 1] = readPlates(customerId);
        DataList drivers = new DataList(FieldType.STRING);
        for (String name : CarDriverService.readDriverNames(connection, customerId)) {
            drivers.add(name);
        }
        result[n + 2] = drivers;
        if (cardColumns) {
            cards = new DataList(FieldType.STRUCT);
            cardsByCustomer.put(customerId, cards);
            addCard(cards, fromDb, row);
            result[n + 3] = cards;
        }
        return result;
    }

    private void addCard(DataList cards, ColumnMap fromDb, Object[] row) {
        if (value(fromDb, row, "CustomerCardId") == null) {
            return;
        }
        DataMap card = new DataMap();
        card.put("CustomerCardId", idConverter.toObjectId(DataUtils.toInt(value(fromDb, row, "CustomerCardId"))));
        for (String[] field : CARD_FIELDS) {
            card.put(field[0], timestamp(value(fromDb, row, field[1])));
        }
        card.put("IsDeleted", DataUtils.toInt(value(fromDb, row, "CardIsActive")) == 0);
        card.put("Lock", DataUtils.toInt(value(fromDb, row, "IsSuspended")) == 1);
        if (accountColumns) {
            Object accountId = value(fromDb, row, "CustomerCardAccountId");
            card.put("AccountId", accountId == null ? null : idConverter.toObjectId(DataUtils.toInt(accountId)));
            for (String[] field : ACCOUNT_FIELDS) {
                card.put(field[0], timestamp(value(fromDb, row, field[1])));
            }
        }
        cards.add(card);
    }

    private DataList readPlates(int customerId) {
        ArrayList<SqlParameter> params = NamedQueryHelper.newParams();
        params.add(NamedQueryHelper.param("dCustomerId", customerId));
        ResultCursor cursor = NamedQueryHelper.query(connection, "select p.NumberFormat, p.NumberOrg, p.PlateType,"
                + " pc.CustomerCardId from LicensePlate p left join LicensePlateCard pc"
                + " on pc.CustomerId = p.CustomerId and pc.NumberFormat = p.NumberFormat"
                + " where p.CustomerId = :dCustomerId order by p.NumberFormat", params, null, false);
        DataList plates = new DataList(FieldType.STRUCT);
        try {
            while (cursor.next()) {
                DataRecord plate = cursor.getRecord();
                plates.add(plate);
            }
        } finally {
            cursor.close();
        }
        return plates;
    }

    private static Object value(ColumnMap fromDb, Object[] row, String column) {
        return row[fromDb.get(column).getIndex()];
    }

    /** A date of a nested record as the top-level ones are (the row gives java.sql.Date). */
    private static Object timestamp(Object v) {
        return v instanceof Date ? new Timestamp(((Date) v).getTime()) : v;
    }
}
