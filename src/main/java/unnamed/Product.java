/*
 * Maps rows of the Towar table onto TableRow. table, keys and columns give the table name, its key
 * TowId and the columns read, and each getter reads one of those columns by name. load is the one
 * query here, and the other getters build on the column getters.
 */
package unnamed;

/** Goods of the back-office database (table Towar). */
public class Product extends TableRow {

    private static final String[] COLUMNS = {"TowId", "Kod", "Nazwa", "Stawka", "Status", "CenaZak", "CenaDet",
        "Partie", "Aktywny"};

    @Override
    protected String table() {
        return "Towar";
    }

    @Override
    protected String[] keys() {
        return new String[] {"TowId"};
    }

    @Override
    protected String[] columns() {
        return COLUMNS;
    }

    /** The goods of that id (only an active one when activeOnly), or null. */
    public static Product load(DbConnection connection, int productId, boolean activeOnly, boolean close) {
        // The Aktywny condition is appended only when activeOnly, so both variants use the same
        // :TowId parameter. close is passed on to first unchanged.
        return first(Product::new, connection,
                "SELECT * FROM Towar WHERE TowId = :TowId" + (activeOnly ? " AND Aktywny = 1" : ""),
                NamedQueryHelper.paramsOf("TowId", productId), close);
    }

    public String getCode() {
        return (String) get("Kod");
    }

    public String getName() {
        return (String) get("Nazwa");
    }

    public Integer getStatus() {
        return nullableInteger("Status");
    }

    public Amount getPurchasePrice() {
        return amount("CenaZak");
    }

    public Amount getDetailPrice() {
        return amount("CenaDet");
    }

    public int getVatRate() {
        return integer("Stawka");
    }

    public boolean isBatchTracked() {
        // Only a stored 1 counts as batch tracked; any other number gives false.
        return integer("Partie") == 1;
    }

    /** The retail price (gross). */
    public Amount getGrossPrice() {
        return getDetailPrice();
    }

    /** The kind of goods (Status). */
    public Integer getType() {
        return getStatus();
    }

    public TaxRate getTaxRate() {
        // Wraps the Stawka integer, which ProductFactory fills in 1/10000, for example 23 percent
        // as 2300, with -1 for tax-free.
        return new TaxRate(getVatRate());
    }
}
