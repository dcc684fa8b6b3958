package unnamed;

/**
 * A company as a public register gives it: the fields Nip, Regon, FirstName, LastName, Name,
 * Email, Website, Phone, City, PostalCode, PostalCity, Street, BuildingNumber, ApartmentNumber
 * and Active of a record ("" for one it lacks).
 */
public class ContractorData {

    private final DataRecord data;

    public ContractorData(DataRecord data) {
        this.data = data;
    }

    private String text(String name) {
        return data.hasValue(name) ? data.getString(name) : "";
    }

    public String getNip() {
        return text("Nip");
    }

    public String getRegon() {
        return text("Regon");
    }

    public String getFirstName() {
        return text("FirstName");
    }

    public String getLastName() {
        return text("LastName");
    }

    public String getName() {
        return text("Name");
    }

    public String getEmail() {
        return text("Email");
    }

    public String getWebsite() {
        return text("Website");
    }

    public String getPhone() {
        return text("Phone");
    }

    public String getCity() {
        return text("City");
    }

    public String getPostalCode() {
        return text("PostalCode");
    }

    public String getPostalCity() {
        return text("PostalCity");
    }

    public String getStreet() {
        return text("Street");
    }

    public String getBuildingNumber() {
        return text("BuildingNumber");
    }

    public String getApartmentNumber() {
        return text("ApartmentNumber");
    }

    public boolean isActive() {
        return data.hasValue("Active") && data.getBoolean("Active");
    }
}
