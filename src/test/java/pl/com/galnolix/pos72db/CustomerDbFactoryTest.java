/*
 * Checks CustomerDbFactory against a fresh database per test, seeded with three customers, their
 * accounts, cards, plates and a driver. Reads map table columns to record keys such as City and
 * ZIPCode. Lookups by card code apply customer, card, account and validity checks. The tests cover
 * discount updates, searches by plate, NIP, address, description and fleet id, saving and
 * deleting, import by external id, and syncing changed customers into a second database. Every
 * call takes the same IdConverter, which is also set as the factory's static id mapper before each
 * test.
 */
package pl.com.galnolix.pos72db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.AmountFactory;
import unnamed.CustomerException;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.DiscountValue;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.IdSequenceFactory;
import unnamed.LoggerFactory;
import unnamed.ObjectId;
import unnamed.RecordList;
import unnamed.ResultCursor;
import unnamed.ServiceException;

class CustomerDbFactoryTest {

    /**
     * Bumped before each test's database name, so no test sees another's rows; the sync test
     * reuses the current value to reconnect and bumps it again for its target database.
     */
    private static int databases;

    private final IdConverter ids = IdSequenceFactory.getConverter();
    private DbConnection c;

    /**
     * Customers 1 (Anna, two active cards on account 10 and an inactive one, a card plate and a
     * plate of its own, a driver), 2 (Bolek, card B1 on account 20, a central store) and 3
     * (inactive, card C1).
     */
    @BeforeEach
    void openCustomerDatabase() throws Exception {
        c = TestDb.connect("customers" + ++databases);
        // The mapper is static in the factory, so it is set again before every test.
        CustomerDbFactory.setIdMapper(ids);
        // Level 2 is the one customer 1 refers to; the read test expects it as DiscountLevel.
        TestDb.run(c, "insert into DiscountLevel (LevelNumber, DiscountRate) values (2, 5)");
        // Customers 1 and 3 share NIP 111 and the same full address, and 3 is inactive; customer 2
        // is the only central store.
        TestDb.run(c, "insert into Customer (CustomerId, ExternalId, IsActive, Name, Town, PostalCode, Street, House,"
                + " Nip, Phone, LevelNumber, ShopNumber, IsCentralStore, LastUpdate) values"
                + " (1, 'E-1', 1, 'Anna', 'Kraków', '30-001', 'Długa', '5', '111', '600', 2, 7, 0, '2020-01-01'),"
                + " (2, 'E-2', 1, 'Bolek', 'Gdańsk', '80-001', 'Krótka', '1', '222', '700', null, 0, 1, '2020-01-01'),"
                + " (3, 'E-3', 0, 'Celina', 'Kraków', '30-001', 'Długa', '5', '111', '800', null, 0, 0, '2020-01-01')");
        TestDb.run(c, "insert into CustomerAccount (AccountId, CustomerId, Type, IsActive, Name) values"
                + " (10, 1, 0, 1, 'Konto A'), (20, 2, 0, 1, 'Konto B'), (30, 3, 0, 1, 'Konto C')");
        // Customer 1 has A1 (type 1, dated), A2 and an inactive A0 on account 10; customer 2 has
        // B1 on account 20; inactive customer 3 has C1.
        TestDb.run(c, "insert into CustomerCard (CustomerCardId, CustomerId, AccountId, CardCode, CardType, IsActive,"
                + " ValidFrom, ValidUntil) values (100, 1, 10, 'A1', 1, 1, '2020-01-01', '2099-12-31'),"
                + " (101, 1, 10, 'A2', 0, 1, null, null), (102, 1, 10, 'A0', 0, 0, null, null),"
                + " (200, 2, 20, 'B1', 0, 1, '2020-01-01', '2099-12-31'), (300, 3, 30, 'C1', 0, 1, null, null)");
        // NumberOrg keeps the space and NumberFormat drops it; only KR1234 gets a card link, to
        // card 100, below.
        TestDb.run(c, "insert into LicensePlate (CustomerId, NumberFormat, NumberOrg, PlateType) values"
                + " (1, 'KR1234', 'KR 1234', 1), (1, 'KR5555', 'KR 5555', 0), (2, 'GD1', 'GD 1', 0)");
        TestDb.run(c, "insert into LicensePlateCard (CustomerId, NumberFormat, CustomerCardId) values (1, 'KR1234', 100)");
        TestDb.run(c, "insert into CarDriver (CustomerId, Ordinal, Name) values (1, 0, 'Jan Kowalski')");
    }

