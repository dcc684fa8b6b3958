/*
 * Tests UnitNameDbLib writes in each WriteMode, its incremental reads by LastUpdate, its
 * delete-marking and its name lookup. The records come from unit(), which fixes Precission and the
 * Creation stamp and takes LastUpdate as a parameter. Writes return the stored record, whose
 * UnitNameId the assertions follow. The incremental reads and counts are given connections of
 * their own from TestDb.connect().
 */
package pl.com.galnolix.pos72db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.DbQueryException;
import unnamed.IdConverter;
import unnamed.IdSequenceFactory;
import unnamed.ObjectId;
import unnamed.ResultCursor;

class UnitNameDbLibTest {

    private static final IdConverter IDS = IdSequenceFactory.getConverter();

    /**
     * Builds a complete row. A null lastUpdate is used for the modes that do not compare stamps.
     */
    private static DataMap unit(ObjectId id, String name, DateSource lastUpdate) {
        DataMap r = new DataMap();
        r.put("UnitNameId", id);
        r.put("Name", name);
        r.put("Precission", 3);
        r.put("IsDeleted", false);
        r.put("Creation", DateUtils.of(2020, 1, 1));
        r.put("LastUpdate", lastUpdate);
        return r;
    }

    /**
     * Drains the cursor and keeps its order, so tests can check the order of a read.
     */
    private static List<String> names(ResultCursor cursor) {
        List<String> names = new ArrayList<>();
        while (cursor.next()) {
            names.add(cursor.getRecord().getString("Name"));
        }
        return names;
    }

    @Test
    void savesInEachWriteMode() throws Exception {
        DbConnection c = TestDb.connect();
        // In NORMAL mode an empty id becomes a new id, which is returned in the written record.
        ObjectId kg = UnitNameDbLib.writeUnitName(unit(new ObjectId(), "kg-u", null), c, "test", WriteMode.NORMAL,
                false, true).getObjectId("UnitNameId");
        assertFalse(kg.isEmpty());
        // Writing the same id again in NORMAL mode updates the row, so the read sees the new name.
        UnitNameDbLib.writeUnitName(unit(kg, "kilogram-u", null), c, "test", WriteMode.NORMAL, false, true);
        DataRecord read = UnitNameDbLib.readUnitNameById(kg, c, IDS, false);
        assertEquals("kilogram-u", read.getString("Name"));
        assertEquals(3, read.getInt("Precission"));
        // ExternalId was never put in the record, and it is read back as an empty string, not
        // null.
        assertEquals("", read.getString("ExternalId"));

        ObjectId m = new ObjectId(7101);
        // SYNCHRONIZATION keeps the id the caller gives. A second write with the same id throws
        // DbQueryException, so this mode inserts without checking whether the row exists.
        assertEquals(m, UnitNameDbLib.writeUnitName(unit(m, "m-u", null), c, "test", WriteMode.SYNCHRONIZATION, true,
                true).getObjectId("UnitNameId"));
        assertThrows(DbQueryException.class, () -> UnitNameDbLib.writeUnitName(unit(m, "m-u", null), c, "test",
                WriteMode.SYNCHRONIZATION, true, true));

        ObjectId l = new ObjectId(7102);
        // SYNCHRONIZATION_WITH_CHECK updates on the second write instead of failing. The Creation
        // stamp from the record is still stored afterwards.
        UnitNameDbLib.writeUnitName(unit(l, "l-u", null), c, "test", WriteMode.SYNCHRONIZATION_WITH_CHECK, true, true);
        UnitNameDbLib.writeUnitName(unit(l, "litr-u", null), c, "test", WriteMode.SYNCHRONIZATION_WITH_CHECK, true,
                true);
        assertEquals("litr-u", UnitNameDbLib.readUnitNameById(l, c, IDS, false).getString("Name"));
        // The timestamp's string form is cut to its first ten characters, the date part.
        assertEquals("2020-01-01", TestDb.value(c, "select Creation from UnitName where UnitNameId=7102").toString()
                .substring(0, 10));

        // REGENERATEDATABASE keeps a stored row changed later than the record, else writes its LastUpdate
        UnitNameDbLib.writeUnitName(unit(l, "old-u", DateUtils.of(2020, 5, 1)), c, "test",
                WriteMode.REGENERATEDATABASE, true, true);
        // The record's stamp is older than the stored row's stamp, so the name stays "litr-u".
        assertEquals("litr-u", UnitNameDbLib.readUnitNameById(l, c, IDS, false).getString("Name"));
        UnitNameDbLib.writeUnitName(unit(l, "new-u", DateUtils.of(2096, 5, 1)), c, "test",
                WriteMode.REGENERATEDATABASE, true, true);
        // A far-future stamp beats the stored one, so the name is replaced and the record's own
        // LastUpdate is stored as given.
        assertEquals("new-u", UnitNameDbLib.readUnitNameById(l, c, IDS, false).getString("Name"));
        assertEquals(DateUtils.of(2096, 5, 1).toDate(), UnitNameDbLib.readUnitNameById(l, c, IDS, false)
                .getDate("LastUpdate"));
        c.close();
    }

