package pl.com.galnolix.pos72db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.IdConverter;
import unnamed.IdSequenceFactory;
import unnamed.RecordList;

class CustomerDbFactoryTest {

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
        CustomerDbFactory.setIdMapper(ids);
        TestDb.run(c, "insert into DiscountLevel (LevelNumber, DiscountRate) values (2, 5)");
        TestDb.run(c, "insert into Customer (CustomerId, ExternalId, IsActive, Name, Town, PostalCode, Street, House,"
                + " Nip, Phone, LevelNumber, ShopNumber, IsCentralStore, LastUpdate) values"
                + " (1, 'E-1', 1, 'Anna', 'Kraków', '30-001', 'Długa', '5', '111', '600', 2, 7, 0, '2020-01-01'),"
                + " (2, 'E-2', 1, 'Bolek', 'Gdańsk', '80-001', 'Krótka', '1', '222', '700', null, 0, 1, '2020-01-01'),"
                + " (3, 'E-3', 0, 'Celina', 'Kraków', '30-001', 'Długa', '5', '111', '800', null, 0, 0, '2020-01-01')");
        TestDb.run(c, "insert into CustomerAccount (AccountId, CustomerId, Type, IsActive, Name) values"
                + " (10, 1, 0, 1, 'Konto A'), (20, 2, 0, 1, 'Konto B'), (30, 3, 0, 1, 'Konto C')");
        TestDb.run(c, "insert into CustomerCard (CustomerCardId, CustomerId, AccountId, CardCode, CardType, IsActive,"
                + " ValidFrom, ValidUntil) values (100, 1, 10, 'A1', 1, 1, '2020-01-01', '2099-12-31'),"
                + " (101, 1, 10, 'A2', 0, 1, null, null), (102, 1, 10, 'A0', 0, 0, null, null),"
                + " (200, 2, 20, 'B1', 0, 1, '2020-01-01', '2099-12-31'), (300, 3, 30, 'C1', 0, 1, null, null)");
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
    void readsACustomerWithItsCards() {
        DataRecord anna = CustomerDbFactory.readCustomerById(ids.toObjectId(1), c, ids, false, false);
        assertEquals(ids.toObjectId(1), anna.getId("CustomerId"));
        assertEquals("Anna", anna.getString("Name"));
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
        assertEquals("KR 1234", ((DataRecord) plates.get(0)).getString("NumberOrg"));
        assertEquals(100, ((DataRecord) plates.get(0)).getInteger("CustomerCardId"));

        DataRecord detail = CustomerDbFactory.readCustomerById(ids.toObjectId(1), c, ids, true, false);
        assertEquals(List.of("A0", "A1", "A2"), codes(detail.getList("Cards")));
        DataRecord card = (DataRecord) detail.getList("Cards").get(0);
        assertEquals(ids.toObjectId(10), card.getId("AccountId"));
        assertEquals("Konto A", card.getString("AccountName"));

        List<DataRecord> central = CustomerDbFactory.readCentralStoreCustomers(c, ids, true, false);
        assertEquals(1, central.size());
        assertEquals("Bolek", central.get(0).getString("Name"));
    }

    private static List<String> codes(RecordList cards) {
        java.util.ArrayList<String> codes = new java.util.ArrayList<>();
        for (int i = 0; i < cards.size(); i++) {
            codes.add(((DataRecord) cards.get(i)).getString("CardCode"));
        }
        codes.sort(null);
        return codes;
    }
}
