/*
 * Tests VatRateDao saving in each WriteMode, its reads by id, external id and value, its
 * incremental reads, and its deletion. It also tests synchronizeVatRates, which applies a list of
 * incoming rates to the stored ones. Records come from rate(), which fixes Creation and takes the
 * value, the external id and LastUpdate as parameters. The synchronization test links one rate to
 * a product row so that this rate counts as used.
 */
package pl.com.galnolix.pos72db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import unnamed.AmountFactory;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataUtils;
import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.DbQueryException;
import unnamed.IdConverter;
import unnamed.IdSequenceFactory;
import unnamed.ObjectId;
import unnamed.ResultCursor;

class VatRateDaoTest {

    private static final IdConverter IDS = IdSequenceFactory.getConverter();

    /**
     * Value is built from a string into a BigDecimal, so "17" and "17.00" keep the scale they were
     * written with.
     */
    private static DataMap rate(ObjectId id, String value, String externalId, DateSource lastUpdate) {
        DataMap r = new DataMap();
        r.put("VatRateId", id);
        r.put("Value", new BigDecimal(value));
        r.put("IsTaxFree", false);
        r.put("ExternalId", externalId);
        r.put("Creation", DateUtils.of(2020, 1, 1));
        r.put("LastUpdate", lastUpdate);
        return r;
    }

    @Test
    void savesInEachWriteModeAndReads() throws Exception {
        DbConnection c = TestDb.connect();
        // In NORMAL mode an empty id gets a new id, which is read from the returned record.
        ObjectId id = VatRateDao.saveVatRate(rate(new ObjectId(), "23", "V23", null), c, "test", WriteMode.NORMAL,
                false, true).getId("VatRateId");
        assertFalse(id.isEmpty());
        DataMap taxFree = rate(id, "0", "V23", null);
        taxFree.put("IsTaxFree", true);
        // The rate is saved as tax-free with value 0, yet the read below finds -1, so tax-free
        // rates are stored with -1 as their Value.
        VatRateDao.saveVatRate(taxFree, c, "test", WriteMode.NORMAL, false, true);
        DataRecord read = VatRateDao.readVatRateById(id, c, IDS, false);
        assertTrue(read.getBoolean("IsTaxFree"));
        // compareTo is used so that a difference in scale alone does not fail the check.
        assertEquals(0, new BigDecimal("-1").compareTo(read.getBigDecimal("Value")));
        assertEquals(id, VatRateDao.readVatRateByExternalId("V23", c, IDS, false).getId("VatRateId"));

        ObjectId given = new ObjectId(8101);
        // SYNCHRONIZATION stores the given id 8101. Repeating the write throws DbQueryException,
        // so this mode does not check whether the row exists.
        assertEquals(given, VatRateDao.saveVatRate(rate(given, "7", "", null), c, "test", WriteMode.SYNCHRONIZATION,
                true, true).getId("VatRateId"));
        assertThrows(DbQueryException.class, () -> VatRateDao.saveVatRate(rate(given, "7", "", null), c, "test",
                WriteMode.SYNCHRONIZATION, true, true));
        // A lookup by amount 7 finds the rate that was stored with the string "7".
        assertEquals(given, VatRateDao.readVatRateByValue(AmountFactory.of(7), c, IDS, false).getId("VatRateId"));

        ObjectId checked = new ObjectId(8102);
        VatRateDao.saveVatRate(rate(checked, "12", "", null), c, "test", WriteMode.SYNCHRONIZATION_WITH_CHECK, true,
                true);
        // SYNCHRONIZATION_WITH_CHECK updates the existing row from 12 to 13 instead of failing.
        VatRateDao.saveVatRate(rate(checked, "13", "", null), c, "test", WriteMode.SYNCHRONIZATION_WITH_CHECK, true,
                true);
        assertEquals(13, VatRateDao.readVatRateById(checked, c, IDS, false).getInt("Value"));
        // In REGENERATEDATABASE mode a stamp older than the stored one leaves the value at 13. The
        // far-future stamp in the next write replaces it with 14.
        VatRateDao.saveVatRate(rate(checked, "14", "", DateUtils.of(2020, 1, 2)), c, "test",
                WriteMode.REGENERATEDATABASE, true, true);
        assertEquals(13, VatRateDao.readVatRateById(checked, c, IDS, false).getInt("Value"));
        VatRateDao.saveVatRate(rate(checked, "14", "", DateUtils.of(2096, 1, 2)), c, "test",
                WriteMode.REGENERATEDATABASE, true, true);
        assertEquals(14, VatRateDao.readVatRateById(checked, c, IDS, false).getInt("Value"));

        DateSource since = DateUtils.of(2096, 1, 2);
        // Only the row stamped at the far-future cut-off is returned. Both the cursor and the
        // count below show exactly one row.
        ResultCursor changed = VatRateDao.readVatRatesSince(TestDb.connect(), IDS, true, since);
        assertTrue(changed.next());
        assertEquals(checked, changed.getRecord().getId("VatRateId"));
        assertFalse(changed.next());
        assertEquals(1, VatRateDao.countVatRatesSince(TestDb.connect(), since));

        // deleteVatRate returns the record with IsDeleted already set, and a fresh read confirms
        // the flag.
        assertTrue(VatRateDao.deleteVatRate(checked, c).getBoolean("IsDeleted"));
        assertTrue(VatRateDao.readVatRateById(checked, c, IDS, false).getBoolean("IsDeleted"));
        c.close();
    }

