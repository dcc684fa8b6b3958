package unnamed;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A customer as the till looks it up: a Customer row as CustomerDbFactory reads it for the POS, with
 * its cards (CustomerCard), attributes (CustomerDescription) and licence plates (LicensePlateTable).
 * The address is the town followed by the street and house number; the tax number is the NIP, the
 * company code the short name. The POS database keeps no first name, trailer number, plate ids or
 * the bought-out, discount kind and extra flags: those are empty, null or false.
 */
public class CustomerRecord {

    /** Attribute types (DescType) read here: the customer pays VAT, its VAT registration. */
    private static final int TAX_PAYER = 6;
    private static final int VAT_STATUS = 13;

    private final DataRecord row;
    private final ObjectId id;
    private final List<CardSource> cards = new ArrayList<CardSource>();
    private final List<String> plates = new ArrayList<String>();
    private final Map<Integer, String> attributes = new HashMap<Integer, String>();

    public CustomerRecord(DataRecord row, IdConverter ids) {
        this.row = row;
        id = ids.toId(row.getInt("CustomerId"));
        BigDecimal discountRate = row.getDecimal("DiscountRate");
        for (DataRecord card : list("CustomerCard")) {
            cards.add(new CardSource(card, ids, discountRate));
        }
        for (DataRecord plate : list("LicensePlateTable")) {
            String number = plate.getString("NumberOrg");
            plates.add(number != null ? number : plate.getString("NumberFormat"));
        }
        for (DataRecord attribute : list("CustomerDescription")) {
            attributes.putIfAbsent(attribute.getInteger("DescType"), attribute.getString("Description"));
        }
    }

    private List<DataRecord> list(String name) {
        List<DataRecord> result = new ArrayList<DataRecord>();
        if (row.hasValue(name)) {
            RecordList rows = row.getList(name);
            for (int i = 0; i < rows.size(); i++) {
                result.add((DataRecord) rows.get(i));
            }
        }
        return result;
    }

    private String text(String column) {
        String value = row.hasField(column) ? row.getString(column) : null;
        return value == null ? "" : value.trim();
    }

    /** Without Polish letters. */
    private static String ascii(String text) {
        return Normalizer.normalize(text.replace('ł', 'l').replace('Ł', 'L'), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
    }

    public ObjectId getId() {
        return id;
    }

    public boolean isDisabled() {
        return row.getInt("IsActive") != 1;
    }

    public String getName() {
        return text("Name");
    }

    public String getFirstName() {
        return "";
    }

    public String getNameAscii() {
        return ascii(getName());
    }

    public String getFirstNameAscii() {
        return ascii(getFirstName());
    }

    public String getPostCode() {
        return text("PostalCode");
    }

    public String getAddress() {
        String street = (text("Street") + " " + text("House")).trim();
        if (!text("Apartment").isEmpty()) {
            street += "/" + text("Apartment");
        }
        return text("Town") + " " + street;
    }

    public String getRegNumber() {
        return text("Nip");
    }

    public String getTrailerRegNumber() {
        return "";
    }

    public String getCompanyCode() {
        return text("AbbrevName");
    }

    public boolean isCompany() {
        return row.getInt("IsPerson") != 1;
    }

    public boolean isBoughtOut() {
        return false;
    }

    public boolean hasGoodsDiscount() {
        return false;
    }

    public boolean hasFuelDiscount() {
        return false;
    }

    public boolean hasUnlimitedFuelDiscount() {
        return false;
    }

    public boolean getAdditionalFlag() {
        return false;
    }

    public boolean getVatFlag() {
        return "1".equals(attributes.get(TAX_PAYER));
    }

    public boolean getVatExtraFlag() {
        return false;
    }

    public boolean getOptionalFlag() {
        return false;
    }

    /** 1 registered as an active VAT payer, 2 as exempt; anything else or nothing: not registered. */
    public RegistrationStatus getVatStatus() {
        String status = attributes.get(VAT_STATUS);
        if ("1".equals(status)) {
            return RegistrationStatus.ZarejestrowanyJakoCzynny;
        }
        return "2".equals(status) ? RegistrationStatus.ZarejestrowanyJakoZwolniony
                : RegistrationStatus.NieZarejestrowany;
    }

    public int getCardCount() {
        return cards.size();
    }

    public CardSource getCard(int index) {
        return cards.get(index);
    }

    public int getPlateCount() {
        return plates.size();
    }

    public String getPlate(int index) {
        return plates.get(index);
    }

    public ObjectId getPlateSequenceId(int index) {
        return null;
    }

    // the fields of a company as the fuel station reads them

    public String getNip() {
        return getRegNumber();
    }

    public String getEmail() {
        return text("Email");
    }

    public String getPhone() {
        return text("Phone");
    }

    public String getCity() {
        return text("Town");
    }

    public String getPostalCode() {
        return getPostCode();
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
        return getVatStatus();
    }

    public boolean isVatPayer() {
        return getVatFlag();
    }
}
