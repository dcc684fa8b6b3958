package unnamed;

/**
 * A customer of the POS database (a customer record as CustomerDbFactory reads it: Name, NIP,
 * Email, PhoneNumber, City, ZIPCode, Poczta, Street, House, Apartment, CustomerId) with its VAT
 * registration.
 */
public class CustomerRecord {

    private final DataRecord data;
    private final RegistrationStatus registrationStatus;

    public CustomerRecord(DataRecord data, RegistrationStatus registrationStatus) {
        this.data = data;
        this.registrationStatus = registrationStatus;
    }

    private String text(String name) {
        return data.hasValue(name) ? data.getString(name) : "";
    }

    public ObjectId getId() {
        return data.getId("CustomerId");
    }

    public String getNip() {
        return text("NIP");
    }

    public String getName() {
        return text("Name");
    }

    public String getEmail() {
        return text("Email");
    }

    public String getPhone() {
        return text("PhoneNumber");
    }

    public String getCity() {
        return text("City");
    }

    public String getPostalCode() {
        return text("ZIPCode");
    }

    public String getPostalCity() {
        return text("Poczta");
    }

    public String getStreet() {
        return text("Street");
    }

    public String getBuildingNumber() {
        return text("House");
    }

    public String getApartmentNumber() {
        return text("Apartment");
    }

    public RegistrationStatus getRegistrationStatus() {
        return registrationStatus;
    }

    /** A VAT payer: registered as active. */
    public boolean isVatPayer() {
        return registrationStatus == RegistrationStatus.ZarejestrowanyJakoCzynny;
    }
}