    @Test
    void synchronizesTheListAndDeactivatesUnusedMissingRates() throws Exception {
        DbConnection c = TestDb.connect();
        ObjectId kept = VatRateDao.saveVatRate(rate(new ObjectId(), "17", "S17", null), c, "test", WriteMode.NORMAL,
                false, true).getId("VatRateId");
        ObjectId dropped = VatRateDao.saveVatRate(rate(new ObjectId(), "6", "S6", null), c, "test", WriteMode.NORMAL,
                false, true).getId("VatRateId");
        ObjectId used = VatRateDao.saveVatRate(rate(new ObjectId(), "4", "S4", null), c, "test", WriteMode.NORMAL,
                false, true).getId("VatRateId");
        // The rate "used" is referenced by a product row. IDS.toInt turns its ObjectId into the
        // number stored in the column.
        TestDb.run(c, "insert into Product (IsActive, VatRateId) values (1, " + IDS.toInt(used) + ")");

        // The incoming rate 17.00 has a different scale from the stored 17, and it still matches
        // that rate by value, so it gives its ExternalId "C17" to the stored row.
        DataMap fromCentral = new DataMap();
        fromCentral.put("VatRateExtId", "C17");
        fromCentral.put("Value", new BigDecimal("17.00"));
        fromCentral.put("IsTaxFree", false);
        // A rate with an empty external id and value 3 matches no stored rate. It ends up as one
        // active row with value 3.
        DataMap local = new DataMap();
        local.put("VatRateExtId", "");
        local.put("Value", new BigDecimal("3"));
        local.put("IsTaxFree", false);
        VatRateDao.synchronizeVatRates(DataUtils.toCursor(List.of(fromCentral, local)), true, c, "test", false);

        assertEquals("C17", VatRateDao.readVatRateById(kept, c, IDS, false).getString("ExternalId"));
        // Rate 6 is not in the incoming list and no product uses it, so it is marked deleted. Rate
        // 4 is also absent but is referenced by a product, so it stays.
        assertTrue(VatRateDao.readVatRateById(dropped, c, IDS, false).getBoolean("IsDeleted"));
        assertFalse(VatRateDao.readVatRateById(used, c, IDS, false).getBoolean("IsDeleted"));
        assertEquals(1, ((Number) TestDb.value(c, "select count(*) from VatRate where Value=3 and IsActive=1"))
                .intValue());
        c.close();
    }
}
