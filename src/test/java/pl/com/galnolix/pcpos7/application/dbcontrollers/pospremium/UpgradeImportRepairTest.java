/*
 * Exercises three pospremium routines, each against its own database. PurchasePriceUpgrade fills
 * zero purchase prices on receipt items and leaves a Config marker, so a second run changes
 * nothing. ProductImporter matches incoming products by external id or default barcode, inserting
 * or updating them, and writes stock only when it is built with its stock flag.
 * NaprawaPowiazanWplat1 opens its log under the WorkingDir named in its ini file, and its
 * constructor fails when that parameter is absent.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DbConnection;
import unnamed.DbSettings;
import unnamed.FieldType;
import unnamed.LoggerFactory;
import unnamed.ObjectId;

/** The purchase price upgrade, the product import and the start of the payment-link repair tool. */
class UpgradeImportRepairTest {

    /**
     * JUnit gives each test a fresh directory here: the upgrade test hands it to the controller
     * helper, and the repair test writes its ini file and reads its log from it.
     */
    @TempDir
    Path dir;

    /**
     * Casts the single value to BigDecimal, so it suits only decimal columns; a null or an integer
     * result would fail the cast.
     */
    private static double decimal(DbConnection c, String sql) throws Exception {
        return ((BigDecimal) PremiumTestDb.value(c, sql)).doubleValue();
    }

    @Test
    void upgradeFillsPurchasePricesOfTheReceiptsOfItsTypesOnce() throws Exception {
        // Two database names are given, but only the primary source is written to and read here.
        PosPremiumDbController controller = PendingJobHandlerTest.controller(dir, "UpgradeDb", "UpgradeOther");
        DbConnection c = controller.getPrimarySource().getConnection();
        // Three receipts of types 1001, 2 and 1010; the items of the first two start with zero
        // purchase prices, while receipt 101 already has 5 and 4.
        PremiumTestDb.run(c, "INSERT INTO Receipt (PosId, ReceiptId, Type) VALUES (1, 100, 1001), (2, 100, 2),"
                + " (1, 101, 1010)");
        PremiumTestDb.run(c, "INSERT INTO DocItemExt (PosId, ReceiptId, ItemNo, PurchasePriceBrutto, PurchasePriceNetto,"
                + " RetailPriceBrutto, RetailPriceNetto, CorrectedTotalPurchaseBrutto, CorrectedTotalPurchaseNetto)"
                + " VALUES (1, 100, 1, 0, 0, 12.3, 10, 24.6, 20), (2, 100, 1, 0, 0, 12.3, 10, 24.6, 20),"
                + " (1, 101, 1, 5, 4, 12.3, 10, 24.6, 20)");

        // Expected afterwards: the type-1001 item gets PurchasePriceNetto 10, equal to its
        // RetailPriceNetto, and CorrectedPurchasePriceNetto 20, equal to its
        // CorrectedTotalPurchaseNetto.
        PurchasePriceUpgrade.upgradePurchasePrices(controller.getPrimarySource(), new DbSettings(),
                LoggerFactory.getLogger("upgrade", null));
        assertEquals(10.0, decimal(c, "SELECT PurchasePriceNetto FROM DocItemExt WHERE PosId = 1"
                + " AND ReceiptId = 100"));
        assertEquals(20.0, decimal(c, "SELECT CorrectedPurchasePriceNetto FROM DocItemExt"
                + " WHERE PosId = 1 AND ReceiptId = 100"));
        // The type-2 receipt of POS 2 keeps its zero price, so that receipt type is not upgraded.
        assertEquals(0.0, decimal(c, "SELECT PurchasePriceNetto FROM DocItemExt WHERE PosId = 2"));
        // The item that already had a nonzero price keeps its 4.
        assertEquals(4.0, decimal(c, "SELECT PurchasePriceNetto FROM DocItemExt WHERE ReceiptId = 101"));
        // The run leaves a non-empty value under group _mm, name upgradecenazakupu; the rerun
        // below relies on it.
        assertFalse(((String) PremiumTestDb.value(c, "SELECT ParamValue FROM Config WHERE ParamGroup = '_mm' AND"
                + " ParamName = 'upgradecenazakupu'")).isEmpty());

        // Zeroing the price again and rerunning, with null settings and logger, leaves it at 0:
        // once the marker exists, the upgrade does not repeat.
        PremiumTestDb.run(c, "UPDATE DocItemExt SET PurchasePriceNetto = 0 WHERE PosId = 1 AND ReceiptId = 100");
        PurchasePriceUpgrade.upgradePurchasePrices(controller.getPrimarySource(), null, null);
        assertEquals(0.0, decimal(c, "SELECT PurchasePriceNetto FROM DocItemExt WHERE PosId = 1"
                + " AND ReceiptId = 100"));
        c.close();
    }

