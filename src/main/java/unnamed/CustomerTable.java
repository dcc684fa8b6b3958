/*
 * Row-indexed view of the customer list. Rows are addressed by an int index for display and
 * sorting, and cards within a row by a second index alongside getCardCount. Each compare method
 * takes two row indexes and orders them by the column of the getter with the same name. The find
 * methods signal a missing or unusable customer with CustomerException, which carries an ErrorCode
 * where callers tell failures apart.
 */
package unnamed;

/**
 * All customers of the POS as rows: what a customer list shows and sorts by, and the till's lookups
 * by card, licence plate, tax number and name with address.
 */
public interface CustomerTable {

    int getRowCount();

    /** True while the load is still under way; the callback is told when it is done. */
    boolean registerLoadCallback(LoadCallback callback);

    /**
     * ContractorService calls this with true, passing either the cursor it read or an empty cursor
     * when that read failed.
     */
    void load(ResultCursor cursor, boolean synchro);

    ObjectId getId(int row);

    String getName(int row);

    String getFirstName(int row);

    String getNameAscii(int row);

    String getFirstNameAscii(int row);

    String getRegNumber(int row);

    String getRegNumberPlain(int row);

    String getTrailerRegNumber(int row);

    String getAddress(int row);

    String getPostCode(int row);

    String getCompanyCode(int row);

    int getCardCount(int row);

    String getCardNumber(int row, int cardRow);

    ObjectId getCardId(int row, int cardRow);

    boolean isDisabled(int row);

    boolean isCompany(int row);

    boolean isBoughtOut(int row);

    boolean isRegistered(int row);

    boolean isRegisteredExempt(int row);

    boolean isUnregistered(int row);

    boolean hasGoodsDiscount(int row);

    boolean hasFuelDiscount(int row);

    boolean hasUnlimitedFuelDiscount(int row);

    boolean hasAdditionalFlag(int row);

    boolean hasVatFlag(int row);

    boolean hasVatExtraFlag(int row);

    boolean hasOptionalFlag(int row);

    int compareName(int row1, int row2);

    int compareFirstName(int row1, int row2);

    int compareNameAscii(int row1, int row2);

    int compareFirstNameAscii(int row1, int row2);

    int compareRegNumber(int row1, int row2);

    int compareRegNumberPlain(int row1, int row2);

    int compareTrailerRegNumber(int row1, int row2);

    int compareAddress(int row1, int row2);

    int comparePostCode(int row1, int row2);

    int compareCompanyCode(int row1, int row2);

    int compareCardNumbers(int row1, int cardRow1, int row2, int cardRow2);

    CustomerRecord findByCard(String cardCode, boolean ignoreDates, boolean checkActiveFrom) throws CustomerException;

    boolean isCardActive(String cardNo);

    ObjectId getIdByCard(String cardNo);

    int getCardDiscount(String cardCode);

    DateSource getExpiredCardDate(String cardCode);

    /**
     * These lookups return arrays, so more than one customer can match; findByCard returns a
     * single record.
     */
    CustomerRecord[] findByLicensePlate(String licensePlate, boolean caseSensitive) throws CustomerException;

    CustomerRecord[] findByRegNumber(String id) throws CustomerException;

    CustomerRecord[] findByNameAndAddress(String name, String firstName, String place, String street, String postCode)
            throws CustomerException;
}
