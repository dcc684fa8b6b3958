/*
 * Tests the POS repository for terminals, terminal groups, printers and scales against several
 * test databases. Terminals are passed as DataMaps built by terminal, with PrinterId as the object
 * id and PosGroupId pointing to a group made by group. Saves return a record from which the stored
 * ids are read. The tests cover plain registration and deletion, synchronization save modes that
 * decide by LastUpdate, and merging terminals described by another system through their type and
 * number. They also cover scales, whose parameters end up as LabelScale config under a group named
 * after the scale number.
 */
package pl.com.galnolix.pos72db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DatabaseException;
import unnamed.DateTime;
import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.DuplicateNameException;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.IdSequenceFactory;
import unnamed.ObjectId;
import unnamed.RecordArray;
import unnamed.RecordList;
import unnamed.ResultCursor;

class PosRepositoryTest {

    /**
     * Shared converter between ObjectId values and the integer ids that some repository calls and
     * raw SQL take.
     */
    private static final IdConverter IDS = IdSequenceFactory.getConverter();

    /**
     * Builds a terminal record; the externalId key is in lower camel case here, while readPos
     * returns the field as ExternalId.
     */
    private static DataMap terminal(ObjectId id, ObjectId group, String name, int number, String externalId) {
        DataMap r = new DataMap();
        r.put("PrinterId", id);
        r.put("PosGroupId", group);
        r.put("PosPremiumType", 0);
        r.put("Name", name);
        r.put("IsDeleted", false);
        r.put("Number", number);
        r.put("externalId", externalId);
        return r;
    }

    /**
     * Saves a group that is not deleted and returns the PosGroupId from the saved record rather
     * than the blank ObjectId passed in.
     */
    private static ObjectId group(DbConnection c, String name) {
        DataMap g = new DataMap();
        g.put("PosGroupId", new ObjectId());
        g.put("Name", name);
        g.put("IsDeleted", false);
        return PosRepository.savePosGroup(g, c, "PosGroupId", false).getId("PosGroupId");
    }

    /**
     * Drains a cursor into its Name values in the order the query returns them.
     */
    private static List<String> names(ResultCursor cursor) {
        List<String> names = new ArrayList<>();
        while (cursor.next()) {
            names.add(cursor.getRecord().getString("Name"));
        }
        return names;
    }

    @Test
    void registersReadsAndDeletesTerminalsAndGroups() throws Exception {
        DbConnection c = TestDb.connect("pos72dbpos");
        ObjectId shop = group(c, "Sklep A");
        ObjectId other = group(c, "Sklep B");
        // A blank ObjectId creates the terminal; its stored id is taken from the PrinterId of the
        // returned record.
        ObjectId till = PosRepository.savePos(c, terminal(new ObjectId(), shop, "Kasa 1", 1, "E1"), "PosId",
                SaveMode.NORMAL, false, false).getId("PrinterId");
        // Saving again with that id and an empty id field name renames the same terminal, as the
        // read below shows.
        PosRepository.savePos(c, terminal(till, shop, "Kasa 1a", 1, "E1"), "", SaveMode.NORMAL, false, false);
        DataRecord read = PosRepository.readPos(c, till, IDS, false);
        assertEquals("Kasa 1a", read.getString("Name"));
        assertEquals(shop, read.getId("PosGroupId"));
        assertEquals("E1", read.getString("ExternalId"));
        assertEquals(0, read.getInt("PosPremiumType"));
        assertEquals(shop, PosRepository.getPosGroupId(c, till, false));
        assertEquals(till, PosRepository.findPrinterIdByName(IDS, c, "Kasa 1a", true, false));
        assertEquals(1, PosRepository.loadPrinter(IDS, TestDb.connect("pos72dbpos"), "Kasa 1a", true)
                .getInt("Number"));
        // No printer has type 99, so the lookup returns null.
        assertNull(PosRepository.findPrinterIdByType(IDS, c, 99, false, false));

        // Adding a terminal with a name already used in the same group throws
        // DuplicateNameException, even with a different number.
        assertThrows(DuplicateNameException.class, () -> PosRepository.addPrinter(
                terminal(new ObjectId(), shop, "Kasa 1a", 2, ""), c, "PosId", false));
        ObjectId second = PosRepository.addPrinter(terminal(new ObjectId(), other, "Kasa 2", 2, ""), c, "PosId", false)
                .getId("PrinterId");
        // With these flags listPos returns both terminals, Kasa 1a first.
        assertEquals(List.of("Kasa 1a", "Kasa 2"), names(PosRepository.listPos(c, true, true, false)));
        assertEquals(2, PosRepository.countPosByName("Kasa 2", 0, null, true, c, false)
                + PosRepository.countPosByName("Kasa 1a", null, IDS.toInt(second), true, c, false));

        // After deletion isPosDeleted reports true, and listPos with its first flag false no
        // longer lists Kasa 2.
        PosRepository.deletePos(c, second, false);
        assertTrue(PosRepository.isPosDeleted(c, second, false));
        assertEquals(List.of("Kasa 1a"), names(PosRepository.listPos(c, false, true, false)));
        // Deactivating Sklep B leaves only Sklep A in the active group list.
        PosRepository.deactivatePosGroup(c, other, false);
        assertEquals(List.of("Sklep A"), names(PosRepository.listPosGroups(true, c, false)));
        // Each row of this cursor carries the name of its terminal's group as PosGroupName.
        ResultCursor withGroup = PosRepository.listPosWithGroup(c, false);
        assertTrue(withGroup.next());
        assertEquals("Sklep A", withGroup.getRecord().getString("PosGroupName"));
        c.close();
    }

