package unnamed;

import java.util.ArrayList;

/** An item of a receipt the POS sent (table PozParagonu), with the loyalty rules applied to it. */
public class ReceiptItem extends TableRow {

    private static final String[] COLUMNS = {"ParId", "Kolejnosc", "TypPoz", "TowId", "Stawka", "Ilosc", "Cena",
        "Wartosc", "PozKasyId", "GrupaGTU"};

    private final ArrayList<LoyaltyRule> loyaltyRules = new ArrayList<>();

    @Override
    protected String table() {
        return "PozParagonu";
    }

    @Override
    protected String[] keys() {
        return new String[] {"ParId", "Kolejnosc"};
    }

    @Override
    protected String[] columns() {
        return COLUMNS;
    }

    /** Inserts the item as the given one of the receipt, and its rules. */
    void save(DbConnection connection, int receiptId, int order) {
        set("ParId", receiptId);
        set("Kolejnosc", order);
        insert(connection);
        for (int i = 0; i < loyaltyRules.size(); i++) {
            loyaltyRules.get(i).save(connection, receiptId, order, i + 1);
        }
    }

    /** 1 a sale, 2 a return, 3 a service. */
    public void setItemType(int type) {
        set("TypPoz", type);
    }

    public void setProductCode(int productId) {
        set("TowId", productId);
    }

    /** The VAT rate in 1/10000 (2300), -1 tax-free. */
    public void setVatCode(int code) {
        set("Stawka", code);
    }

    public void setQuantity(Amount quantity) {
        set("Ilosc", quantity);
    }

    public void setUnitPrice(Amount price) {
        set("Cena", price);
    }

    public void setTotal(Amount total) {
        set("Wartosc", total);
    }

    /** The item's id on the POS. */
    public void setReceiptItemId(int id) {
        set("PozKasyId", id);
    }

    public void setGroupGtu(String group) {
        set("GrupaGTU", group);
    }

    public void addLoyaltyRule(LoyaltyRule rule) {
        loyaltyRules.add(rule);
    }
}
