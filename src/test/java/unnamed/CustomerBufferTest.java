/*
 * Loads the customers of a sample database once per class through ContractorService and checks the
 * resulting CustomerBuffer. The checks cover lookups by card, plate, tax number and name with
 * address, card validity rules, VAT flags, disabling, and the per-column comparators. The buffer
 * is static and shared by every test, so a test that changes it must undo the change, as the
 * disabling test does. Rows 0, 1 and 2 hold TRANSPORT, ZIELEN and ADAM in that order, which the
 * row-order sort confirms.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Lookups on the customers of the sample POS database (test resources posapp) as the contractor service loads them. */
class CustomerBufferTest {

    /**
     * Names of rows 0, 1 and 2 in the sample data, in that order.
     */
    private static final String TRANSPORT = "Transport Łódź sp. z o.o.";
    private static final String ZIELEN = "Zieleń Bis";
    private static final String ADAM = "Adam Mały";

    /**
     * Shared across tests; any state a test changes here is seen by the tests that run after it.
     */
    private static CustomerBuffer buffer;

    /**
     * The two system properties are set before the driver class loads and the connection opens, so
     * they are in place for both steps.
     */
    @BeforeAll
    static void loadTheSampleCustomers() throws Exception {
        System.setProperty("odbc.dir", "mem");
        System.setProperty("odbc.schema.posbuffertest", "db/pos.sql");
        Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
        DbConnection database = new DbConnection(DriverManager.getConnection("jdbc:odbc:posbuffertest", "dba", "x"),
                "posbuffertest");
        try (Statement st = database.getJdbcConnection().createStatement()) {
            // The script is read as UTF-8 so names with Polish letters load intact for the name
            // and ASCII comparisons.
            st.execute("RUNSCRIPT FROM 'classpath:posapp/pos.sql' CHARSET 'UTF-8'");
        }
        ContractorService service = new ContractorService(database, IdSequenceFactory.getConverter(),
                LoggerFactory.getRootLogger());
        service.load();
        // The cast gives access to row-level methods and to the idsByCardCode index, which the
        // disabling test inspects.
        buffer = (CustomerBuffer) service.getCustomers();
    }

    private static String name(CustomerRecord customer) {
        return customer.getName();
    }

    /**
     * Returns only the thrown exception's message, so callers can compare the exact text.
     */
    private static String message(Class<? extends Throwable> type, org.junit.jupiter.api.function.Executable call) {
        return assertThrows(type, call).getMessage();
    }

    @Test
    void lookupsByCardPlateTaxNumberAndNameWithAddress() {
        assertEquals(3, buffer.getRowCount());
        // Card lookup finds K100 from lower-case input. Plate lookup with false ignores the case
        // and the surrounding spaces.
        assertEquals(TRANSPORT, name(buffer.findByCard("k100", false, true)));
        assertEquals(TRANSPORT, name(buffer.findByLicensePlate(" el 12345 ", false)[0]));
        // The tax number matches whether it is written with dashes or without them.
        assertEquals(TRANSPORT, name(buffer.findByRegNumber("725-000-11-22")[0]));
        assertEquals(TRANSPORT, name(buffer.findByRegNumber("7250001122")[0]));
        // The name matches regardless of case, but the street must match in full: "Długa" without
        // the number finds nothing.
        assertEquals(ZIELEN, name(buffer.findByNameAndAddress("zieleń bis", "", "Kraków", "Długa 3", "30-001")[0]));
        assertEquals(0, buffer.findByNameAndAddress(ZIELEN, "", "Kraków", "Długa", "30-001").length);
        assertEquals(0, buffer.findByRegNumber("676-000-11-22").length, "a stored number without dashes");
    }

    @Test
    void cardRules() {
        // The third argument enforces the start date: K200 is refused while the date is in the
        // future, and found once the check is off.
        assertTrue(message(CustomerException.class, () -> buffer.findByCard("K200", false, true))
                .startsWith("Karta K200 jest jeszcze nieaktywna. \nKarta ważna od 2098-01-01."));
        assertEquals(ZIELEN, name(buffer.findByCard("K200", false, false)));
        // The second argument lets an expired card through: K300 is refused with false and found
        // with true.
        assertEquals("Upłynął termin ważności dla karty o kodzie: K300. ",
                message(CustomerException.class, () -> buffer.findByCard("K300", false, true)));
        assertEquals(ADAM, name(buffer.findByCard("K300", true, true)));
        assertEquals("Brak klienta z numerem karty: K999",
                message(CustomerException.class, () -> buffer.findByCard("K999", false, true)));
        // Even with expiry allowed, the invalidated K301 reads as unknown, yet getExpiredCardDate
        // still reports when it ended. A valid card gives null.
        assertEquals("Brak klienta z numerem karty: K301",
                message(CustomerException.class, () -> buffer.findByCard("K301", true, true)), "invalidated");
        assertEquals("2022-06-30 12:00", buffer.getExpiredCardDate("K301").format("yyyy-MM-dd HH:mm"));
        assertNull(buffer.getExpiredCardDate("K100"));
        assertTrue(buffer.isCardActive("K100"));
        assertFalse(buffer.isCardActive("K101"), "suspended");
        assertEquals(5, buffer.getCardDiscount("K100"));
        assertEquals(IdSequenceFactory.getConverter().toId(1), buffer.getIdByCard("K100"));
        // getCardNumber takes a row and a card index: row 0 has K101 at index 1, and an index past
        // its cards gives an empty string instead of an exception.
        assertEquals("K101", buffer.getCardNumber(0, 1));
        assertEquals("", buffer.getCardNumber(0, 2));
    }

