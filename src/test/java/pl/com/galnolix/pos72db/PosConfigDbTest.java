/*
 * Checks how configuration parameters are kept in the Config table as rows keyed by group and
 * name. Long values are split across ordinals of at most 255 characters and joined again on read.
 * The tests cover chunked writes and reads and deletes by name, pattern and bank-account prefix.
 * They also cover document descriptions and number formats stored as parameters, and copying
 * changed or all configuration from one database to another. The count helper reads raw row counts
 * so the tests can see how many chunk rows a write produced.
 */
package pl.com.galnolix.pos72db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.FieldType;
import unnamed.RecordList;
import unnamed.ResultCursor;

class PosConfigDbTest {

    /**
     * 600 characters in runs of 255, 255 and 90, so each chunk row holds a single letter and a
     * misplaced boundary shows up at once.
     */
    private static final String LONG = "a".repeat(255) + "b".repeat(255) + "c".repeat(90);

    /**
     * Counts Config rows matching a raw SQL condition; the count comes back as a Number and is
     * narrowed to int.
     */
    private static int count(DbConnection c, String where) throws Exception {
        return ((Number) TestDb.value(c, "select count(*) from Config where " + where)).intValue();
    }

    @Test
    void storesValuesInChunksOf255() throws Exception {
        DbConnection c = TestDb.connect();
        // 600 = 255 + 255 + 90, so the value lands in ordinals 0, 1 and 2, the last holding 90
        // characters.
        PosConfigDb.writeParamChunks(c, "Config", "_t1", "Opis", LONG);
        assertEquals(3, count(c, "ParamGroup='_t1' and ParamName='Opis'"));
        assertEquals(90, ((Number) TestDb.value(c,
                "select len(ParamValue) from Config where ParamGroup='_t1' and Ordinal=2")).intValue());
        // Reading with the table name in lower case returns the same joined text.
        assertEquals(LONG, PosConfigDb.readParamText(c, "config", "_t1", "Opis", false));
        // A shorter value under the same name must replace all three old chunks, otherwise the
        // stale b and c chunks would be appended on read.
        PosConfigDb.writeParamChunks(c, "Config", "_t1", "Opis", "krótko");
        assertEquals("krótko", PosConfigDb.readParamText(c, "Config", "_t1", "Opis", false));
        // A missing parameter reads as null from the OrNull variant and as an empty string from
        // readParamText.
        assertNull(PosConfigDb.readParamTextOrNull(c, "Config", "_t1", "Brak", false));
        assertEquals("", PosConfigDb.readParamText(c, "Config", "_t1", "Brak", false));

        PosConfigDb.saveParamValue(c, "Config", "_mm", ConfigParamName.deliveryInTransit.toString(), LONG, false);
        assertEquals(LONG, PosConfigDb.readParamText(c, "Config", "_mm", "deliveryInTransit", false));
        // readConfigValue returns only the first 255-character chunk, while readParamText joins
        // all chunks.
        assertEquals(LONG.substring(0, 255), PosConfigDb.readConfigValue(c, ConfigParamName.deliveryInTransit, "_mm",
                false));
        PosConfigDb.saveParamValueBatched(c, "Config", "_mm", "headOfficeMiniMarket", "1", false);
        assertEquals("1", PosConfigDb.readPosSettingsMap(c, false).get("headOfficeMiniMarket"));
        assertEquals("1", PosConfigDb.readMmConfigParam(c, ConfigParamName.headOfficeMiniMarket, false)
                .getString("Value"));
        // An empty value still stores one row, so the parameter exists and reads back as an empty
        // string.
        PosConfigDb.saveParamValue(c, "Config", "_t1", "Pusty", "", false);
        assertEquals(1, count(c, "ParamGroup='_t1' and ParamName='Pusty'"));
        assertEquals("", PosConfigDb.readConfigValueByName(c, "Pusty", "_t1", false));

        // The group cursor exposes Name and Value columns. Its first row is Opis holding the short
        // text that replaced the long one.
        ResultCursor group = PosConfigDb.queryParamGroup(TestDb.connect(), "Config", "_t1");
        assertTrue(group.next());
        assertEquals("Opis", group.getRecord().getString("Name"));
        assertEquals("krótko", group.getRecord().getString("Value"));
        ResultCursor values = PosConfigDb.readParamValues(c, "Config", new String[] {"_t1", "_mm"}, false);
        int rows = 0;
        while (values.next()) {
            rows++;
        }
        // readParamValues yields one row per stored chunk, so its row count equals the raw Config
        // count for both groups.
        assertEquals(count(c, "ParamGroup in ('_t1', '_mm')"), rows);

        PosConfigDb.writeParamChunks(c, "Config", "_t2", "kontobankowe_1", "PL61");
        PosConfigDb.writeParamChunks(c, "Config", "_t2", "konto", "x");
        // Only kontobankowe_1 is removed and konto stays, leaving one row in _t2.
        PosConfigDb.deleteBankAccountParams(c, "_t2", false);
        assertEquals(1, count(c, "ParamGroup='_t2'"));
        PosConfigDb.deleteParam(c, "Config", "_t1", "Opis", false);
        assertNull(PosConfigDb.readParamTextOrNull(c, "Config", "_t1", "Opis", false));
        // Deleting names like Pu removes Pusty. Opis was deleted above, so _t1 ends up empty.
        PosConfigDb.deleteParamsLike(TestDb.connect(), "Config", "_t1", "Pu");
        assertEquals(0, count(c, "ParamGroup='_t1'"));
        // A known name maps to its ConfigParamName form, and an unknown name maps to an empty
        // string rather than null.
        assertEquals("deliveryInTransit", PosConfigDb.translateParamName("DostawyWDrodze"));
        assertEquals("", PosConfigDb.translateParamName("Nieznany"));
        c.close();
    }

