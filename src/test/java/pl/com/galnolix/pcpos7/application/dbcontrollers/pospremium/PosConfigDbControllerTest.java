/*
 * Tests PosConfigDbController against test databases in two steps. The first test covers PosGroup
 * writes in each WriteMode and the reads of groups. The second covers the parameter store,
 * addressed either by POS name or by group id. The LONG value is shown to be stored as three
 * PosConfigParam rows, read back whole, and listed in parts numbered by Ordinal. Later steps in
 * each test depend on rows left by earlier ones, so their order matters.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import pl.com.galnolix.pos72db.WriteMode;
import unnamed.ConfigException;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.IdConverter;
import unnamed.IdSequenceFactory;
import unnamed.ObjectId;
import unnamed.ResultCursor;

class PosConfigDbControllerTest {

    private static final IdConverter IDS = IdSequenceFactory.getConverter();
    /**
     * 600 characters made of three distinct runs, so a value joined in the wrong order or missing
     * a part would not equal it.
     */
    private static final String LONG = "A".repeat(255) + "B".repeat(255) + "C".repeat(90);

    /**
     * Builds a PosGroup row with both stamps at the start of the given year, so a
     * REGENERATEDATABASE write can be older or newer than the stored row.
     */
    private static DataMap group(ObjectId id, String name, boolean deleted, int year) {
        return new DataMap().put("PosGroupId", id).put("Name", name).put("IsDeleted", deleted)
                .put("Creation", DateUtils.of(year, 1, 1).toDate()).put("LastUpdate", DateUtils.of(year, 1, 1).toDate());
    }

    /**
     * Reads the name with plain SQL, so the checks do not rely on the controller's own reads.
     */
    private static Object groupName(DbConnection c, int id) throws Exception {
        return PremiumTestDb.value(c, "SELECT Name FROM PosGroup WHERE PosGroupId = " + id);
    }

    @Test
    void writesPosGroupsInEachMode() throws Exception {
        DbConnection c = PremiumTestDb.connect("premiumposconfig");
        // In NORMAL mode the id to use afterwards is the one in the returned record.
        ObjectId id = PosConfigDbController.writePosGroup(c, group(new ObjectId(), "Sklep", false, 2020), "admin",
                WriteMode.NORMAL, false, false).getId("PosGroupId");
        // Writing IsDeleted true renames the same row and stores IsActive 0.
        PosConfigDbController.writePosGroup(c, group(id, "Sklep A", true, 2020), "admin", WriteMode.NORMAL, false, false);
        assertEquals("Sklep A", groupName(c, id.intValue()));
        assertEquals(0, PremiumTestDb.value(c, "SELECT IsActive FROM PosGroup WHERE PosGroupId = " + id.intValue()));

        ObjectId given = new ObjectId(70);
        // With SYNCHRONIZATION, id 70 is inserted once; a second write of the same id fails
        // without leaving a transaction open.
        PosConfigDbController.writePosGroup(c, group(given, "Z centrali", false, 2020), "", WriteMode.SYNCHRONIZATION,
                true, false);
        assertThrows(ConfigException.class, () -> PosConfigDbController.writePosGroup(c, group(given, "Drugi", false,
                2020), "", WriteMode.SYNCHRONIZATION, true, false));
        assertFalse(c.isInTransaction());
        // SYNCHRONIZATION_WITH_CHECK overwrites 70 and inserts 71.
        PosConfigDbController.writePosGroup(c, group(given, "Z kontrolą", false, 2020), "",
                WriteMode.SYNCHRONIZATION_WITH_CHECK, true, false);
        PosConfigDbController.writePosGroup(c, group(new ObjectId(71), "Nowa", false, 2020), "",
                WriteMode.SYNCHRONIZATION_WITH_CHECK, true, false);
        assertEquals("Z kontrolą", groupName(c, 70));
        assertEquals("Nowa", groupName(c, 71));
        // REGENERATEDATABASE skips the older copy and applies the newer one.
        PosConfigDbController.writePosGroup(c, group(given, "Stara", false, 2001), "", WriteMode.REGENERATEDATABASE,
                true, false);
        assertEquals("Z kontrolą", groupName(c, 70));
        PosConfigDbController.writePosGroup(c, group(given, "Odtworzona", false, 2099), "",
                WriteMode.REGENERATEDATABASE, true, false);
        assertEquals("Odtworzona", groupName(c, 70));

        List<String> active = new ArrayList<>();
        // The deleted Sklep A group is left out, leaving Nowa and Odtworzona in that order.
        ResultCursor groups = PosConfigDbController.readPosGroups(c, true, false);
        while (groups.next()) {
            assertFalse(groups.getRecord().getBoolean("IsDeleted"));
            active.add(groups.getRecord().getString("Name"));
        }
        assertEquals(List.of("Nowa", "Odtworzona"), active);
        // Group 70 is stamped exactly at the cut-off and is found and counted, so the since-reads
        // include a stamp equal to the boundary.
        ResultCursor changed = PosConfigDbController.readPosGroupsSince(c, false, DateUtils.of(2099, 1, 1));
        assertTrue(changed.next());
        assertEquals(given, changed.getRecord().getId("PosGroupId"));
        assertEquals(1, PosConfigDbController.countPosGroupsSince(PremiumTestDb.connect("premiumposconfig"),
                DateUtils.of(2099, 1, 1)));
    }

    @Test
    void writesAndReadsSettingsWholeByPosNameAndByGroupId() throws Exception {
        String db = "premiumposconfig2";
        DbConnection c = PremiumTestDb.connect(db);
        // Two POS rows named KASA1 belong to group 5, yet writing LONG by that name yields three
        // rows rather than six, so the name resolves to a single target.
        PremiumTestDb.run(c, "INSERT INTO PosGroup (PosGroupId, Name, IsActive) VALUES (5, 'Grupa', 1)");
        PremiumTestDb.run(c, "INSERT INTO Pos (PosId, PosGroupId, Name, IsActive) VALUES (1, 5, 'KASA1', 1), "
                + "(2, 5, 'KASA1', 1)");
        PosConfigDbController.writeConfigValues(c, "KASA1", "Printer", "Header", LONG, false);
        // COUNT(*) comes back as a Long here.
        assertEquals(3L, PremiumTestDb.value(c, "SELECT COUNT(*) FROM PosConfigParam"));
        assertEquals(LONG, PosConfigDbController.configValueRead(PremiumTestDb.connect(db), "KASA1", "Printer", "Header"));
        // The OrNull variant returns null for a missing parameter, while configValueRead throws
        // ConfigException.
        assertNull(PosConfigDbController.configValueReadOrNull(PremiumTestDb.connect(db), "KASA1", "Printer", "None"));
        assertThrows(ConfigException.class, () -> PosConfigDbController.configValueRead(PremiumTestDb.connect(db),
                "KASA1", "Printer", "None"));
        c = PremiumTestDb.connect(db);
        PosConfigDbController.writeConfigValues(c, "KASA1", "Printer", "Port", "COM1", false);
        PosConfigDbController.writeConfigValues(c, "KASA1", "Printer", "PortSpeed", "9600", false);
        // After Port and PortSpeed are added, the first record for group Printer is the whole
        // Header value.
        ResultCursor values = PosConfigDbController.configValuesRead(PremiumTestDb.connect(db), "KASA1",
                new String[] { "Printer" });
        assertTrue(values.next());
        assertEquals(LONG, values.getRecord().getString("Value"));
        // Removing the Port pattern and then Header empties the table, so the pattern also removed
        // PortSpeed.
        PosConfigDbController.deleteConfigParamsLike(c, "KASA1", "Printer", "Port");
        PosConfigDbController.deleteConfigParam(c, "KASA1", "Printer", "Header");
        assertEquals(0L, PremiumTestDb.value(c, "SELECT COUNT(*) FROM PosConfigParam"));

        ObjectId groupId = new ObjectId(5);
        // By group id: the three-part Logo reads back whole and the blank Footer reads back as an
        // empty string.
        PosConfigDbController.writeConfigValuesById(c, groupId, "Application", "Logo", LONG, false);
        PosConfigDbController.writeConfigValuesById(c, groupId, "Application", "Footer", "  ", false);
        assertEquals(LONG, PosConfigDbController.readConfigValueById(c, groupId, "Application", "Logo", false));
        assertEquals("", PosConfigDbController.readConfigValueById(c, groupId, "Application", "Footer", false));
        // The group name Grupa, which now holds parameters, is found; an unknown name is not.
        assertTrue(PosConfigDbController.hasConfigByName(c, "Grupa", false));
        assertFalse(PosConfigDbController.hasConfigByName(c, "Inna", false));

        // Synchronised parameters: an older copy and Application/CardPayment are not written.
        DataMap param = new DataMap().put("PosGroupId", groupId).put("ParamGroup", "Application").put("ParamName", "Logo")
                .put("ParamValue", "stare").put("LastUpdate", DateUtils.of(2001, 1, 1).toDate());
        PosConfigDbController.writeConfigParam(c, param, WriteMode.REGENERATEDATABASE, false);
        PosConfigDbController.writeConfigParam(c, new DataMap(param).put("ParamName", "CardPayment"),
                WriteMode.SYNCHRONIZATION, false);
        // Logo still holds LONG because the older copy was skipped.
        assertEquals(LONG, PosConfigDbController.readConfigValueById(c, groupId, "Application", "Logo", false));
        // With a newer stamp the same parameter replaces the three-part value with the short one.
        PosConfigDbController.writeConfigParam(c, param.put("LastUpdate", DateUtils.of(2099, 1, 1).toDate()),
                WriteMode.REGENERATEDATABASE, false);
        assertEquals("stare", PosConfigDbController.readConfigValueById(c, groupId, "Application", "Logo", false));
        // CardPayment was never stored, so reading it fails.
        assertThrows(ConfigException.class, () -> PosConfigDbController.readConfigValueById(PremiumTestDb.connect(db),
                groupId, "Application", "CardPayment", true));

        ArrayList<DataRecord> newParams = new ArrayList<>();
        newParams.add(new DataMap().put("PosGroupId", groupId).put("ParamGroup", "Printer").put("ParamName", "Header")
                .put("ParamValue", LONG));
        ArrayList<DataRecord> oldParams = new ArrayList<>();
        oldParams.add(new DataMap().put("PosGroupId", groupId).put("ParamGroup", "Application").put("ParamName", "Footer"));
        // Removes the old Footer and writes Header again, split into parts.
        PosConfigDbController.replaceConfigParams(newParams, oldParams, IDS, c, false);
        // The read lists Header as three parts with Ordinal 0 to 2 and Logo as one part; Footer,
        // replaced away, is absent.
        ResultCursor byGroups = PosConfigDbController.readConfigParamsByGroups(new String[] { "Printer", "Application" },
                new ObjectId(2), IDS, c, false);
        List<String> rows = new ArrayList<>();
        while (byGroups.next()) {
            rows.add(byGroups.getRecord().getString("ParamName") + byGroups.getRecord().getInt("Ordinal"));
        }
        assertEquals(List.of("Header0", "Header1", "Header2", "Logo0"), rows);
        // All four remaining rows were written within the last day.
        assertEquals(4, PosConfigDbController.countConfigParamsSince(PremiumTestDb.connect(db),
                DateUtils.now().addDays(-1)));
        ResultCursor since = PosConfigDbController.readConfigParamsSince(c, true, DateUtils.now().addDays(-1));
        assertTrue(since.next());
        assertEquals(groupId, since.getRecord().getId("PosGroupId"));
    }
}