    @Test
    void platesAreMatchedWithTheCaseAskedFor() {
        // With true the plate must match case exactly; a failed match and an unknown plate both
        // carry LICENSE_PLATE_NOT_FOUND.
        assertEquals(TRANSPORT, name(buffer.findByLicensePlate("EL 12345", true)[0]));
        CustomerException e = assertThrows(CustomerException.class, () -> buffer.findByLicensePlate("el 12345", true));
        assertEquals(ErrorCode.LICENSE_PLATE_NOT_FOUND, e.getErrorCode());
        assertEquals(ErrorCode.LICENSE_PLATE_NOT_FOUND,
                assertThrows(CustomerException.class, () -> buffer.findByLicensePlate("XX 1", false)).getErrorCode());
    }

    @Test
    void vatRegistration() {
        // Row 0 is registered without exemption, row 1 is registered and exempt, and row 2 is
        // unregistered and not a company.
        assertTrue(buffer.isRegistered(0));
        assertFalse(buffer.isRegisteredExempt(0));
        assertTrue(buffer.hasVatFlag(0));
        assertTrue(buffer.isRegistered(1));
        assertTrue(buffer.isRegisteredExempt(1));
        assertTrue(buffer.isUnregistered(2));
        assertFalse(buffer.isCompany(2));
    }

    @Test
    void disablingTwiceAndEnablingAgainKeepsThePlateIndex() {
        // Disabling row 1 drops its KR 1ABC entry from the index. A second disable of the same row
        // is accepted.
        buffer.setDisabled(1, true);
        assertNull(buffer.idsByCardCode.get("KR 1ABC"));
        buffer.setDisabled(1, true);
        assertTrue(buffer.isDisabled(1));
        // A disabled row hides its card even with both checks relaxed.
        assertEquals("Brak klienta z numerem karty: K200",
                message(CustomerException.class, () -> buffer.findByCard("K200", true, true)));
        // Enabling row 1 puts its id back under KR 1ABC and leaves the shared buffer as loaded for
        // the other tests.
        buffer.setDisabled(1, false);
        assertEquals(buffer.getId(1), buffer.idsByCardCode.get("KR 1ABC"));
        assertEquals(ZIELEN, name(buffer.findByCard("K200", true, true)));
    }

    /**
     * Sorts row indexes 0 to 2 with the given comparator and breaks ties by row index, so a
     * comparator that finds rows equal yields row order. Returns the names in sorted order.
     */
    private static List<String> sorted(Comparator<Integer> byColumn) {
        List<Integer> rows = new ArrayList<>(Arrays.asList(0, 1, 2));
        rows.sort(byColumn.thenComparing(Comparator.naturalOrder()));
        List<String> names = new ArrayList<>();
        for (int row : rows)
            names.add(buffer.getName(row));
        return names;
    }

    @Test
    void sortingByEachColumn() {
        List<String> byName = Arrays.asList(ADAM, TRANSPORT, ZIELEN);
        List<String> byRow = Arrays.asList(TRANSPORT, ZIELEN, ADAM);
        List<String> reversed = Arrays.asList(ADAM, ZIELEN, TRANSPORT);
        // Rows differ by name, so the name comparators give alphabetical order. The others each
        // give a fixed order that the test pins.
        assertEquals(byName, sorted(buffer::compareName));
        assertEquals(byName, sorted(buffer::compareNameAscii));
        assertEquals(Arrays.asList(ZIELEN, ADAM, TRANSPORT), sorted(buffer::comparePostCode));
        assertEquals(reversed, sorted(buffer::compareAddress));
        assertEquals(reversed, sorted(buffer::compareRegNumber));
        assertEquals(reversed, sorted(buffer::compareRegNumberPlain));
        assertEquals(Arrays.asList(ADAM, TRANSPORT, ZIELEN), sorted(buffer::compareCompanyCode));
        assertEquals(byRow, sorted((a, b) -> buffer.compareCardNumbers(a, 0, b, 0)));
        assertEquals(byRow, sorted(buffer::compareFirstName));
        assertEquals(byRow, sorted(buffer::compareFirstNameAscii));
        assertEquals(byRow, sorted(buffer::compareTrailerRegNumber));
        // getNameAscii strips the Polish letters, turning Łódź into Lodz.
        assertArrayEquals(new String[] {"Adam Maly", "Transport Lodz sp. z o.o.", "Zielen Bis"},
                new String[] {buffer.getNameAscii(2), buffer.getNameAscii(0), buffer.getNameAscii(1)});
    }
}
