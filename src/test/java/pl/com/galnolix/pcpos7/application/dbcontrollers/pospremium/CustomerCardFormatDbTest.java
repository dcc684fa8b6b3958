/*
 * Exercises CustomerCardFormatDb on test databases: writing card formats under each WriteMode,
 * reading single records and lists, soft deletion, export and counting by update date. The first
 * test follows one id through several modes and checks which write wins, including the age check
 * of REGENERATEDATABASE. The second test uses the exchange path keyed by an external id, checking
 * that a repeated send updates rather than duplicates until the row is deleted, and that an empty
 * external id is rejected.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pl.com.galnolix.pos72db.WriteMode;
import unnamed.ConfigException;
import unnamed.DataExchangeException;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.IdConverter;
import unnamed.IdSequenceFactory;
import unnamed.ObjectId;
import unnamed.RecordList;
import unnamed.ResultCursor;

class CustomerCardFormatDbTest {

    /**
     * The shared id converter passed to the read and write calls.
     */
    private static final IdConverter IDS = IdSequenceFactory.getConverter();

    /**
     * Builds a complete format record; year sets both Creation and LastUpdate to the first of
     * January of that year, so the REGENERATEDATABASE writes below differ only in how old the
     * record is.
     */
    private static DataMap format(ObjectId id, String name, int year) {
        return new DataMap().put("CustomerCardFormatId", id).put("Name", name).put("Mask", "99####").put("Code", "K")
                .put("Discount", "5").put("Prefix", "99").put("Date", "").put("CodeType", 1).put("Control", "EAN")
                .put("isDeleted", false).put("Creation", DateUtils.of(year, 1, 1).toDate())
                .put("LastUpdate", DateUtils.of(year, 1, 1).toDate());
    }

    @Test
    void writesFormatsInEachModeAndReadsThemBack() throws Exception {
        DbConnection c = PremiumTestDb.connect("premiumcards");
        // A new ObjectId in NORMAL mode inserts, and the returned record carries the id actually
        // stored.
        ObjectId id = CustomerCardFormatDb.writeCardFormat(c, format(new ObjectId(), "Stała", 2020), WriteMode.NORMAL,
                false, IDS).getId("CustomerCardFormatId");
        // The same id again in NORMAL mode updates the existing row.
        CustomerCardFormatDb.writeCardFormat(c, format(id, "Stała 2", 2020), WriteMode.NORMAL, false, IDS);
        DataRecord read = CustomerCardFormatDb.readCardFormat(c, id, IDS, false);
        assertEquals("Stała 2", read.getString("Name"));
        assertEquals("99####", read.getString("Mask"));
        // The read record names the flag IsDeleted, while the written one used isDeleted.
        assertFalse(read.getBoolean("IsDeleted"));

        // A known id is updated with the check; REGENERATEDATABASE leaves a row stored later alone.
        CustomerCardFormatDb.writeCardFormat(c, format(id, "Z kontrolą", 2020), WriteMode.SYNCHRONIZATION_WITH_CHECK,
                false, IDS);
        // This copy is older than the stored row, so the stored name stays.
        CustomerCardFormatDb.writeCardFormat(c, format(id, "Stara kopia", 2001), WriteMode.REGENERATEDATABASE, false,
                IDS);
        assertEquals("Z kontrolą", CustomerCardFormatDb.readCardFormat(c, id, IDS, false).getString("Name"));
        // This copy is newer than the stored row, so it replaces it.
        CustomerCardFormatDb.writeCardFormat(c, format(id, "Odtworzona", 2099), WriteMode.REGENERATEDATABASE, false,
                IDS);
        assertEquals("Odtworzona", CustomerCardFormatDb.readCardFormat(c, id, IDS, false).getString("Name"));

        // NORMAL with an id the table lacks inserts under that id; SYNCHRONIZATION always inserts anew.
        ObjectId given = new ObjectId(id.intValue() + 50);
        CustomerCardFormatDb.writeCardFormat(c, format(given, "Podany", 2020), WriteMode.NORMAL, false, IDS);
        assertTrue(CustomerCardFormatDb.existsCardFormat(c, given, IDS));
        ObjectId synced = CustomerCardFormatDb.writeCardFormat(c, format(given, "Kopia", 2020),
                WriteMode.SYNCHRONIZATION, false, IDS).getId("CustomerCardFormatId");
        // SYNCHRONIZATION ignores the given id and stores the record under a newly issued, larger
        // one.
        assertTrue(synced.intValue() > given.intValue());

        // deleteCardFormat returns a record whose first field is CardFormatId.
        assertEquals("CardFormatId", CustomerCardFormatDb.deleteCardFormat(c, given).fields().next().getName());
        // Deletion is soft: the row can still be read and carries the deleted flag.
        assertTrue(CustomerCardFormatDb.readCardFormat(c, given, IDS, false).getBoolean("IsDeleted"));
        ResultCursor active = CustomerCardFormatDb.readCardFormatList(c, false, IDS);
        int count = 0;
        while (active.next()) {
            assertFalse(active.getRecord().getId("CustomerCardFormatId").equals(given));
            count++;
        }
        // Three formats exist (the first id, given and synced); the active list skips the deleted
        // one, leaving 2.
        assertEquals(2, count);
        RecordList exported = CustomerCardFormatDb.exportCardFormatList(c, false);
        // The export includes the deleted row too, marked IsActive 0 in the second entry.
        assertEquals(3, exported.size());
        assertEquals(0, ((DataRecord) exported.get(1)).getInt("IsActive"));
        // All three formats were last updated after the given date.
        assertEquals(3, CustomerCardFormatDb.countFormatsSinceLastUpdate(c, DateUtils.of(2000, 1, 1), false));
        // An unknown id throws ConfigException rather than returning an empty record.
        assertThrows(ConfigException.class, () -> CustomerCardFormatDb.readCardFormat(c, new ObjectId(999), IDS, false));
    }

    @Test
    void exchangeWritesByExternalIdAndDeletes() throws Exception {
        DbConnection c = PremiumTestDb.connect("premiumcards2");
        // No local id, only the external id CF1, which the exchange writes are keyed by.
        DataMap sent = format(null, "Z centrali", 2020).put("CardFormatExtId", "CF1");
        CustomerCardFormatDb.writeCardFormatExternal(c, sent, false);
        // A second send with the same external id updates the existing row, so the count stays 1.
        CustomerCardFormatDb.writeCardFormatExternal(c, sent.put("Name", "Poprawiony"), false);
        assertEquals(1L, PremiumTestDb.value(c, "SELECT COUNT(*) FROM CustomerCardFormat"));
        assertEquals("Poprawiony", PremiumTestDb.value(c, "SELECT Name FROM CustomerCardFormat WHERE ExternalId = 'CF1'"));
        CustomerCardFormatDb.deleteCardFormatByExternalId("CF1", c, false);
        // Deleting by external id only deactivates the row.
        assertEquals(0, PremiumTestDb.value(c, "SELECT IsActive FROM CustomerCardFormat"));
        // The external id held only by an inactive row: the next send inserts a second row.
        CustomerCardFormatDb.writeCardFormatExternal(c, sent, false);
        assertEquals(2L, PremiumTestDb.value(c, "SELECT COUNT(*) FROM CustomerCardFormat"));
        // An empty external id is rejected with DataExchangeException.
        assertThrows(DataExchangeException.class,
                () -> CustomerCardFormatDb.writeCardFormatExternal(c, sent.put("CardFormatExtId", ""), false));
    }
}
