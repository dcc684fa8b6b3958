/*
 * Checks PricePlanDbLib against databases opened through PremiumTestDb. It covers writing plans
 * and their item lists in each WriteMode and reading them back. It covers importing, updating and
 * deactivating plans by external id, and copying the prices of expired plans into products. Each
 * test opens its own named database through connect, which seeds products 1 to 3 so items can name
 * them by number; item, plan and sent build the DataMap shapes the library reads. Later steps
 * reuse ids and rows from earlier ones, so step order inside a test matters.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import pl.com.galnolix.pos72db.ExchangeLog;
import pl.com.galnolix.pos72db.OwnedNameList;
import pl.com.galnolix.pos72db.WriteMode;
import unnamed.ConfigException;
import unnamed.DataExchangeException;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.IdSequenceFactory;
import unnamed.ObjectId;
import unnamed.ResultCursor;

class PricePlanDbLibTest {

    private static final IdConverter IDS = IdSequenceFactory.getConverter();

    /**
     * Each product gets one price in all four price columns and one default barcode; the first
     * test expects Code '501', which is seeded here for product 1.
     */
    private static DbConnection connect(String name) throws Exception {
        DbConnection c = PremiumTestDb.connect(name);
        PremiumTestDb.run(c, "INSERT INTO Product (ProductId, Name, VatRateId, Price1, Price2, Price3, Price4) VALUES "
                + "(1, 'Chleb', 1, 4, 4, 4, 4), (2, 'Mleko', 1, 3, 3, 3, 3), (3, 'Masło', 1, 8, 8, 8, 8)");
        PremiumTestDb.run(c, "INSERT INTO Barcode (ProductId, Code, IsDefault) VALUES (1, '501', 1), (2, '502', 1), "
                + "(3, '503', 1)");
        return c;
    }

    /**
     * The level picks the product price column filled on expiry: in the last test, item(1, "3.2",
     * 2) ends up in Price2 of product 1.
     */
    private static DataMap item(int productId, String price, int level) {
        return new DataMap().put("ProductId", new ObjectId(productId)).put("Price", new BigDecimal(price))
                .put("LowestPrice", new BigDecimal(price)).put("PriceLevel", level);
    }

    /**
     * The plan is valid from 2020 to 2090, so it is in force while the tests run unless ValidUntil
     * is overridden. Creation and LastUpdate fall on the first day of the given year, and that
     * year decides the REGENERATEDATABASE writes below.
     */
    private static DataMap plan(ObjectId id, int type, int year, DataMap... items) {
        DataList list = new DataList(FieldType.STRUCT);
        for (DataMap i : items) {
            list.add(i);
        }
        return new DataMap().put("PlanId", id).put("PlanType", type).put("IsActive", true).put("externalId", "")
                .put("ValidFrom", DateUtils.of(2020, 1, 1).toDate()).put("ValidUntil", DateUtils.of(2090, 1, 1).toDate())
                .put("Creation", DateUtils.of(year, 1, 1).toDate()).put("LastUpdate", DateUtils.of(year, 1, 1).toDate())
                .put("PricePlanProduct", list);
    }

    private static Object planValue(DbConnection c, String column, int planId) throws Exception {
        return PremiumTestDb.value(c, "SELECT " + column + " FROM PricePlan WHERE PlanId = " + planId);
    }

    /**
     * The cast expects COUNT(*) to come back as a Long; the callers' int literals widen to long in
     * assertEquals.
     */
    private static long items(DbConnection c, int planId) throws Exception {
        return (Long) PremiumTestDb.value(c, "SELECT COUNT(*) FROM PricePlanProduct WHERE PlanId = " + planId);
    }

    @Test
    void writesPlansWithTheirItemsInEachMode() throws Exception {
        DbConnection c = connect("premiumplans");
        // NORMAL with the no-argument ObjectId inserts, and the returned record holds the new
        // PlanId that later steps reuse.
        DataRecord written = PricePlanDbLib.writePricePlan(plan(new ObjectId(), 1, 2020, item(1, "3.50", 1),
                item(2, "2.50", 2)), c, "test", WriteMode.NORMAL, false, false);
        int id = written.getId("PlanId").intValue();
        assertEquals(2, items(c, id));
        DataRecord read = PricePlanDbLib.readPlanById(c, new ObjectId(id), IDS, false);
        assertEquals(new ObjectId(id), read.getId("PlanId"));
        assertEquals("501", read.getString("Code"));

        // NORMAL with an id updates the plan by PlanId and replaces its items.
        PricePlanDbLib.writePricePlan(plan(new ObjectId(id), 2, 2020, item(3, "7", 1)), c, "test", WriteMode.NORMAL,
                false, false);
        assertEquals(2, planValue(c, "PlanType", id));
        assertEquals(1, items(c, id));

        ObjectId synced = new ObjectId(500);
        PricePlanDbLib.writePricePlan(plan(synced, 1, 2020, item(1, "1", 1)), c, "test", WriteMode.SYNCHRONIZATION,
                true, false);
        // Writing id 500 again in SYNCHRONIZATION is refused: no transaction stays open and the
        // plan keeps its first item.
        assertThrows(ConfigException.class, () -> PricePlanDbLib.writePricePlan(plan(synced, 1, 2020, item(2, "1", 1)),
                c, "test", WriteMode.SYNCHRONIZATION, true, false));
        assertFalse(c.isInTransaction());
        assertEquals(1, items(c, 500));

        ObjectId checked = new ObjectId(600);
        // SYNCHRONIZATION_WITH_CHECK inserts plan 600 when it is absent and updates it on the next
        // write, replacing its one item with two.
        PricePlanDbLib.writePricePlan(plan(checked, 1, 2020, item(1, "1", 1)), c, "test",
                WriteMode.SYNCHRONIZATION_WITH_CHECK, true, false);
        PricePlanDbLib.writePricePlan(plan(checked, 2, 2020, item(1, "1", 1), item(2, "2", 1)), c, "test",
                WriteMode.SYNCHRONIZATION_WITH_CHECK, true, false);
        assertEquals(2, planValue(c, "PlanType", 600));
        assertEquals(2, items(c, 600));
        // A LastUpdate in 2001 is older than the stored 2020, so the plan is left alone and its
        // two items stay.
        PricePlanDbLib.writePricePlan(plan(checked, 1, 2001), c, "test", WriteMode.REGENERATEDATABASE, true, false);
        assertEquals(2, items(c, 600));
        // A LastUpdate in 2095 is newer, so type, items and LastUpdate are all overwritten.
        PricePlanDbLib.writePricePlan(plan(checked, 1, 2095, item(3, "3", 4)), c, "test", WriteMode.REGENERATEDATABASE,
                true, false);
        assertEquals(1, planValue(c, "PlanType", 600));
        assertEquals(DateUtils.of(2095, 1, 1).toTimestamp(), planValue(c, "LastUpdate", 600));
        // A second connection by the same name sees these rows. Plan 600, updated exactly at the
        // bound, is counted, so the bound is inclusive.
        assertEquals(1, PricePlanDbLib.countPlansSinceLastUpdate(PremiumTestDb.connect("premiumplans"),
                DateUtils.of(2095, 1, 1)));
        // One row per plan item: since 2094 only plan 600 has changed, and its one item is product
        // 3.
        ResultCursor changed = PricePlanDbLib.openPlansSinceLastUpdate(c, true, DateUtils.of(2094, 1, 1), true, false,
                false);
        assertTrue(changed.next());
        assertEquals(new ObjectId(3), changed.getRecord().getId("ProductId"));
        assertFalse(changed.next());
    }

    @Test
    void exchangeImportsPlansByExternalIdAndLogsUnknownProducts() throws Exception {
        DbConnection c = connect("premiumplans2");
        // Products A and B map to 1 and 2; X has no entry.
        HashMap<String, OwnedNameList> products = new HashMap<>();
        products.put("A", new OwnedNameList(new ObjectId(1)));
        products.put("B", new OwnedNameList(new ObjectId(2)));
        List<String> logged = new ArrayList<>();
        ExchangeLog log = new ExchangeLog() {
            @Override
            public void log(String message) {
                logged.add(message);
            }
        };
        // Only the A item is stored, and X is logged once by its external id.
        PricePlanDbLib.dataExchangePlanWrite(sent("P1", 1, 30, "Promocja", "A", "X"), products, log, IDS, "", c, false);
        int id = PricePlanDbLib.dataExchangeSelectPlanId("P1", c, false);
        assertTrue(id > 0);
        assertEquals(1, items(c, id));
        assertEquals(1, logged.size());
        assertTrue(logged.get(0).contains("extid = X"), logged.get(0));

        // The same external id updates the same PlanId: the name is new and the items are replaced
        // by A and B.
        PricePlanDbLib.dataExchangePlanWrite(sent("P1", 2, 30, "Promocja 2", "A", "B"), products, log, IDS, "", c, false);
        assertEquals(id, PricePlanDbLib.dataExchangeSelectPlanId("P1", c, false));
        assertEquals("Promocja 2", planValue(c, "Name", id));
        assertEquals(2, items(c, id));
        // A new plan that has already ended is not taken.
        PricePlanDbLib.dataExchangePlanWrite(sent("P2", 2, -1, "Stara", "A"), products, log, IDS, "", c, false);
        assertEquals(0, PricePlanDbLib.dataExchangeSelectPlanId("P2", c, false));

        // Two active plans under one external id: refused, and the transaction is rolled back.
        PremiumTestDb.run(c, "INSERT INTO PricePlan (PlanType, IsActive, ExternalId) VALUES (2, 1, 'P3'), (2, 1, 'P3')");
        assertThrows(DataExchangeException.class, () -> PricePlanDbLib.dataExchangePlanWrite(sent("P3", 2, 30, "P",
                "A"), products, log, IDS, "", c, false));
        assertFalse(c.isInTransaction());
        assertThrows(DataExchangeException.class, () -> PricePlanDbLib.dataExchangeSelectPlanId("", c, false));

        // Delete clears IsActive but keeps the row, and the lookup then gives 0, so it finds
        // active plans only.
        PricePlanDbLib.dataExchangePlanDelete("P1", c, false);
        assertEquals(0, planValue(c, "IsActive", id));
        assertEquals(0, PricePlanDbLib.dataExchangeSelectPlanId("P1", c, false));
    }

    /**
     * Builds a plan as the exchange sends it, naming products by external id. PriceLevel counts up
     * from 1, so A and B get levels 1 and 2. ValidFrom is two days back and ValidUntil is the
     * given number of days ahead, so days of -1 gives a plan that ended a day ago.
     */
    private static DataMap sent(String extId, int type, int days, String name, String... productExtIds) {
        DataList list = new DataList(FieldType.STRUCT);
        int level = 1;
        for (String p : productExtIds) {
            list.add(new DataMap().put("ProductExtId", p).put("Price", new BigDecimal("2.2"))
                    .put("LowestPrice", new BigDecimal("2")).put("PriceLevel", level++));
        }
        return new DataMap().put("PlanExtId", extId).put("PlanType", type).put("Name", name)
                .put("ValidFrom", DateUtils.now().addDays(-2).toDate())
                .put("ValidUntil", DateUtils.now().addDays(days).toDate()).put("PricePlanProducts", list);
    }

    @Test
    void expiredPlansGiveTheirPricesToProductsAndFlagsPickThePlans() throws Exception {
        DbConnection c = connect("premiumplans3");
        // Two items of product 1, at levels 1 and 2, and one item of product 2.
        int inForce = PricePlanDbLib.writePricePlan(plan(new ObjectId(), 1, 2020, item(1, "3.5", 1), item(1, "3.2", 2),
                item(2, "2.5", 1)), c, "test", WriteMode.NORMAL, false, false).getId("PlanId").intValue();
        DataMap ended = plan(new ObjectId(), 2, 2020, item(3, "6", 1));
        ended.put("ValidUntil", DateUtils.of(2021, 1, 1).toDate());
        int endedId = PricePlanDbLib.writePricePlan(ended, c, "test", WriteMode.NORMAL, false, false).getId("PlanId")
                .intValue();
        PremiumTestDb.run(c, "INSERT INTO PricePlan (PlanType, IsActive, ExternalId) VALUES (2, 1, 'E1')");

        assertEquals(2, PricePlanDbLib.selectAllCurrentPlans(c, false).size());
        // Product 1 gets 3.5 in Price1 and 3.2 in Price2, while product 3, held by the other plan,
        // keeps 8; the plan's type becomes 1001.
        PricePlanDbLib.expirePlanPrices(c, inForce, null, false);
        assertEquals(0, new BigDecimal("3.5").compareTo((BigDecimal) PremiumTestDb.value(c,
                "SELECT Price1 FROM Product WHERE ProductId = 1")));
        assertEquals(0, new BigDecimal("3.2").compareTo((BigDecimal) PremiumTestDb.value(c,
                "SELECT Price2 FROM Product WHERE ProductId = 1")));
        assertEquals(0, new BigDecimal("8").compareTo((BigDecimal) PremiumTestDb.value(c,
                "SELECT Price1 FROM Product WHERE ProductId = 3")));
        assertEquals(1001, planValue(c, "PlanType", inForce));
        // With an id of -1 the plan is looked up by external id instead; an unknown external id
        // throws ConfigException.
        PricePlanDbLib.expirePlanPrices(c, -1, "E1", false);
        assertEquals(1001, PremiumTestDb.value(c, "SELECT PlanType FROM PricePlan WHERE ExternalId = 'E1'"));
        assertThrows(ConfigException.class, () -> PricePlanDbLib.expirePlanPrices(c, -1, "none", false));

        // All types: the expired plan too; types 1 and 2 only, still in force: not the ended one.
        assertEquals(List.of(inForce, inForce, inForce, endedId), planIds(PricePlanDbLib.openActivePlans(c, false, true,
                false)));
        assertEquals(List.of(endedId), planIds(PricePlanDbLib.openActivePlans(c, false, false, false)));
        assertEquals(List.of(), planIds(PricePlanDbLib.openActivePlans(c, true, false, false)));
    }

    private static List<Integer> planIds(ResultCursor cursor) {
        List<Integer> ids = new ArrayList<>();
        while (cursor.next()) {
            ids.add(cursor.getRecord().getId("PlanId").intValue());
        }
        return ids;
    }
}
