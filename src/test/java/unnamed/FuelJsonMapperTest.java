/*
 * Checks FuelJsonMapper's JSON output for dispenser states, hoses with their products, companies,
 * contractors and the version, plus the reset DispenserState does on READY. Dispenser tests build
 * states in memory with fuelling. The hose test first builds a point-of-sale database and loads
 * its products through PosApplication's product service. Amounts are compared with compareTo, so
 * scale does not matter.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import pl.com.galnolix.pcpos7.application.main.PosApplication;

class FuelJsonMapperTest {

    /**
     * A locked dispenser in the middle of a sale, with fuel, hose, tank, booking station, amount
     * and value set.
     */
    private static DispenserState fuelling(int number, String amount, String value) {
        DispenserState ds = new DispenserState(number);
        ds.setStatus(DispenserStatus.LOCK);
        ds.setFuelCode("ON");
        ds.setFuelName("ON Diesel");
        ds.setHoseCode("H11");
        ds.setTankCode("T1");
        ds.setBookingPosId("K1");
        ds.setAmount(AmountFactory.parse(amount));
        ds.setValue(AmountFactory.parse(value));
        return ds;
    }

    @Test
    void dispenserStatesAsJson() throws Exception {
        // A new state with no setStatus call exports as READY.
        DispenserState idle = new DispenserState(1);
        idle.setFuelCode("PB95");
        idle.setPrice(AmountFactory.parse("6.29"));
        DispenserState locked = fuelling(2, "10", "64.90");
        // Since fuelling sets no price, the queued sale's price is worked out as 32.45 / 5 = 6.49.
        locked.addToQueue(fuelling(2, "5", "32.45"));
        JSONArray array = FuelJsonMapper.dispensersToJsonArray(new DispenserState[] {idle, locked});

        JSONObject first = array.getJSONObject(0);
        assertEquals("READY", first.getString("status"));
        assertEquals(1, first.getInt("dispenserNumber"));
        assertEquals("PB95", first.getString("fuelCode"));
        assertEquals(0, new BigDecimal("6.29").compareTo(first.getBigDecimal("fuelPrice")));
        assertFalse(first.has("queue"));
        // locked with a waiting sale: the current fields blank, the sale in the queue (price from value / amount)
        JSONObject second = array.getJSONObject(1);
        assertEquals("LOCK", second.getString("status"));
        assertEquals("", second.getString("fuelCode"));
        assertEquals(0, second.getInt("fuelAmount"));
        JSONObject queued = second.getJSONArray("queue").getJSONObject(0);
        // Queue entries leave out dispenserNumber but keep the sale fields, such as the hose code.
        assertFalse(queued.has("dispenserNumber"));
        assertEquals("H11", queued.getString("hoseCode"));
        assertEquals(0, new BigDecimal("6.49").compareTo(queued.getBigDecimal("fuelPrice")));

        DispenserState broken = new DispenserState(3);
        broken.setStatus(DispenserStatus.ERROR);
        // A state in ERROR fails the whole array, and ERROR_CONNECT fails a single dispenser too.
        assertThrows(Exception.class, () -> FuelJsonMapper.dispensersToJsonArray(new DispenserState[] {idle, broken}));
        broken.setStatus(DispenserStatus.ERROR_CONNECT);
        assertThrows(Exception.class, () -> FuelJsonMapper.dispenserToJson(broken));
    }

    @Test
    void readyClearsTheSaleButKeepsTheFuelAndPrice() {
        // Switching to READY clears amount, value, hose, booking station and queue but keeps the
        // fuel code and the price.
        DispenserState ds = fuelling(4, "10", "64.90");
        ds.setPrice(AmountFactory.parse("6.49"));
        ds.addToQueue(fuelling(4, "1", "6.49"));
        ds.setStatus(DispenserStatus.READY);
        assertTrue(ds.getAmount().isZero());
        assertTrue(ds.getValue().isZero());
        assertEquals("", ds.getHoseCode());
        assertEquals("", ds.getBookingPosId());
        assertEquals(0, ds.getQueue().length);
        assertEquals("ON", ds.getFuelCode());
        assertEquals(AmountFactory.parse("6.49"), ds.getPrice());
    }

    @Test
    void hosesWithTheirProductsFromThePosDatabase() throws Exception {
        // Product 10 carries the barcode of hose 11, and no product has the code of hose 12.
        // Product 11 has VAT rate -1 and a null Type.
        DbConnection c = TestDatabases.open(TestDatabases.create("db/pos.sql",
                "INSERT INTO VatRate (VatRateId, Value) VALUES (5, 23), (6, -1)",
                "INSERT INTO Product (ProductId, Name, VatRateId, Price1, Type, DefaultBarcode) VALUES "
                        + "(10, 'ON Diesel', 5, 6.49, 0, '5900000000017'), (11, 'Woda', 6, 2.00, NULL, '5900000000099')",
                "INSERT INTO Barcode (ProductId, Code) VALUES (11, 'WODA')"));
        // Loads the products through PosApplication before mapping. The test later reads the same
        // service back through PosApplication.getInstance.
        new PosApplication(c, IdSequenceFactory.getConverter(), LoggerFactory.getRootLogger()).getProductService().load();
        Dispenser dispenser = new Dispenser(1, "READY", new Hose[] {new Hose(11, 1, "H11", "5900000000017"),
            new Hose(12, 1, "H12", "5900000000024"), new Hose(13, 1, "H13", "")});
        // Hose 13 has no HoseStatus entry, and no pumps are given.
        JSONObject status = FuelJsonMapper.dispensersStatusToJson(new Dispenser[] {dispenser}, new HoseStatus[] {
            new HoseStatus(11, "5900000000017", "T1"), new HoseStatus(12, "5900000000024", "T2")}, new PumpStatus[0]);
        JSONObject disp = status.getJSONArray("dispensers").getJSONObject(0);
        assertEquals(1, disp.getInt("dispenserNumber"));
        JSONObject hose = disp.getJSONArray("hoses").getJSONObject(0);
        assertEquals(1, hose.getInt("hoseNumber"));
        assertEquals("T1", hose.getString("fuelTankCode"));
        assertEquals("ON Diesel", hose.getString("productName"));
        assertEquals(0, new BigDecimal("6.49").compareTo(hose.getBigDecimal("priceBrt")));
        // The tax rate is written with two decimals, so 23 gives "23.00".
        assertEquals("23.00", hose.getString("taxRate"));
        // an unknown product leaves its hose with the codes only; a hose without status has its number only
        JSONObject unknown = disp.getJSONArray("hoses").getJSONObject(1);
        assertEquals("5900000000024", unknown.getString("productCode"));
        assertFalse(unknown.has("productName"));
        // Hose 13, which has no status, is written with a single field.
        assertEquals(1, disp.getJSONArray("hoses").getJSONObject(2).length());

        // Water is found by its extra code WODA, yet the JSON code is its DefaultBarcode. Rate -1
        // exports as ZW and the null Type as "0".
        Product water = ProductFactory.fromRecord(PosApplication.getInstance().getProductService().getRecord(
                PosApplication.getInstance().getProductService().findIdsByCode("WODA")[0]));
        JSONObject product = FuelJsonMapper.productToJson(water);
        assertEquals("5900000000099", product.getString("code"));
        assertEquals("ZW", product.getString("taxRate"));
        assertEquals("0", product.getString("type"));
        c.close();
    }

    @Test
    void companiesAndVersion() {
        // Attributes 13 = '1' and 6 = '1' give isActive and isVAT true. Regon and email are not in
        // the map and come out as "", and the customer id 8 and the card code are added.
        DataMap customer = new DataMap().put("CustomerId", 8).put("Name", "Firma").put("Nip", "5250000000")
                .put("Town", "Warszawa").put("PostalCode", "00-001").put("Poczta", "Warszawa").put("Street", "Prosta")
                .put("House", "1").put("Apartment", "2").put("Phone", "600100200").put("DiscountRate", null)
                .put("CustomerDescription", attributes("1", "1"));
        JSONObject company = FuelJsonMapper.companyToJsonWithCard(
                new CustomerRecord(customer, IdSequenceFactory.getConverter()), "KARTA-1");
        assertEquals("5250000000", company.getString("nip"));
        assertEquals("", company.getString("regon"));
        assertEquals("", company.getString("email"));
        assertEquals("1", company.getString("addrBuildingNo"));
        assertTrue(company.getBoolean("isActive"));
        assertTrue(company.getBoolean("isVAT"));
        assertEquals("8", company.getString("id"));
        assertEquals("KARTA-1", company.getString("cardCode"));
        // With attribute 13 = '2' the company is inactive, and an empty card code leaves cardCode
        // out.
        customer.put("CustomerDescription", attributes("2", "0"));
        JSONObject exempt = FuelJsonMapper.companyToJsonWithCard(
                new CustomerRecord(customer, IdSequenceFactory.getConverter()), "");
        assertFalse(exempt.getBoolean("isActive"));
        assertFalse(exempt.has("cardCode"));

        // Contractor data maps Website to www and Active to isActive. isVAT stays "" because the
        // map has no such field.
        JSONObject contractor = FuelJsonMapper.contractorToJson(new ContractorData(new DataMap().put("Nip", "1234563218")
                .put("Regon", "123456785").put("Name", "Sklep").put("Website", "sklep.pl").put("Active", true)));
        assertEquals("123456785", contractor.getString("regon"));
        assertEquals("sklep.pl", contractor.getString("www"));
        assertTrue(contractor.getBoolean("isActive"));
        assertEquals("", contractor.getString("isVAT"));

        // The version string 7.2.15 becomes versionInt "72", built from its first two parts, and
        // the last argument becomes apiVersionInt.
        JSONObject version = FuelJsonMapper.versionToJson("7.2.15", new ResourceLoader(), ApplicationMode.Pos, "1.3", 13);
        assertEquals("72", version.getString("versionInt"));
        assertEquals("Pos", version.getString("mode"));
        assertEquals(13, version.getInt("apiVersionInt"));
    }

    /** A customer's attributes: its VAT registration (13) and whether it pays VAT (6). */
    private static DataList attributes(String vatStatus, String vatPayer) {
        return new DataList(FieldType.STRUCT).add(new DataMap().put("DescType", 13).put("Description", vatStatus))
                .add(new DataMap().put("DescType", 6).put("Description", vatPayer));
    }
}