    @AfterEach
    void close() {
        c.close();
    }

    @Test
    void readsACustomerWithItsCards() throws Exception {
        // With the detail flag false, only the active cards A1 and A2 come back.
        DataRecord anna = CustomerDbFactory.readCustomerById(ids.toObjectId(1), c, ids, false, false);
        assertEquals(ids.toObjectId(1), anna.getId("CustomerId"));
        assertEquals("Anna", anna.getString("Name"));
        // Column names are mapped to record keys: Town to City, PostalCode to ZIPCode, Nip to NIP,
        // Phone to PhoneNumber.
        assertEquals("Kraków", anna.getString("City"));
        assertEquals("30-001", anna.getString("ZIPCode"));
        assertEquals("111", anna.getString("NIP"));
        assertEquals("600", anna.getString("PhoneNumber"));
        assertEquals(7, anna.getInteger("ShopNumber"));
        assertEquals(2, anna.getInteger("DiscountLevel"));
        assertFalse(anna.getBoolean("IsDeleted"));
        assertEquals(List.of("A1", "A2"), codes(anna.getList("Cards")));
        assertEquals(1, anna.getList("CarDriverNames").size());
        RecordList plates = anna.getList("LicensePlates");
        assertEquals(2, plates.size());
        // The first plate carries the id of the card it is linked to through LicensePlateCard.
        assertEquals("KR 1234", ((DataRecord) plates.get(0)).getString("NumberOrg"));
        assertEquals(100, ((DataRecord) plates.get(0)).getInteger("CustomerCardId"));

        // With the detail flag true, the inactive A0 appears too, and each card carries its
        // account id and name.
        DataRecord detail = CustomerDbFactory.readCustomerById(ids.toObjectId(1), c, ids, true, false);
        assertEquals(List.of("A0", "A1", "A2"), codes(detail.getList("Cards")));
        DataRecord card = (DataRecord) detail.getList("Cards").get(0);
        assertEquals(ids.toObjectId(10), card.getId("AccountId"));
        assertEquals("Konto A", card.getString("AccountName"));

        assertEquals("Anna", CustomerDbFactory.readCustomerByAccountId(ids.toObjectId(10), ids, c, false).getString("Name"));
        assertEquals("Anna", CustomerDbFactory.readCustomerByIdForExchange(ids.toObjectId(1), c, false, ids).getString("Name"));
        assertEquals("Anna", CustomerDbFactory.readCustomerByExternalId("E-1", c, ids).getString("Name"));
        assertEquals("E-2", CustomerDbFactory.readExternalId(ids.toObjectId(2), c, ids, false));
        // An unknown customer gives an empty string, not null.
        assertEquals("", CustomerDbFactory.readExternalId(ids.toObjectId(9), c, ids, false));
        // The link maps new account 20 to old account 10; asking from account 10 finds no link and
        // gives null.
        TestDb.run(c, "insert into AccountToAccount (NewAccountId, OldAccountId, LinkType) values (20, 10, 0)");
        assertEquals(ids.toObjectId(10), CustomerDbFactory.readOldAccountIdForAccount(c, ids.toObjectId(20), ids, false));
        assertEquals(null, CustomerDbFactory.readOldAccountIdForAccount(c, ids.toObjectId(10), ids, false));

        // Only the customer with IsCentralStore set is returned.
        List<DataRecord> central = CustomerDbFactory.readCentralStoreCustomers(c, ids, true, false);
        assertEquals(1, central.size());
        assertEquals("Bolek", central.get(0).getString("Name"));
    }