    /**
     * Builds the map saveDocumentDescription takes: a document type number, a comment-obligatory
     * flag and a string list of description lines.
     */
    private static DataMap description(int type, boolean obligatory, String... lines) {
        DataList texts = new DataList(FieldType.STRING);
        for (String line : lines) {
            texts.add(line);
        }
        DataMap d = new DataMap();
        d.put("DocumentType", type);
        d.put("CommentObligatory", obligatory);
        d.put("DescriptionsTab", texts);
        return d;
    }

    /**
     * Copies the Texts list of a read document into an immutable List so it can be compared with
     * List.of in one assertion.
     */
    private static List<Object> texts(DataRecord read) {
        RecordList list = read.getList("Texts");
        Object[] items = new Object[list.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.get(i);
        }
        return List.of(items);
    }

    @Test
    void storesDocumentDescriptionsAndNumberFormats() throws Exception {
        DbConnection c = TestDb.connect();
        PosConfigDb.saveDocumentDescription(c, "RECEIPTREFUND", description(4, false, "Zwrot"), false);
        // The lines come back trimmed, and the 300-character line, longer than one 255 chunk,
        // comes back whole.
        PosConfigDb.saveDocumentDescription(c, "RECEIPT", description(0, true, " Dziękujemy ", "x".repeat(300)), false);
        DataRecord receipt = PosConfigDb.readDocumentParams(c, "RECEIPT", false);
        assertTrue(receipt.getBoolean("CommentObligatory"));
        assertEquals(List.of("Dziękujemy", "x".repeat(300)), texts(receipt));
        assertEquals(List.of("Zwrot"), texts(PosConfigDb.readDocumentParams(c, "RECEIPTREFUND", false)));
        // Saving RECEIPT again replaces only its own lines; RECEIPTREFUND still reads its earlier
        // line.
        PosConfigDb.saveDocumentDescription(c, "RECEIPT", description(0, false, "Raz"), false);
        assertEquals(List.of("Raz"), texts(PosConfigDb.readDocumentParams(c, "RECEIPT", false)));
        assertEquals(List.of("Zwrot"), texts(PosConfigDb.readDocumentParams(c, "RECEIPTREFUND", false)));
        // A document that was never saved has no Texts field at all, not an empty list.
        assertFalse(PosConfigDb.readDocumentParams(c, "PAY_IN", false).hasField("Texts"));

        // a tagged type keeps its own lines (without the tag) and untagged ones, not other types' lines
        PosConfigDb.saveDocumentDescription(c, "PAY_OUT",
                description(1, false, "pay_out: Wypłata", "non_cancel_receipt: Inny", "Podpis kasjera"), false);
        assertEquals(List.of("Wypłata", "Podpis kasjera"), texts(PosConfigDb.readDocumentParams(c, "PAY_OUT", false)));

        DataMap format = new DataMap();
        format.put("DocumentType", 0);
        format.put("DocNumberFormat", "KP/%n/%r");
        // Three saves under types 0, 40 and 33 leave only two parameters in DocFormatNumber. Both
        // of them read back by name, so type 33 adds no third name.
        PosConfigDb.saveDocumentNumberFormat(c, format, false);
        format.put("DocumentType", 40);
        PosConfigDb.saveDocumentNumberFormat(c, format, false);
        format.put("DocumentType", 33);
        PosConfigDb.saveDocumentNumberFormat(c, format, false);
        assertEquals("KP/%n/%r", PosConfigDb.readParamText(c, "Config", "DocFormatNumber", "PAY_IN", false));
        assertEquals("KP/%n/%r", PosConfigDb.readParamText(c, "Config", "DocFormatNumber", "FAKTURA_VAT_1", false));
        assertEquals(2, count(c, "ParamGroup='DocFormatNumber'"));
        c.close();
    }