    @Test
    void savesTerminalsInEachWriteMode() throws Exception {
        DbConnection c = TestDb.connect("pos72dbsync");
        ObjectId shop = group(c, "Sklep");
        // A fixed id is supplied, and the checked synchronization save stores the terminal under
        // that same id.
        ObjectId id = new ObjectId(6101);
        DataMap rec = terminal(id, shop, "Kasa S", 3, "S3");
        rec.put("Creation", DateUtils.of(2020, 1, 1));
        rec.put("LastUpdate", DateUtils.of(2020, 1, 1));
        assertEquals(id, PosRepository.savePos(c, rec, "", SaveMode.SYNCHRONIZATION_WITH_CHECK, true, false)
                .getId("PrinterId"));
        // Unlike the checked mode, plain synchronization mode throws DatabaseException when the
        // same record is saved a second time.
        assertThrows(DatabaseException.class, () -> PosRepository.savePos(c, rec, "", WriteMode.SYNCHRONIZATION, true,
                false));
        rec.put("Name", "Kasa stara");
        rec.put("LastUpdate", DateUtils.of(2019, 1, 1));
        // REGENERATEDATABASE compares LastUpdate: the 2019 date is older than the stored 2020 one
        // and leaves the name unchanged, while 2090 is newer and overwrites it.
        PosRepository.savePos(c, rec, "", SaveMode.REGENERATEDATABASE, true, false);
        assertEquals("Kasa S", PosRepository.readPos(c, id, IDS, false).getString("Name"));
        rec.put("LastUpdate", DateUtils.of(2090, 6, 1));
        PosRepository.savePos(c, rec, "", SaveMode.REGENERATEDATABASE, true, false);
        assertEquals("Kasa stara", PosRepository.readPos(c, id, IDS, false).getString("Name"));
        // Creation keeps its 2020 value through both regenerate saves.
        assertEquals(DateUtils.of(2020, 1, 1).toDate(), PosRepository.readPos(c, id, IDS, false).getDate("Creation"));

        // The cutoff of 2090-01-01 lies before the stored 2090-06-01 LastUpdate, so this terminal
        // counts as changed.
        DateTime since = new DateTime(DateUtils.of(2090, 1, 1).getTime());
        assertEquals(List.of("Kasa stara"), names(PosRepository.listPosSinceUpdate(TestDb.connect("pos72dbsync"), true,
                since)));
        assertEquals(1, PosRepository.countPosSinceLastUpdate(TestDb.connect("pos72dbsync"), since));
        assertEquals(1, PosRepository.countPos(c));
        c.close();
    }

