/*
 * Checks that ConfigDataSync saves company and store settings to a test database and loads them
 * back, including bank accounts, their mapping to local currency ids and a BDO number seeded in
 * the Config table. It also checks that a second save replaces the whole section and that a failed
 * save rolls back and closes its connection. Each save and load gets a new connection to the same
 * named database from PremiumTestDb, so a load sees what the earlier call left stored.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import unnamed.ConfigException;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.FieldType;
import unnamed.RecordList;

class ConfigDataSyncTest {

    /**
     * Builds one bank account entry; currencyExtId is the currency's external id, which a load
     * maps to the local CurrencyId, and may be null.
     */
    private static DataMap account(String bank, String number, int isDefault, Integer currencyExtId) {
        return new DataMap().put("BankNazwa", bank).put("Nazwa", "Rachunek " + number).put("Numer", number)
                .put("Domyslne", isDefault).put("WalId", currencyExtId);
    }

    @Test
    void savesAndLoadsCompanyAndStoreData() throws Exception {
        String db = "premiumconfigdata";
        DbConnection c = PremiumTestDb.connect(db);
        // Currency 7 has external id '978', so the account sent with 978 loads with CurrencyId 7,
        // while 840 matches no currency and loads without one, like the account with null.
        PremiumTestDb.run(c, "INSERT INTO Currency (CurrencyId, Name, Code, Rate, ExternalId, Creation, LastUpdate) "
                + "VALUES (7, 'Euro', 'EUR', 4.3, '978', '2020-01-01', '2020-01-01')");
        // The BDO number is stored straight in Config under group _pcm and comes back through the
        // load as field "bdo".
        PremiumTestDb.run(c, "INSERT INTO Config (ParamGroup, ParamName, Ordinal, ParamValue) "
                + "VALUES ('_pcm', 'registerNumberBDO', 0, '000123456')");
        DataList accounts = new DataList(FieldType.STRUCT);
        accounts.add(account("Bank A", "11 1111", 0, null));
        accounts.add(account("Bank B", "22 2222", 1, 978));
        accounts.add(account("Bank C", "33 3333", 0, 840));
        DataMap company = new DataMap().put("Name", "Firma Sp. z o.o.").put("Number", 12).put("City", "Kraków")
                .put("NIP", "1234567890").put("BankName", "Inny bank").put("Email", "biuro@firma.pl")
                .put("Unknown", "pominięte").put("KontoBankowe", accounts);
        ConfigDataSync.saveCompanyData(c, company);

        // The boolean picks the section: true for company data, false for store data.
        DataMap loaded = ConfigDataSync.loadCompanyOrStoreData(PremiumTestDb.connect(db), true);
        assertEquals("Firma Sp. z o.o.", loaded.getString("Name"));
        assertEquals(12, loaded.getInteger("Number"));
        // Fields never saved load as defaults: Rola as 0 and Street as an empty string.
        assertEquals(0, loaded.getInteger("Rola"));
        assertEquals("", loaded.getString("Street"));
        assertEquals("000123456", loaded.getString("bdo"));
        assertFalse(loaded.hasField("Unknown"));
        // The default account overrides BankName and BankAccount; currencies are local ids.
        assertEquals("Bank B", loaded.getString("BankName"));
        assertEquals("22 2222", loaded.getString("BankAccount"));
        RecordList list = loaded.getList("KontoBankowe");
        assertEquals(3, list.size());
        assertFalse(((DataRecord) list.get(0)).hasField("CurrencyId"));
        assertEquals(7, ((DataRecord) list.get(1)).getInt("CurrencyId"));
        assertFalse(((DataRecord) list.get(2)).hasField("CurrencyId"));

        // A second save replaces the section: a field left out is cleared, the number is kept.
        ConfigDataSync.saveCompanyData(PremiumTestDb.connect(db), new DataMap().put("Name", "Nowa nazwa"));
        DataMap again = ConfigDataSync.loadCompanyOrStoreData(PremiumTestDb.connect(db), true);
        assertEquals("", again.getString("City"));
        assertFalse(again.hasField("Email"));
        assertEquals(12, again.getInteger("Number"));
        assertEquals(0, again.getList("KontoBankowe").size());

        // Saving the store must leave the company section untouched, as the last assertion checks.
        ConfigDataSync.saveStoreData(PremiumTestDb.connect(db), new DataMap().put("Name", "Sklep 1").put("Rola", 2));
        DataMap store = ConfigDataSync.loadCompanyOrStoreData(PremiumTestDb.connect(db), false);
        assertEquals("Sklep 1", store.getString("Name"));
        assertEquals(2, store.getInteger("Rola"));
        assertEquals("Nowa nazwa", ConfigDataSync.loadCompanyOrStoreData(PremiumTestDb.connect(db), true)
                .getString("Name"));
    }

    @Test
    void aFailedSaveRollsBackAndClosesTheConnection() throws Exception {
        String db = "premiumconfigdata2";
        DbConnection c = PremiumTestDb.connect(db);
        ConfigDataSync.saveStoreData(c, new DataMap().put("Name", "Sklep").put("City", "Gdańsk"));
        DbConnection second = PremiumTestDb.connect(db);
        // "nie liczba" is no number for the numeric Number field, so the save throws
        // ConfigException.
        assertThrows(ConfigException.class, () -> ConfigDataSync.saveStoreData(second,
                new DataMap().put("City", "Poznań").put("Number", "nie liczba")));
        // The failed save closes the connection it was given, so a caller cannot reuse it
        // afterwards.
        assertTrue(second.getJdbcConnection().isClosed());
        // Name and City keep their first values, so the City change sent in the failed save was
        // rolled back.
        DataMap store = ConfigDataSync.loadCompanyOrStoreData(PremiumTestDb.connect(db), false);
        assertEquals("Sklep", store.getString("Name"));
        assertEquals("Gdańsk", store.getString("City"));
    }
}
