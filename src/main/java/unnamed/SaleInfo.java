package unnamed;

/** The sale an invoice closes: its type, and the packaging turnover with the packaging's name. */
public class SaleInfo {

    private final String saleType;
    private final String name;
    private final Amount turnover;

    public SaleInfo(String saleType, String name, Amount turnover) {
        this.saleType = saleType;
        this.name = name;
        this.turnover = turnover;
    }

    public String getSaleType() {
        return saleType;
    }

    public String getName() {
        return name;
    }

    public Amount getTurnover() {
        return turnover;
    }
}
