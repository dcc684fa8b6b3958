/*
 * Exercises dictionary entity classes against a test database. Countries go through a full save,
 * lookup, update and change-tracking cycle. Currencies and receipt bills are inserted with raw SQL
 * and read back through their finders. Consent texts are saved as ordered parts whose joined text
 * is the full consent. Each test opens its own connection from TestDb and closes it at the end.
 * Date checks set LastUpdate by hand so that only the touched row matches the cutoff.
 */
package pl.com.galnolix.pos72db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.ResultCursor;

class DictionaryTest {

    @Test
    void savesAndReadsCountries() throws Exception {
        DbConnection c = TestDb.connect();
        Country country = new Country();
        country.setCode("PLX");
        country.setName("Polska");
        country.setIsActive(1);
        country.setExternalId("K-PL");
        country.save(true, c, true);
        // The id is filled in by save, so it is read only afterwards and then used to reach the
        // same row through the other finders.
        Integer id = country.getCountryId();
        assertNotNull(id);

        Country read = Country.findByCode(c, "PLX", true);
        read.setName("Rzeczpospolita");
        read.save(true, c, true);
        assertEquals("Rzeczpospolita", Country.findById(c, id, true).getName());
        assertEquals("PLX", Country.findByExternalId(c, "K-PL", true).getCode());
        assertTrue(Country.listAll(c, true, true).stream().anyMatch(k -> id.equals(k.getCountryId())));
        assertEquals("Rzeczpospolita", ((Country) read.clone()).getName());
        // A negative id matches no row, so the finder returns null.
        assertNull(Country.findById(c, -5, true));

        // LastUpdate is set directly to the cutoff date used below, so a count of 1 means the
        // filter includes rows equal to the cutoff and no other country carries such a date.
        TestDb.run(c, "update Country set LastUpdate='2093-01-01' where CountryId=" + id);
        assertEquals(1, Country.countSinceLastUpdate(c, DateUtils.of(2093, 1, 1), true));
        ResultCursor since = Country.queryUpdatedSince(c, true, DateUtils.of(2093, 1, 1), true);
        assertTrue(since.next());
        assertEquals("PLX", since.getRecord().getString("Code"));
        c.close();
    }

    @Test
    void readsCurrenciesConsentsAndReceiptBills() throws Exception {
        DbConnection c = TestDb.connect();
        TestDb.run(c, "insert into Currency (IsActive, Name, Code, Rate, ExternalId, Creation, LastUpdate)"
                + " values (1, 'Euro', 'EUR', 4.3, 'W-EUR', getdate(), getdate())");
        Currency euro = Currency.findByExternalId(c, "W-EUR", true);
        assertEquals(TestDb.value(c, "select CurrencyId from Currency where Code='EUR'"), euro.getCurrencyId());
        assertEquals(euro.getCurrencyId(), ((Currency) euro.clone()).getCurrencyId());
        assertNull(Currency.findByExternalId(c, "none", true));

        // Consent 3 version v1 is stored as parts with ordinals 0 and 1. loadText joins them in
        // ordinal order, so the trailing space of part 0 is what separates the two words.
        for (int ordinal = 0; ordinal < 2; ordinal++) {
            Consent part = new Consent();
            part.setConsentId(3);
            part.setVersion("v1");
            part.setOrdinal(ordinal);
            part.setText(ordinal == 0 ? "Zgoda na " : "przetwarzanie");
            part.setExternalId("Z3-" + ordinal);
            part.setLastUpdate(DateUtils.of(2092, 1, 1));
            part.save(true, c, true);
        }
        assertEquals("Zgoda na przetwarzanie", Consent.loadText(c, 3, "v1"));
        Consent first = Consent.findByExternalId(c, "Z3-0", false);
        // Only part 0 is rewritten, so the start of the joined text changes while part 1 stays as
        // it was.
        first.setText("Zgoda na marketing i ");
        first.save(true, c, true);
        assertEquals("Zgoda na marketing i przetwarzanie", Consent.loadText(c, 3, "v1"));
        TestDb.run(c, "update ConsentText set LastUpdate='2092-01-01' where ConsentId=3 and Ordinal=1");
        assertEquals(1, Consent.countSinceLastUpdate(c, DateUtils.of(2092, 1, 1)));
        ResultCursor since = Consent.findSinceLastUpdate(c, DateUtils.of(2092, 1, 1));
        assertTrue(since.next());
        // The key joins consent id, version and ordinal with semicolons, so part 1 of consent 3 v1
        // formats as 3;v1;1.
        assertEquals("3;v1;1", Consent.formatKey(since.getRecord().getInteger("ConsentId"),
                since.getRecord().getString("Version"), since.getRecord().getInteger("Ordinal")));

        // The bill is inserted without an interest value, so getInterest returns null. The Value
        // keeps both decimal places when printed.
        TestDb.run(c, "insert into ReceiptBill (ReceiptId, PosId, Value, Fee, Issuer, Type) values (55, 2, 120.50, 1.20, 'Energa', 2)");
        List<ReceiptBill> bills = ReceiptBill.findByReceiptAndPos(c, 55, 2);
        assertEquals(1, bills.size());
        assertEquals("120.50", bills.get(0).getValue().toString());
        assertNull(bills.get(0).getInterest());
        assertEquals(" energetyczny", ReceiptBill.typeLabel(bills.get(0).getType()));
        c.close();
    }
}
