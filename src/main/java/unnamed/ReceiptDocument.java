/*
 * Collects a receipt's header columns, items and foreign-currency payments in memory, and save
 * writes them all. The Paragon row goes first, and its ParId, named as the identity column, then
 * keys every PozParagonu item and WalutaParagonu row. Each setter stores one column. The add
 * methods for payment kinds add to their column, so several payments of one kind end up as one
 * total.
 */
package unnamed;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * A receipt the POS sent, saved into the back-office receipt table (Paragon) with its items
 * (PozParagonu) and its payments in other currencies (WalutaParagonu). The payments of each kind
 * add up.
 */
public class ReceiptDocument extends TableRow {

    private static final String[] COLUMNS = {"ParId", "Opis", "Urzadzenie", "NrKasy", "NrParagonu", "Klient", "Data",
        "Kasjer", "GrupyGTU", "Rabat", "DoZaplaty", "KaucjaSprzed", "KaucjaZwrot", "Gotowka", "Karta", "Czek", "Bon",
        "Przelew", "Inne", "Reszta"};

    private final ArrayList<ReceiptItem> items = new ArrayList<>();
    private final ArrayList<DataMap> currencies = new ArrayList<>();

    public ReceiptDocument(String docInfo) {
        set("Opis", docInfo);
    }

    @Override
    protected String table() {
        return "Paragon";
    }

    @Override
    protected String[] keys() {
        return new String[] {"ParId"};
    }

    @Override
    protected String[] columns() {
        return COLUMNS;
    }

    @Override
    protected String identity() {
        return "ParId";
    }

    /** Saves the receipt with its items and currencies, as one transaction unless one is open. */
    public void save(DbConnection connection, boolean close) throws java.sql.SQLException {
        // A transaction is begun only when none is open; when the caller already has one, the
        // commit and the rollback are left to the caller.
        boolean own = !connection.isInTransaction();
        try {
            if (own) {
                connection.beginTransaction();
            }
            insert(connection);
            // Items are numbered from 1 in the order they were added, and that number becomes
            // Kolejnosc, the second key of PozParagonu.
            for (int i = 0; i < items.size(); i++) {
                // getId is read only after insert, so the items take the ParId that insert gave
                // the receipt row.
                items.get(i).save(connection, getId(), i + 1);
            }
            for (DataMap currency : currencies) {
                // Each currency row gets its own parameter list, starting with the receipt's ParId
                // and followed by the four named columns of the INSERT.
                ArrayList<SqlParameter> params = NamedQueryHelper.paramsOf("ParId", getId());
                for (String name : new String[] {"WalId", "Kurs", "KwotaWal", "Kwota"}) {
                    params.add(NamedQueryHelper.param(name, currency.getValue(name)));
                }
                NamedQueryHelper.execute(connection, "INSERT INTO WalutaParagonu (ParId, WalId, Kurs, KwotaWal, Kwota) "
                        + "VALUES (:ParId, :WalId, :Kurs, :KwotaWal, :Kwota)", params, "", false);
            }
            if (own) {
                connection.commit();
            }
        } finally {
            if (own) {
                // Runs for a transaction begun here whether or not commit was reached, so an
                // exception from any insert still reaches abort before it leaves the method.
                connection.abort();
            }
            if (close) {
                // The connection is closed after the transaction has ended, and it is closed even
                // when saving failed.
                connection.close();
            }
        }
    }

    public int getId() {
        return integer("ParId");
    }

    public void setDeviceInfo(String info) {
        set("Urzadzenie", info);
    }

    public void setSystemNumber(int number) {
        set("NrKasy", number);
    }

    public void setReceiptNo(int number) {
        set("NrParagonu", number);
    }

    public void setCustomerInfo(String info) {
        set("Klient", info);
    }

    public void setDateTime(DateSource dateTime) {
        set("Data", dateTime);
    }

    public void setCashierInfo(String info) {
        set("Kasjer", info);
    }

    public void setGtuGroups(String groups) {
        set("GrupyGTU", groups);
    }

    public void setTotalDiscount(BigDecimal value) {
        set("Rabat", value);
    }

    public void setTotalToPay(BigDecimal value) {
        set("DoZaplaty", value);
    }

    public void setDepositSold(BigDecimal value) {
        set("KaucjaSprzed", value);
    }

    public void setDepositReturned(BigDecimal value) {
        set("KaucjaZwrot", value);
    }

    public void addItem(ReceiptItem item) {
        items.add(item);
    }

    /** A payment in another currency: its amount in that currency and in the receipt's. */
    public void addCurrency(int currencyId, Amount rate, Amount totalInCurrency, Amount total) {
        // Kept as a map and written only by save, once the receipt's ParId exists.
        currencies.add(new DataMap().put("WalId", currencyId).put("Kurs", rate).put("KwotaWal", totalInCurrency)
                .put("Kwota", total));
    }

    public void setChangeTotal(Amount change) {
        set("Reszta", change);
    }

    private void add(String column, Amount value) {
        set(column, amount(column).add(value));
    }

    public void addCash(Amount value) {
        add("Gotowka", value);
    }

    public void addCard(Amount value) {
        add("Karta", value);
    }

    public void addCheque(Amount value) {
        add("Czek", value);
    }

    public void addCoupon(Amount value) {
        add("Bon", value);
    }

    public void addBank(Amount value) {
        add("Przelew", value);
    }

    public void addOther(Amount value) {
        add("Inne", value);
    }
}