    @Test
    void copiesTheConfigChangedSinceTheLastCopy() throws Exception {
        // Two separate databases act as the source and the target of the copy.
        DbConnection remote = TestDb.connect("pos72dbremote");
        DbConnection local = TestDb.connect("pos72dblocal");
        // The remote side gets a long chunked value and a ___sys row, while the local side gets a
        // _pcm row of its own.
        PosConfigDb.writeParamChunks(remote, "Config", "_mm", "deliveryInTransit", LONG);
        PosConfigDb.writeParamChunks(remote, "Config", "___sys", "x", "1");
        PosConfigDb.writeParamChunks(local, "Config", "_pcm", "tylkoLokalny", "1");
        PosConfigDb.copyConfigsFromRemote(remote, local, false, false);
        assertEquals(LONG, PosConfigDb.readParamText(local, "Config", "_mm", "deliveryInTransit", false));
        // Rows in the ___sys group are not copied.
        assertNull(PosConfigDb.readParamTextOrNull(local, "Config", "___sys", "x", false));

        // Only the first chunk changes, with a LastUpdate after the local copy time, so the
        // incremental copy picks it up.
        TestDb.run(remote, "update Config set ParamValue='zmiana', LastUpdate='2091-01-01' where Ordinal=0 and ParamGroup='_mm'");
        assertTrue(PosConfigDb.selectConfigChangedSince(remote, DbTableCopier.readLastUpdate(local, "Config", false),
                false).next());
        PosConfigDb.copyConfigsFromRemote(remote, local, false, false);
        assertTrue(PosConfigDb.readConfigValue(local, ConfigParamName.deliveryInTransit, "_mm", false)
                .startsWith("zmiana"));

        // After a full copy the local-only _pcm row is gone.
        PosConfigDb.copyAllConfigs(remote, local, false, false);
        assertNull(PosConfigDb.readParamTextOrNull(local, "Config", "_pcm", "tylkoLokalny", false));
        // The server date is checked only by year against the local clock.
        assertEquals(DateUtils.now().getYear(), PosConfigDb.readServerDate(local, false).getYear());
        remote.close();
        local.close();
    }
}