    @Test
    void aUnitDeletedByItsExternalIdIsStampedForTheIncrementalReads() throws Exception {
        DbConnection c = TestDb.connect();
        ObjectId id = new ObjectId(7120);
        // put returns the map, so the ExternalId can be added in the same expression.
        UnitNameDbLib.writeUnitName(unit(id, "szt-x", DateUtils.of(2020, 1, 1)).put("ExternalId", "JM-X"), c, "test",
                WriteMode.REGENERATEDATABASE, true, true);
        // Besides setting IsDeleted, deleting by external id moves LastUpdate past the record's
        // stamp, so a read since that stamp picks up the deletion.
        UnitNameDbLib.deleteByExternalId("JM-X", c, false);
        DataRecord read = UnitNameDbLib.readUnitNameById(id, c, IDS, false);
        assertTrue(read.getBoolean("IsDeleted"));
        assertTrue(read.getDate("LastUpdate").after(DateUtils.of(2020, 1, 1).toDate()));
        c.close();
    }

    @Test
    void readsSinceLastUpdateAndDeletes() throws Exception {
        DbConnection c = TestDb.connect();
        // szt-b is written first with the later stamp, yet the read below expects szt-a first.
        UnitNameDbLib.writeUnitName(unit(new ObjectId(7111), "szt-b", DateUtils.of(2097, 2, 1)), c, "test",
                WriteMode.REGENERATEDATABASE, true, true);
        UnitNameDbLib.writeUnitName(unit(new ObjectId(7110), "szt-a", DateUtils.of(2097, 1, 1)), c, "test",
                WriteMode.REGENERATEDATABASE, true, true);
        DateSource since = DateUtils.of(2097, 1, 1);
        // The cut-off equals szt-a's stamp exactly, and szt-a is still returned, so a row stamped
        // at the cut-off counts.
        assertEquals(List.of("szt-a", "szt-b"), names(UnitNameDbLib.readUnitNamesSinceLastUpdate(TestDb.connect(), IDS,
                true, since)));
        assertEquals(2, UnitNameDbLib.countUnitNamesSinceLastUpdate(TestDb.connect(), since));

        // markUnitNameDeleted returns the updated record with IsDeleted already set.
        DataRecord deleted = UnitNameDbLib.markUnitNameDeleted(new ObjectId(7110), c, true);
        assertTrue(deleted.getBoolean("IsDeleted"));
        assertTrue(UnitNameDbLib.readUnitNameById(new ObjectId(7110), c, IDS, false).getBoolean("IsDeleted"));
        // readAllUnitNames leaves out deleted units, so szt-a is missing from it.
        List<String> active = names(UnitNameDbLib.readAllUnitNames(TestDb.connect(), IDS));
        assertTrue(active.contains("szt-b"));
        assertFalse(active.contains("szt-a"));
        // The upper-case name "SZT-B" finds "szt-b", so the lookup by name ignores case.
        assertEquals(new ObjectId(7111), UnitNameDbLib.findIdByName("SZT-B", c, IDS, true));
        c.close();
    }
}
