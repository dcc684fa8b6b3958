package unnamed;

/** Something with a price, as price lists order it. */
public interface PriceItem {

    double getPrice();
}
