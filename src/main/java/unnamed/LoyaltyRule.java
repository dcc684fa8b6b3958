/*
 * Maps a loyalty rule of a receipt item to a row of RegulaPozParagonu through TableRow: the
 * setters fill the rule's columns, then save adds the three key columns and inserts the row.
 */
package unnamed;

/** A loyalty rule applied to an item of a receipt (table RegulaPozParagonu). */
public class LoyaltyRule extends TableRow {

    private static final String[] COLUMNS = {"ParId", "Kolejnosc", "Lp", "RegulaId", "Opis", "Typ", "Kwota"};

    @Override
    protected String table() {
        return "RegulaPozParagonu";
    }

    @Override
    protected String[] keys() {
        return new String[] {"ParId", "Kolejnosc", "Lp"};
    }

    @Override
    protected String[] columns() {
        return COLUMNS;
    }

    /**
     * The key (receipt, item order, line number) is set just before the insert, so the setters
     * have to run before this call for their values to be written.
     */
    void save(DbConnection connection, int receiptId, int order, int number) {
        set("ParId", receiptId);
        set("Kolejnosc", order);
        set("Lp", number);
        insert(connection);
    }

    public void setRuleId(Integer id) {
        set("RegulaId", id);
    }

    public void setLabel(String label) {
        set("Opis", label);
    }

    public void setType(int type) {
        set("Typ", type);
    }

    public void setAmount(Amount amount) {
        set("Kwota", amount);
    }
}