    @Test
    void mergesTerminalsOfOtherSystemsAndSavesPrinters() throws Exception {
        DbConnection c = TestDb.connect("pos72dbmerge");
        ObjectId first = group(c, "Pierwszy");
        group(c, "Drugi");
        // The printer is saved with group name Drugi but ends up in the first group, Pierwszy.
        PosRepository.savePrinter(c, null, "Drukarka", 3, "Drugi", true, false);
        ObjectId printer = (ObjectId) PosRepository.findPrinterIdByName(IDS, c, "Drukarka", true, false);
        assertEquals(first, PosRepository.getPosGroupId(c, printer, false));
        // Saving a printer of the same name again updates its number instead of adding a row, as
        // the count of 1 shows.
        PosRepository.savePrinter(c, null, "Drukarka", 4, "Drugi", true, false);
        assertEquals(4, PosRepository.readPos(c, printer, IDS, false).getInt("Number"));
        assertEquals(1, ((Number) TestDb.value(c, "select count(*) from Pos where Name='Drukarka'")).intValue());
        // A terminal from another system carries lower-case type, number and externalid keys and
        // no group or id. Merging it assigns the first group.
        DataMap outside = new DataMap();
        outside.put("type", 2);
        outside.put("number", 5);
        outside.put("externalid", "X5");
        outside.put("IsActive", true);
        outside.put("Name", "Terminal 5");
        DataRecord merged = PosRepository.mergePos(outside, c, "PosId", false);
        assertEquals(first, merged.getId("PosGroupId"));
        assertEquals("Terminal 5", PosRepository.readPos(c, merged.getId("PrinterId"), IDS, false).getString("Name"));
        // Merging the same description again returns null. So does merging it with a new external
        // id, which instead updates ExternalId on the existing terminal.
        assertNull(PosRepository.mergePos(outside, c, "PosId", false));
        outside.put("externalid", "X6");
        assertNull(PosRepository.mergePos(outside, c, "PosId", false));
        assertEquals("X6", PosRepository.readPos(c, merged.getId("PrinterId"), IDS, false).getString("ExternalId"));
        c.close();
    }

    /**
     * Builds one scale parameter as a name and value pair.
     */
    private static DataMap param(String name, String value) {
        DataMap p = new DataMap();
        p.put("ParamName", name);
        p.put("ParamValue", value);
        return p;
    }

    @Test
    void savesScalesWithTheirLabelParams() throws Exception {
        DbConnection c = TestDb.connect();
        // 300 characters, to check that a long parameter value comes back whole.
        String text = "o".repeat(300);
        RecordArray params = new RecordArray(FieldType.STRUCT);
        params.add(param("ClassName", "pl.Cas"));
        params.add(param("Opis", text));
        DataMap scale = new DataMap();
        scale.put("ScaleType", "CAS");
        scale.put("Number", 7);
        scale.put("Params", params);
        // The returned record holds the new scale Id with IsDeleted false. The same value 5 is
        // later passed to listScales, which returns this scale.
        DataRecord saved = PosRepository.saveScale(scale, 5, c, "PosId", IDS, false);
        ObjectId id = saved.getId("Id");
        assertFalse(saved.getBoolean("IsDeleted"));

        DataRecord config = PosRepository.readScaleConfig(id, c, IDS, false);
        assertEquals("CAS", config.getString("ScaleType"));
        RecordList read = config.getList("Params");
        assertEquals(2, read.size());
        // Parameters come back in the order they were added, so index 1 is Opis.
        assertEquals(text, ((DataRecord) read.get(1)).getString("ParamValue"));
        RecordList scales = PosRepository.listScales(c, 5, IDS);
        assertEquals("pl.Cas", ((DataRecord) scales.get(0)).getString("ClassName"));
        // The scale id resolves to a group whose Name is the scale number, 7. The Opis parameter
        // is stored as LabelScale config for that group.
        int group = IDS.toInt(PosRepository.getPosGroupId(c, id, false));
        assertEquals("7", TestDb.value(c, "select Name from PosGroup where PosGroupId=" + group));
        assertEquals(text, PosRepository.getConfigParamValue(c, group, "LabelScale", "Opis", IDS, false));

        RecordArray changed = new RecordArray(FieldType.STRUCT);
        changed.add(param("Opis", "krótki"));
        // Setting Id makes the save update this scale, changing the number to 8 and rewriting Opis
        // with a short value.
        scale.put("Id", id);
        scale.put("Number", 8);
        scale.put("Params", changed);
        PosRepository.saveScale(scale, 5, c, "PosId", IDS, false);
        assertEquals("krótki", PosRepository.getConfigParamValue(c, group, "LabelScale", "Opis", IDS, false));
        assertEquals(8, PosRepository.readScaleConfig(id, c, IDS, false).getInt("Number"));
        RecordArray removed = new RecordArray(FieldType.STRUCT);
        // Passing ClassName with a null value to deleteScaleLabels leaves a single parameter in
        // the scale config.
        removed.add(param("ClassName", null));
        scale.put("Params", removed);
        PosRepository.deleteScaleLabels(scale, c, IDS, false);
        assertEquals(1, PosRepository.readScaleConfig(id, c, IDS, false).getList("Params").size());
        c.close();
    }
}
