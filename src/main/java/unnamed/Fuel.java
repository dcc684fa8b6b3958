/*
 * An immutable value: the barcode, name and price given to the constructor are kept as passed and
 * returned unchanged by the getters.
 */
package unnamed;

/** A fuel sold at the station. */
public class Fuel {

    private final String barcode;
    private final String name;
    private final Amount price;

    public Fuel(String barcode, String name, Amount price) {
        this.barcode = barcode;
        this.name = name;
        this.price = price;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getName() {
        return name;
    }

    public Amount getPrice() {
        return price;
    }
}