    @Test
    void checksLoyaltyCardsAtTheTill() throws Exception {
        // OLD expired the day before the current date, and NEW starts two days after it, so the
        // checks hold on any run date.
        TestDb.run(c, "insert into CustomerCard (CustomerCardId, CustomerId, AccountId, CardCode, IsActive, ValidFrom,"
                + " ValidUntil) values (110, 1, 10, 'OLD', 1, '2020-01-01', dateadd(day, -1, current_date)),"
                + " (111, 1, 10, 'NEW', 1, dateadd(day, 2, current_date), '2099-12-31')");
        // A valid card resolves even with the active-account filter on.
        assertEquals("Anna", CustomerDbFactory.readCustomerByCardCode(c, "A1", ids, false, true, false).getString("Name"));
        // With the fourth argument true, the expired OLD card still resolves to its customer.
        assertEquals("Anna", CustomerDbFactory.readCustomerByCardCode(c, "OLD", ids, true, false, false).getString("Name"));
        // Otherwise OLD is refused for expiry, with the account filter either on or off.
        assertEquals("Upłynął termin ważności dla karty o kodzie: OLD", refusal("OLD", false));
        assertEquals("Upłynął termin ważności dla karty o kodzie: OLD", refusal("OLD", true));
        assertEquals("Karta NEW jest jeszcze nieaktywna. ", refusal("NEW", true));
        // C1 belongs to an inactive customer and A0 is an inactive card; both are reported as no
        // customer found.
        assertEquals("Nie znaleziono klienta dla kodu karty: C1", refusal("C1", false));
        assertEquals("Nie znaleziono klienta dla kodu karty: A0", refusal("A0", false));
        // Once account 20 is inactive, B1 is refused only when the active-account filter is on.
        TestDb.run(c, "update CustomerAccount set IsActive = 0 where AccountId = 20");
        assertTrue(refusal("B1", true).contains("(nieaktywne konto"));
        assertEquals("Bolek", CustomerDbFactory.readCustomerByCardCode(c, "B1", ids, false, false, false).getString("Name"));

        // Suspending A2 shows two modes: with the fourth argument false the suspension is reported
        // as true, and with it true the call throws.
        TestDb.run(c, "update CustomerCard set IsSuspended = 1, Invalidated = '2021-05-01' where CardCode = 'A2'");
        assertTrue(CustomerDbFactory.isCustomerCardSuspended(c, "A2", ids, false, false));
        assertThrows(ServiceException.class, () -> CustomerDbFactory.isCustomerCardSuspended(c, "A2", ids, true, false));
        assertFalse(CustomerDbFactory.isCustomerCardSuspended(c, "A1", ids, true, false));
        assertEquals(1, CustomerDbFactory.readCardType(c, "A1", ids, true, false));
        assertEquals(ids.toObjectId(10), CustomerDbFactory.readCardAccountId(c, "A1", ids, false));
        // A1 was never invalidated, so its date is null; A2's date has the year set above.
        assertEquals(null, CustomerDbFactory.readCardInvalidatedDate(c, "A1", ids, false, false));
        assertEquals(2021, CustomerDbFactory.readCardInvalidatedDate(c, "A2", ids, false, false).getYear());
        // Sorted, the codes of customer 1 begin A0, A1, A2, so this read also includes the
        // inactive card.
        assertEquals(List.of("A1", "A2"), codes(CustomerDbFactory.readCustomerCards(1, c, false)).subList(1, 3));
        // An unknown card code throws instead of giving a default type.
        assertThrows(ServiceException.class, () -> CustomerDbFactory.readCardType(c, "XX", ids, false, false));
    }

    /**
     * Wraps a lookup with the fourth argument false and returns the CustomerException message.
     */
    private String refusal(String code, boolean filterActiveAccount) {
        return assertThrows(CustomerException.class,
                () -> CustomerDbFactory.readCustomerByCardCode(c, code, ids, false, filterActiveAccount, false)).getMessage();
    }

