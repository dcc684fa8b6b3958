/*
 * Checks row mappers, the VAT-rate lookup cache, two comparators and CardInfo, each largely on its
 * own. Each mapper gets a one-row SELECT built from literals or from the VatRate table of a test
 * database, and the test reads the record it produces through one(). The cache test fills
 * VatRateCache's map directly from mapped VatRate rows and then queries it by value. The
 * comparator and CardInfo tests build their input in memory.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import unnamed.DataAccessException;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.ObjectId;
import unnamed.PriceItem;
import unnamed.ResultCursor;
import unnamed.RowMapper;

class MappersAndComparatorsTest {

    /**
     * Runs the query without parameters through the mapper and returns its first record, failing
     * the test when the query yields no row.
     */
    private static DataRecord one(DbConnection c, String sql, RowMapper mapper) {
        ResultCursor cursor = c.query(sql, null, mapper);
        assertTrue(cursor.next());
        return cursor.getRecord();
    }

    @Test
    void mappersBuildTheirRecords() throws Exception {
        DbConnection c = PremiumTestDb.connect("premiummappers");
        // With the same constructor argument, Type 1001 gives IsDocUpdated 1 and Type 1 gives 0;
        // the id is the two-part ObjectId of PosId and ReceiptId, and a NULL OperationDate is
        // accepted.
        DataRecord receipt = one(c, "SELECT 3 AS PosId, 99 AS ReceiptId, 1001 AS Type, "
                + "TIMESTAMP '2020-05-06 07:08:09' AS OperationDate", new ReceiptMapper(100));
        assertEquals(new ObjectId(3, 99), receipt.getId("ReceiptId"));
        assertEquals(1, receipt.getInt("IsDocUpdated"));
        assertEquals(DateUtils.of(2020, 5, 6, 7, 8, 9).toDate(), receipt.getDate("OperationDate"));
        assertEquals(0, one(c, "SELECT 3 AS PosId, 100 AS ReceiptId, 1 AS Type, NULL AS OperationDate",
                new ReceiptMapper(100)).getInt("IsDocUpdated"));

        // IsActive 0 becomes IsDeleted true, IsChangeAllowed 2 reads as true, ExternalId is stored
        // as PaymentFormExtId, and a NULL Type becomes -1.
        DataRecord form = one(c, "SELECT 4 AS PaymentFormId, 'G' AS ExternalId, 0 AS IsActive, 'Gotówka' AS Name, "
                + "2 AS IsChangeAllowed, CAST(NULL AS INT) AS Type", new PaymentFormMapper());
        assertEquals(new ObjectId(4), form.getId("PaymentFormId"));
        assertEquals("G", form.getString("PaymentFormExtId"));
        assertTrue(form.getBoolean("IsDeleted") && form.getBoolean("IsChangeAllowed"));
        assertEquals(-1, form.getInt("Type"));

        // A NULL document number and an external id absent from the query both come back as empty
        // strings, not null.
        DataRecord related = one(c, "SELECT 5 AS RelatedSystemNumber, 6 AS RelatedPosNumber, 7 AS RelatedType, "
                + "NULL AS RelatedDateTime, 8 AS RelatedPosId, 9 AS RelatedDocType, NULL AS ReleatedDocNumber, "
                + "10 AS RelatedSystemNumber2, 11 AS RelatedPosId2", new RelatedDocumentMapper());
        assertEquals("", related.getString("ReleatedDocNumber"));
        assertEquals("", related.getString("ReleatedExternalId"));
        assertEquals(11, related.getInt("RelatedPosId2"));

        // Row 1 of the seeded VatRate table holds the active value 22.
        DataRecord rate = one(c, "SELECT VatRateId, ExternalId, Value, IsActive FROM VatRate WHERE VatRateId = 1",
                new VatRateMapper());
        assertEquals(0, new BigDecimal("22").compareTo(rate.getDecimal("Value")));
        assertTrue(rate.getBoolean("IsActive"));
        // The mapper turns a Value of -1 into -100 but gives 22 for the stored 22.
        assertEquals(-100, one(c, "SELECT CAST(-1 AS DECIMAL(15,4)) AS Value, 'Z' AS ExternalId",
                new VatValueMapper()).getInt("VatValueInInt"));
        assertEquals(22, one(c, "SELECT Value, ExternalId FROM VatRate WHERE VatRateId = 1",
                new VatValueMapper()).getInt("VatValueInInt"));
        assertEquals(DateUtils.of(2007, 1, 1).toDate(), one(c, "SELECT LastUpdate FROM VatRate WHERE VatRateId = 1",
                new LastUpdateDateMapper()).getDate("LastUpdate"));
        // COUNT(*) over an id with no row is 0, so the mapper must pass on the 12 the query
        // computes.
        assertEquals(12, one(c, "SELECT COUNT(*) + 12 AS TotalBillCount FROM VatRate WHERE VatRateId = 0",
                new TotalBillCountMapper()).getInt("TotalBillCount"));
        // The string '15' comes back as the integer 15.
        DataRecord payer = one(c, "SELECT '15' AS taxPayerId, 'T15' AS taxPayerExternalId", new TaxPayerMapper());
        assertEquals(15, payer.get("taxPayerId"));
        // The type column comes back as the Integer 2.
        assertEquals(2, one(c, "SELECT 1.0 AS id, 2 AS type", new IdTypeMapper()).get("type"));
    }

    @Test
    void vatRateCachePrefersAnActiveRate() throws Exception {
        DbConnection c = PremiumTestDb.connect("premiummappers");
        // Value 8 appears once inactive and once active, and value 5 only inactive, so the lookups
        // below show which row wins when both exist and that an inactive rate is still found when
        // it is the only one.
        PremiumTestDb.run(c, "INSERT INTO VatRate (VatRateId, Value, IsActive, ExternalId) VALUES "
                + "(901, 8, 0, 'old8'), (902, 8, 1, 'new8'), (903, 5, 0, 'old5')");
        VatRateCache cache = new VatRateCache();
        // An empty cache answers null instead of failing.
        assertNull(cache.findByValue(new BigDecimal("8")));
        ResultCursor rates = c.query("SELECT VatRateId, ExternalId, Value, IsActive FROM VatRate", null,
                new VatRateMapper());
        while (rates.next()) {
            VatRate rate = new VatRate(rates.getRecord());
            // The map is keyed by VatRateId.
            cache.vatRates.put(rate.getVatRateId(), rate);
        }
        // The active rate wins, and 8.00 matches the stored 8, so the lookup compares numeric
        // values rather than scale.
        assertEquals("new8", cache.findByValue(new BigDecimal("8.00")).getExternalId());
        assertEquals("old5", cache.findByValue(new BigDecimal("5")).getExternalId());
        // No rate has value 7.
        assertNull(cache.findByValue(new BigDecimal("7")));
    }

    @Test
    void comparatorsOrderAndEqualsGiveZero() {
        List<PriceItem> items = new ArrayList<>();
        // With 33 items the list is longer than the length below which Collections.sort uses only
        // binary insertion sort, so merging of runs is exercised as well.
        for (double p : new double[] {3, 1, 2, 1, 3, 2, 1, 3, 2, 1, 3, 2, 1, 3, 2, 1, 3, 2, 1, 3, 2, 1, 3, 2, 1, 3,
                2, 1, 3, 2, 1, 3, 2}) {
            // Each item is a lambda implementing PriceItem and returning its fixed price.
            items.add(() -> p);
        }
        // The cast selects the ProductImporter constructor for the null argument.
        PriceComparator prices = new PriceComparator((ProductImporter) null);
        Collections.sort(items, prices);
        assertEquals(1.0, items.get(0).getPrice());
        assertEquals(3.0, items.get(items.size() - 1).getPrice());
        // Equal prices must compare as 0 for the ordering to be consistent.
        assertEquals(0, prices.compare(items.get(0), items.get(1)));

        DataMap a = new DataMap().put("RelatedSystemNumber", 7);
        DataMap b = new DataMap().put("RelatedSystemNumber", 2);
        // A record without RelatedSystemNumber must compare as 0 against a rather than throw.
        DataMap broken = new DataMap();
        List<DataRecord> records = new ArrayList<>(Arrays.asList(a, b));
        records.sort(new RelatedSystemNumberComparator());
        // The order is ascending by RelatedSystemNumber, so 2 comes before 7.
        assertSame(b, records.get(0));
        assertEquals(0, new RelatedSystemNumberComparator().compare(a, broken));
    }

    @Test
    void cardInfoReadsItsFieldsOrFails() {
        // ValidUntil and Invalidated are present with null values; validUntil stays null in the
        // built info.
        DataMap card = new DataMap().put("CardType", 2).put("CardCode", "K1").put("Desc1", "a").put("Desc2", "b")
                .put("ExternalId", "E").put("Owner", "Kowalski").put("ValidFrom", DateUtils.of(2020, 1, 1))
                .put("ValidUntil", null).put("Invalidated", null);
        CardInfo info = new CardInfo((ProductImporter) null, card);
        assertEquals(2, info.cardTypeId);
        assertEquals("Kowalski", info.cardOwner);
        assertEquals(DateUtils.of(2020, 1, 1), info.validFrom);
        assertNull(info.validUntil);

        // Once a key such as Desc2 is missing, construction fails with DataAccessException.
        card.remove("Desc2");
        assertThrows(DataAccessException.class, () -> new CardInfo((ProductImporter) null, card));
    }
}