    @Test
    void productImportWritesTheProductAndWithStockImportItsStock() throws Exception {
        DbConnection c = PremiumTestDb.connect("ImportDb");
        // An existing product 7, inactive with price 4.5, whose default barcode also sits in
        // Barcode; later imports address it by id and by that code.
        PremiumTestDb.run(c, "INSERT INTO Product (ProductId, IsActive, Name, Price1, DefaultBarcode, Creation,"
                + " LastUpdate) VALUES (7, 0, 'Stara nazwa', 4.5, '5900000000007', '2024-01-01', '2024-01-01')");
        PremiumTestDb.run(c, "INSERT INTO Barcode (ProductId, Code, IsDefault) VALUES (7, '5900000000007', 1)");
        // Built with the stock flag on and store 1, which is why the stock rows checked below
        // carry StoreId 1.
        ProductImporter importer = new ProductImporter(c, true, new ObjectId(1), null);

        // A new product with one default barcode and stock 12 must give a Product row, a Barcode
        // row pointing to the new id, and a Stock row of 12.
        DataList barcodes = new DataList(FieldType.STRUCT).add(new DataMap().put("Code", "5901234123457")
                .put("IsDefault", true).put("Multiplier", BigDecimal.ONE));
        assertTrue(importer.importProduct(new DataMap().put("ProductExtId", "N1").put("Name", "Kawa").put("VatRateId", 1)
                .put("Price1", new BigDecimal("12.99")).put("Barcodes", barcodes).put("StockQuantity", 12)).isSuccess());
        int id = ((Number) PremiumTestDb.value(c, "SELECT ProductId FROM Product WHERE Name = 'Kawa'")).intValue();
        assertEquals(id, ((Number) PremiumTestDb.value(c, "SELECT ProductId FROM Barcode WHERE Code = '5901234123457'"))
                .intValue());
        assertEquals(12.0, decimal(c, "SELECT Quantity FROM Stock WHERE StoreId = 1 AND ProductId = " + id));

        // External id "7" updates product 7: the name changes, but Price1 4.5, IsActive 0 and the
        // barcode stay, because the map does not carry them.
        assertTrue(importer.importProduct(new DataMap().put("ProductExtId", "7").put("Name", "Nowa nazwa")
                .put("StockQuantity", 3)).isSuccess());
        assertEquals("Nowa nazwa", PremiumTestDb.value(c, "SELECT Name FROM Product WHERE ProductId = 7"));
        assertEquals(4.5, decimal(c, "SELECT Price1 FROM Product WHERE ProductId = 7"));
        assertEquals(0, ((Number) PremiumTestDb.value(c, "SELECT IsActive FROM Product WHERE ProductId = 7"))
                .intValue());
        assertEquals("5900000000007", PremiumTestDb.value(c, "SELECT Code FROM Barcode WHERE ProductId = 7"));
        // A second import with 5 after 3 leaves 5, not 8, so the import sets stock rather than
        // adding to it.
        assertTrue(importer.importProduct(new DataMap().put("ProductExtId", "7").put("Name", "Nowa nazwa")
                .put("StockQuantity", 5)).isSuccess());
        assertEquals(5.0, decimal(c, "SELECT Quantity FROM Stock WHERE ProductId = 7"));
        // An external id equal to product 7's default barcode also finds product 7, so the product
        // count stays at 2.
        assertTrue(importer.importProduct(new DataMap().put("ProductExtId", "5900000000007").put("Name", "Po kodzie"))
                .isSuccess());
        assertEquals("Po kodzie", PremiumTestDb.value(c, "SELECT Name FROM Product WHERE ProductId = 7"));
        assertEquals(2, ((Number) PremiumTestDb.value(c, "SELECT COUNT(*) FROM Product")).intValue());
        // a product added in this import is then found by its default barcode, with its stock
        assertTrue(importer.importProduct(new DataMap().put("ProductExtId", "PAP-01").put("Name", "Papier")
                .put("DefaultBarcode", "2000000000015")).isSuccess());
        assertTrue(importer.importProduct(new DataMap().put("ProductExtId", "2000000000015").put("Name", "Papier A4")
                .put("StockQuantity", 6)).isSuccess());
        assertEquals(3, ((Number) PremiumTestDb.value(c, "SELECT COUNT(*) FROM Product")).intValue());
        assertEquals(6.0, decimal(c, "SELECT s.Quantity FROM Stock s JOIN Product p ON p.ProductId = s.ProductId"
                + " WHERE p.Name = 'Papier A4'"));

        // A map without Name is rejected.
        assertFalse(importer.importProduct(new DataMap().put("ProductExtId", "N2")).isSuccess());
        // With the stock flag off, the product is still added but no Stock row is written; the
        // count stays at the 3 rows written so far.
        ProductImporter noStock = new ProductImporter(c, false, new ObjectId(1), null);
        assertTrue(noStock.importProduct(new DataMap().put("ProductExtId", "N3").put("Name", "Herbata")
                .put("StockQuantity", 4)).isSuccess());
        assertEquals(3, ((Number) PremiumTestDb.value(c, "SELECT COUNT(*) FROM Stock")).intValue());
        c.close();
    }

    @Test
    void theRepairToolOpensItsLogUnderItsWorkingDirOrSaysWhatIsMissing() throws Exception {
        // The only setting the tool needs here is WorkingDir in the LocalResources section.
        Path ini = dir.resolve("naprawa.ini");
        Files.writeString(ini, "[LocalResources]\nWorkingDir=" + dir.resolve("praca") + "\n");
        NaprawaPowiazanWplat1 tool = new NaprawaPowiazanWplat1(ini.toString());
        // Flushing the first handler puts the buffered start-up lines on disk before the file is
        // read.
        tool.logger.getLogger().getHandlers()[0].flush();
        // The log goes to log/, in a folder named after the program, under WorkingDir.
        String log = Files.readString(dir.resolve("praca/log/ACME - Program Naprawczy POS/logfile0.log"));
        assertTrue(log.contains("Rozpoczęcie pracy programu <ACME - Program Naprawczy POS>"));
        assertTrue(log.contains("Wersja JVM: " + System.getProperty("java.version")));

        // With WorkingDir removed, the constructor itself throws the Logger message.
        Files.writeString(ini, "[LocalResources]\n");
        assertEquals("[Logger] Brak parametru w pliku konfiguracyjnym",
                assertThrows(Exception.class, () -> new NaprawaPowiazanWplat1(ini.toString())).getMessage());
    }
}