    @Test
    void setsTheDiscountOfTheCardsCustomer() throws Exception {
        // Setting the rate through card A1 writes 7 onto customer 1; compareTo ignores BigDecimal
        // scale.
        CustomerDbFactory.updateCardDiscountRate("A1", new DiscountValue(AmountFactory.of(7)), false, ids, c, false);
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) TestDb.value(c, "select DiscountRate from Customer where CustomerId = 1")));
        CustomerDbFactory.updateCardDiscountRate("B1", new DiscountValue(AmountFactory.of(9)), true, ids, c, false);
        assertEquals(0, new BigDecimal("9").compareTo((BigDecimal) TestDb.value(c, "select DiscountRate from Customer where CustomerId = 2")));
        // The call through A2 with the flag false leaves customer 1's rate at 7.
        CustomerDbFactory.updateCardDiscountRate("A2", new DiscountValue(AmountFactory.of(3)), false, ids, c, false);
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) TestDb.value(c, "select DiscountRate from Customer where CustomerId = 1")));
    }

    @Test
    void searchesCustomers() throws Exception {
        // DescType 1 rows hold ordered text pieces and DescType 10 rows hold fleet ids; FL-3 is
        // given to both customer 1 and customer 3.
        TestDb.run(c, "insert into CustomerDescription (CustomerId, DescType, Ordinal, Description) values"
                + " (1, 1, 0, 'Stała '), (1, 1, 1, ' Firma'), (2, 1, 0, 'Hurtownia'), (2, 2, 0, 'firma'),"
                + " (3, 1, 0, 'firma'), (2, 10, 0, 'FL-9'), (3, 10, 0, 'FL-3'), (1, 10, 0, 'FL-3')");
        // The plate search matches NumberOrg with its space; the spaceless KR5555 finds nothing.
        assertEquals(List.of("Anna"), names(CustomerDbFactory.readCustomersByLicensePlate(c, "KR 5555", ids, false)));
        assertEquals(List.of("Bolek"), names(CustomerDbFactory.readCustomersByLicensePlate(c, "GD 1", ids, false)));
        assertEquals(List.of(), names(CustomerDbFactory.readCustomersByLicensePlate(c, "KR5555", ids, false)));
        // Both customers sharing NIP 111 come back, the inactive one included.
        assertEquals(List.of("Anna", "Celina"), names(CustomerDbFactory.readCustomersByNip(c, "111", ids, false)));
        assertEquals(List.of("Anna"), names(CustomerDbFactory.readCustomersByNameAndAddress(c, "Anna", "Kraków", "Długa",
                "5", "30-001", ids, false)));
        // A house number of 6 instead of 5 matches no one.
        assertEquals(List.of(), names(CustomerDbFactory.readCustomersByNameAndAddress(c, "Anna", "Kraków", "Długa",
                "6", "30-001", ids, false)));
        // Customer 1's pieces trimmed and joined give StałaFirma, which contains AFIR when case is
        // ignored.
        assertEquals(List.of("Anna"), names(CustomerDbFactory.readCustomersByDescription(c, "AFIR", ids, false)));
        // Customer 3's text also contains r, yet only customers 1 and 2 are returned.
        assertEquals(List.of("Anna", "Bolek"), names(CustomerDbFactory.readCustomersByDescription(c, "r", ids, false)));
        // A unique fleet id resolves; one shared by two customers, or one absent, throws.
        assertEquals("Bolek", CustomerDbFactory.readCustomerByFleetId(c, ids, "FL-9", false).getString("Name"));
        assertThrows(ServiceException.class, () -> CustomerDbFactory.readCustomerByFleetId(c, ids, "FL-3", false));
        assertThrows(ServiceException.class, () -> CustomerDbFactory.readCustomerByFleetId(c, ids, "FL-0", false));
        // a customer whose texts are all empty passes the turn on to the next one
        TestDb.run(c, "update CustomerDescription set Description = null where CustomerId = 1 and DescType = 1");
        assertEquals(List.of("Bolek"), names(CustomerDbFactory.readCustomersByDescription(c, "Hurt", ids, false)));
    }

    @Test
    void savesACustomerWithItsCards() throws Exception {
        // Fresh ObjectIds stand for a card, account and customer not yet in the database; the
        // written record returns the ids that were stored.
        DataMap card = new DataMap().put("CustomerCardId", new ObjectId()).put("AccountId", new ObjectId())
                .put("AccountType", 0).put("AccountName", "Konto D").put("CardCode", "D1").put("CardType", 2)
                .put("Lock", false).put("Date", DateUtils.of(2099, 1, 31).toDate());
        DataMap data = new DataMap().put("CustomerId", new ObjectId()).put("Name", "Dorota").put("City", "Łódź")
                .put("ZIPCode", "90-001").put("Street", "Piotrkowska").put("House", "3").put("PhoneNumber", "500")
                .put("NIP", "444").put("BankName", null).put("BankAccount", null).put("IsPodmiotPowiazany", true)
                .put("Cards", new DataList(FieldType.STRUCT).add(card))
                .put("LicensePlates", new DataList(FieldType.STRUCT).add(new DataMap().put("NumberOrg", "EL 77")))
                .put("CarDriverNames", new DataList(FieldType.STRING).add("Ewa").add("Olek"))
                .put("CustomerPersonTypes", new DataList(FieldType.STRUCT).add(new DataMap().put("PersonTypeId", ids.toObjectId(5))))
                .put("CustomerConsents", new DataList(FieldType.STRUCT).add(new DataMap().put("consentId", ids.toObjectId(3))
                        .put("Version", "v1").put("Status", 1)));
        DataRecord saved = CustomerDbFactory.writeCustomer(data, c, "", false, false, ids, false, 0);
        ObjectId id = saved.getId("CustomerId");

        DataRecord read = CustomerDbFactory.readCustomerById(id, c, ids, true, false);
        assertEquals("Dorota", read.getString("Name"));
        assertEquals("Łódź", read.getString("City"));
        DataRecord readCard = (DataRecord) read.getList("Cards").get(0);
        assertEquals("D1", readCard.getString("CardCode"));
        // The written record lists its cards under CustomerCard, and that id matches the card read
        // back.
        assertEquals(readCard.getId("CustomerCardId"),
                ((DataRecord) saved.getList("CustomerCard").get(0)).getId("CustomerCardId"));
        assertEquals("Konto D", readCard.getString("AccountName"));
        assertFalse(readCard.getBoolean("Lock"));
        assertEquals("EL 77", ((DataRecord) read.getList("LicensePlates").get(0)).getString("NumberOrg"));
        assertEquals(2, read.getList("CarDriverNames").size());
        // IsPodmiotPowiazany true is stored as the text 1 in a DescType 19 description.
        assertEquals("1", TestDb.value(c, "select Description from CustomerDescription where DescType = 19"
                + " and CustomerId = " + id));
        assertEquals(185L, TestDb.value(c, "select sum(Type) from CustomerChangeLog where CustomerId = " + id));
        // The consent is given with the key consentId and stored under ConsentId 3.
        assertEquals(1, TestDb.value(c, "select Status from ConsentStatus where ConsentId = 3 and CustomerId = " + id));

        // The renamed copy is written back along with the card record taken from the read, whose
        // Lock was set to true.
        DataMap changed = new DataMap(read).put("Name", "Dorota S.");
        ((DataMap) readCard).put("Lock", true);
        CustomerDbFactory.writeCustomer(changed, c, "", false, false, ids, false, 0);
        DataRecord again = CustomerDbFactory.readCustomerById(id, c, ids, true, false);
        assertEquals("Dorota S.", again.getString("Name"));
        assertEquals(1, again.getList("Cards").size());
        assertTrue(((DataRecord) again.getList("Cards").get(0)).getBoolean("Lock"));
        // Rewriting keeps a single account for the customer and does not double the drivers.
        assertEquals(1L, TestDb.value(c, "select count(*) from CustomerAccount where CustomerId = " + id));
        assertEquals(2, again.getList("CarDriverNames").size());
    }

    @Test
    void deletesACustomer() {
        // Deleting marks the customer IsDeleted but leaves it readable; its card A1 then no longer
        // resolves, and other customers are unaffected.
        DataRecord deleted = CustomerDbFactory.deleteCustomerById(ids.toObjectId(1), c, false, ids);
        assertTrue(deleted.getBoolean("IsDeleted"));
        assertTrue(CustomerDbFactory.readCustomerById(ids.toObjectId(1), c, ids, false, false).getBoolean("IsDeleted"));
        assertEquals("Nie znaleziono klienta dla kodu karty: A1", refusal("A1", false));
        assertEquals("Bolek", CustomerDbFactory.readCustomerByCardCode(c, "B1", ids, false, false, false).getString("Name"));
    }

    @Test
    void importsCustomersByExternalId() throws Exception {
        // Card 120 with code E7 already belongs to customer 1 before the import brings a card with
        // the same code.
        TestDb.run(c, "insert into CustomerCard (CustomerCardId, CustomerId, AccountId, CardCode, IsActive) values"
                + " (120, 1, 10, 'E7', 1)");
        DataSyncLog log = new DataSyncLog(java.util.logging.Logger.getLogger("import"));
        DataMap erpCard = new DataMap().put("CardCode", "E7").put("CardType", 1).put("Lock", false)
                .put("ValidFrom", DateUtils.of(2024, 1, 1).toDate()).put("ValidUntil", DateUtils.of(2098, 1, 1).toDate());
        // The fleet id arrives as CentralnyIdentyfikatorFlotowy and is then found by
        // readCustomerByFleetId.
        DataMap erp = imported("ERP-7", "Eryk").put("CentralnyIdentyfikatorFlotowy", "FL-7")
                .put("Cards", new DataList(FieldType.STRUCT).add(erpCard));
        CustomerDbFactory.importCustomer(erp, c, "", false, false, ids, log, false);
        DataRecord eryk = CustomerDbFactory.readCustomerByExternalId("ERP-7", c, ids);
        assertEquals("Eryk", eryk.getString("Name"));
        assertEquals("Eryk", CustomerDbFactory.readCustomerByFleetId(c, ids, "FL-7", false).getString("Name"));

        // Reimporting the same external id updates the same customer id, keeps one card, and takes
        // the new end of validity, read back as Date.
        erp.put("Name", "Eryk Nowak").put("Cards", new DataList(FieldType.STRUCT)
                .add(new DataMap(erpCard).put("ValidUntil", DateUtils.of(2097, 1, 1).toDate())));
        CustomerDbFactory.importCustomer(erp, c, "", false, false, ids, log, false);
        DataRecord again = CustomerDbFactory.readCustomerByExternalId("ERP-7", c, ids);
        assertEquals(eryk.getId("CustomerId"), again.getId("CustomerId"));
        assertEquals("Eryk Nowak", again.getString("Name"));
        assertEquals(1, again.getList("Cards").size());
        assertEquals(2097, DateUtils.fromDate(((DataRecord) again.getList("Cards").get(0)).getDate("Date")).getYear());
        // The existing card row 120 still belongs to customer 1 after both imports.
        assertEquals(1, TestDb.value(c, "select CustomerId from CustomerCard where CustomerCardId = 120"));

        // Customer 3 gets the new external id, but as an inactive customer it is left out of the
        // active list.
        CustomerDbFactory.addExternalId(new DataMap().put("CustomerExtId", "E-3b").put("CustomerId", ids.toObjectId(3)), c, false);
        assertEquals("E-3b", CustomerDbFactory.readExternalId(ids.toObjectId(3), c, ids, false));
        assertEquals(List.of("E-1", "E-2", "ERP-7"), CustomerDbFactory.readActiveExternalIds(c, false));
        // Customers outside the list lose their place in the active list, so E-2 goes; deleting
        // ERP-7 by external id then leaves only E-1.
        CustomerDbFactory.deleteCustomersNotInList(new ArrayList<>(List.of("E-1", "ERP-7")), c, false);
        CustomerDbFactory.deleteCustomerByExternalId("ERP-7", c, false, ids);
        assertEquals(List.of("E-1"), CustomerDbFactory.readActiveExternalIds(c, false));

        // a new card that gives the end of its validity as Date keeps it
        CustomerDbFactory.importCustomer(imported("ERP-8", "Ewa").put("Cards", new DataList(FieldType.STRUCT)
                .add(new DataMap().put("CardCode", "E8").put("Lock", false).put("Date", DateUtils.of(2096, 1, 1).toDate()))),
                c, "", false, false, ids, log, false);
        assertEquals(2096, TestDb.value(c, "select year(ValidUntil) from CustomerCard where CardCode = 'E8'"));
    }

    @Test
    void importsWhomACustomerPaysFor() throws Exception {
        // Customers 4 and 3 hold DescType 8 values 1 and 2 before the import.
        TestDb.run(c, "insert into Customer (CustomerId, ExternalId, IsActive, Name) values (4, 'E-4', 1, 'Daria')");
        TestDb.run(c, "insert into CustomerDescription (CustomerId, DescType, Ordinal, Description) values"
                + " (4, 8, 0, '1'), (3, 8, 0, '2')");
        // Naming E-2 as payer for the imported E-1 gives customer 2 value 1 and clears customer
        // 4's 1, while customer 3's 2 stays.
        DataMap anna = imported("E-1", "Anna").put("KontrahentPlatnikiem", new DataList(FieldType.STRUCT).add(new DataMap().put("ExtId", "E-2")));
        CustomerDbFactory.importCustomer(anna, c, "", false, false, ids, new DataSyncLog(
                java.util.logging.Logger.getLogger("import")), false);
        assertEquals("1", TestDb.value(c, "select Description from CustomerDescription where CustomerId = 2 and DescType = 8"));
        assertEquals(null, TestDb.value(c, "select Description from CustomerDescription where CustomerId = 4 and DescType = 8"));
        assertEquals("2", TestDb.value(c, "select Description from CustomerDescription where CustomerId = 3 and DescType = 8"));
    }

    @Test
    void sendsChangedCustomersToAnotherDatabase() throws Exception {
        // The same name reopens the fixture database for each factory call here.
        String db = "customers" + databases;
        // Only customer 1 and account 20 change after the cutoff; FL-1 gives customer 1 a fleet id
        // to carry across.
        TestDb.run(c, "update Customer set LastUpdate = '2030-01-01' where CustomerId = 1");
        TestDb.run(c, "update CustomerAccount set LastUpdate = '2030-01-01' where AccountId = 20");
        TestDb.run(c, "insert into CustomerDescription (CustomerId, DescType, Ordinal, Description) values (1, 10, 0, 'FL-1')");
        // With the last flag true, the count rises to 2, because customer 2 is counted through its
        // changed account.
        assertEquals(1, CustomerDbFactory.countCustomersSince(TestDb.connect(db), DateUtils.of(2025, 1, 1), false));
        assertEquals(2, CustomerDbFactory.countCustomersSince(TestDb.connect(db), DateUtils.of(2025, 1, 1), true));

        // The flags off yield only customer 1, with all three of its cards, the inactive A0
        // included.
        ResultCursor changes = CustomerDbFactory.selectCustomersChangedSince(TestDb.connect(db), false, false, false,
                false, DateUtils.of(2025, 1, 1), ids);
        assertTrue(changes.next());
        DataRecord anna = changes.getRecord();
        assertFalse(changes.next());
        assertEquals(3, anna.getList("Cards").size());

        // A second, empty database receives the synced record; the counter moves on so the name is
        // unique.
        DbConnection other = TestDb.connect("customers" + ++databases);
        // Read back in the target: the active cards, the driver and the fleet id all arrive.
        CustomerDbFactory.writeCustomerFromSync(anna, other, "", WriteMode.SYNCHRONIZATION_WITH_CHECK, true, ids, true,
                false, LoggerFactory.getRootLogger());
        DataRecord copy = CustomerDbFactory.readCustomerById(ids.toObjectId(1), other, ids, false, false);
        assertEquals("Anna", copy.getString("Name"));
        assertEquals("Kraków", copy.getString("City"));
        assertEquals(List.of("A1", "A2"), codes(copy.getList("Cards")));
        assertEquals(List.of("Jan Kowalski"), List.of(copy.getList("CarDriverNames").get(0)));
        assertEquals("Anna", CustomerDbFactory.readCustomerByFleetId(other, ids, "FL-1", false).getString("Name"));

        // A link, a person type and a consent for customer 2 must travel with the full sync below.
        TestDb.run(c, "insert into AccountToAccount (NewAccountId, OldAccountId, LinkType) values (20, 10, 0)");
        TestDb.run(c, "insert into CustomerPersonType (CustomerId, PersonTypeId) values (2, 5)");
        TestDb.run(c, "insert into ConsentStatus (CustomerId, ConsentId, Version, Status, LastUpdate) values (2, 3, 'v1', 1, '2020-01-01')");
        // With both flags true, every customer is selected; each record is written with the last
        // flag true.
        ResultCursor all = CustomerDbFactory.selectCustomersForSync(true, true, TestDb.connect(db), ids);
        while (all.next()) {
            CustomerDbFactory.writeCustomerFromSync(all.getRecord(), other, "", WriteMode.SYNCHRONIZATION_WITH_CHECK,
                    true, ids, true, true, LoggerFactory.getRootLogger());
        }
        assertEquals(10, TestDb.value(other, "select OldAccountId from AccountToAccount where NewAccountId = 20"));
        assertEquals(5, TestDb.value(other, "select PersonTypeId from CustomerPersonType where CustomerId = 2"));
        assertEquals("v1", TestDb.value(other, "select Version from ConsentStatus where CustomerId = 2"));
        // In the target, customer 2's detailed read shows B1 as its only card.
        assertEquals(List.of("B1"), codes(CustomerDbFactory.readCustomerById(ids.toObjectId(2), other, ids, true, false).getList("Cards")));

        // The target copy is made newer and renamed; regenerating from the older record keeps the
        // newer name and leaves no open transaction.
        TestDb.run(other, "update Customer set LastUpdate = '2040-01-01', Name = 'Anna N.' where CustomerId = 1");
        CustomerDbFactory.writeCustomerFromSync(anna, other, "", WriteMode.REGENERATEDATABASE, true, ids, true,
                false, LoggerFactory.getRootLogger());
        assertFalse(other.isInTransaction());
        assertEquals("Anna N.", TestDb.value(other, "select Name from Customer where CustomerId = 1"));
        other.close();
    }

    /** A customer as the central system sends it. */
    private static DataMap imported(String externalId, String name) {
        // BankName and BankAccount are put as explicit nulls next to the address and contact
        // fields.
        return new DataMap().put("CustomerExtId", externalId).put("Name", name).put("City", "Opole")
                .put("ZIPCode", "45-001").put("Street", "Ozimska").put("PhoneNumber", "900").put("NIP", "777")
                .put("BankName", null).put("BankAccount", null);
    }

    /**
     * Keeps the order in which the factory returns customers, and the tests compare ordered lists,
     * so that order counts.
     */
    private static List<String> names(DataRecord[] customers) {
        ArrayList<String> names = new ArrayList<>();
        for (DataRecord customer : customers) {
            names.add(customer.getString("Name"));
        }
        return names;
    }

    /**
     * Sorts the codes in natural order, so the checks do not depend on the order cards are read
     * in.
     */
    private static List<String> codes(RecordList cards) {
        ArrayList<String> codes = new ArrayList<>();
        for (int i = 0; i < cards.size(); i++) {
            codes.add(((DataRecord) cards.get(i)).getString("CardCode"));
        }
        codes.sort(null);
        return codes;
    }
}
