/*
 * Holds, unchanged after construction, the name, tax id and address of an invoice party. The
 * constructor sets all five fields, and the getters only return them. No value is checked, so any
 * of them may be null or empty.
 */
package unnamed;

/** The buyer or payer of an invoice. */
public class Buyer {

    private final String name;
    private final String taxId;
    private final String street;
    private final String postalCode;
    private final String city;

    public Buyer(String name, String taxId, String street, String postalCode, String city) {
        this.name = name;
        this.taxId = taxId;
        this.street = street;
        this.postalCode = postalCode;
        this.city = city;
    }

    public String getName() {
        return name;
    }

    public String getTaxId() {
        return taxId;
    }

    public String getStreet() {
        return street;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCity() {
        return city;
    }
}
