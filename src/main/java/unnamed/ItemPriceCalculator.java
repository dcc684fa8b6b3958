package unnamed;

/**
 * Prices of the items (DocItems) of a POS transaction record: an item's line total is its price
 * times its quantity less its discount (TotalDiscount), its unit price that total over the
 * quantity. setItemIndex points it at an item.
 */
public class ItemPriceCalculator {

    private final RecordList items;
    private final boolean roundUnitPrice;
    private DataRecord item;

    /** roundUnitPrice: unit prices to 2 places (else 4). */
    public ItemPriceCalculator(DataRecord transaction, boolean roundUnitPrice) {
        this.items = JsonHelper.getList(transaction, "DocItems");
        this.roundUnitPrice = roundUnitPrice;
    }

    public void setItemIndex(int index) {
        item = (DataRecord) items.get(index);
    }

    private Amount lineTotal(Amount quantity, Amount price) {
        return price.multiply(quantity).subtract(AmountFactory.of(JsonHelper.getDecimal(item, "TotalDiscount")));
    }

    /** The unit price after the item's discount; zero without a quantity. */
    public Amount calculateDiscount(Amount quantity, Amount price) {
        if (quantity.isZero()) {
            return AmountFactory.ZERO;
        }
        return lineTotal(quantity, price).divide(quantity, roundUnitPrice ? 2 : 4);
    }

    /** The line total at the item's BasePrice, to 2 places. */
    public Amount calculateTotal(Amount quantity) {
        return lineTotal(quantity, AmountFactory.of(JsonHelper.getDecimal(item, "BasePrice"))).round(2);
    }
}
