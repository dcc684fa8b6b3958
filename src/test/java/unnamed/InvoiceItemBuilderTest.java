/*
 * Tests InvoiceItemBuilder. It loads POS item records into ReceiptLine wrappers that hold
 * InvoiceLine values: net prices, VAT codes, discounts and a text that links back to the receipt.
 * matchItems then pairs invoice items with those loaded lines. Loading needs a connection to a
 * database that holds the goods, because product codes resolve to ids through ProductContext. Sale
 * items match by receipt ids, and corrections match by product and returned quantity once the
 * corrected items are set. The file also checks that DocumentFactory wraps lines in order and that
 * DocumentBase looks descriptions up by type.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Invoice lines from POS items (InvoiceItemBuilder), matched to receipt lines; DocumentFactory, DocumentBase. */
class InvoiceItemBuilderTest {

    private static Amount a(String value) {
        return AmountFactory.parse(value);
    }

    /**
     * Builds one POS item record with the keys loadItems reads. The discount type picks how the
     * discount is read: 1 is a percentage (10 means 10 %), 2 is an amount off the gross price, and
     * 0 means none.
     */
    private static DataMap item(String product, String quantity, String vat, boolean taxFree, boolean isReturn,
            String basePrice, String price, String total, int discountType, String discount) {
        return new DataMap().put("ProductExtId", product).put("ProductType", 0).put("Quantity", new BigDecimal(quantity))
                .put("VatRateValue", new BigDecimal(vat)).put("VatRateTaxFree", taxFree).put("isReturn", isReturn)
                .put("BasePrice", new BigDecimal(basePrice)).put("Price", new BigDecimal(price))
                .put("TotalBrutto", new BigDecimal(total)).put("discounttype", discountType)
                .put("DiscountValue", new BigDecimal(discount));
    }

    /**
     * The link fields appear in this order in the line's description after a prefix; for example,
     * receipt "500", item "1" and receipt item id 11 give "D;500;1;P/12;2026-03-01;3;7;11".
     */
    private static DataMap link(String receiptId, String itemId, int receiptItemId) {
        return new DataMap().put("ReceiptExternalId", receiptId).put("ReceiptItemExternalId", itemId)
                .put("ReceiptNr", "P/12").put("ReceiptDateStr", "2026-03-01").put("ReceiptSystemNumber", 3)
                .put("ReceiptPrinterNumber", 7).put("ReceiptItemId", receiptItemId);
    }

    private static DataList list(DataRecord... records) {
        DataList list = new DataList(FieldType.STRUCT);
        for (DataRecord r : records) {
            list.add(r);
        }
        return list;
    }

    /** Goods 7 and 8 in the back-office database. */
    private static DbConnection products() throws Exception {
        // Each test closes its connection itself at the end.
        return TestDatabases.open(TestDatabases.create("db/pcm.sql",
                "INSERT INTO Towar (TowId, Kod, Nazwa) VALUES (7, 'T7', 'Kawa'), (8, 'T8', 'Herbata')"));
    }

    @SuppressWarnings("unchecked")
    private static List<ReceiptLine> loaded(InvoiceItemBuilder builder) throws Exception {
        // Reads the builder's private lines field by reflection, so renaming that field breaks
        // these tests.
        Field lines = InvoiceItemBuilder.class.getDeclaredField("lines");
        lines.setAccessible(true);
        return (List<ReceiptLine>) lines.get(builder);
    }

    /**
     * An invoice item to be matched: product id, returned quantity, and one price set as both unit
     * and sale price.
     */
    private static ReceiptLine invoiceItem(int product, String returned, String unitPrice) {
        InvoiceLine line = new InvoiceLine();
        line.setProductId(product);
        line.setReturnedQuantity(a(returned));
        line.setUnitPrice(a(unitPrice));
        line.setSalePrice(a(unitPrice));
        return new ReceiptLine(line);
    }

    @Test
    void linesFromPosItemsWithNetPricesVatCodesAndDiscounts() throws Exception {
        DbConnection c = products();
        InvoiceItemBuilder builder = new InvoiceItemBuilder();
        // 10 % off, 1.08 off 10.80, a tax-free return
        builder.loadItems(list(
                item("7", "2", "23", false, false, "12.30", "11.07", "22.14", 1, "10").put("GroupGTU", "GTU_06")
                        .put("ReceiptItemRelatedInfo", link("500", "1", 11)),
                item("8", "1", "8", false, false, "10.80", "9.72", "9.72", 2, "1.08")
                        .put("ReceiptItemRelatedInfoExt", link("500", "2", 12).put("ReceiptExternalTablePrefix", "X")),
                item("7", "1", "0", true, true, "5.00", "5.00", "5.00", 0, "0")), new ProductContext(c), null, null, c);

        List<ReceiptLine> lines = loaded(builder);
        InvoiceLine first = lines.get(0).line;
        // VAT rate 23 becomes code 2300 and rate 8 becomes 800; product code "7" resolves to id 7,
        // both as the product and as the linked product; numbering starts at 1.
        assertEquals(List.of(7, 7, 2300, 1), List.of(first.getProductId(), first.getLinkedProductId(), first.getVatCode(), first.getSeq()));
        // Gross 12.30 / 1.23 gives a net base of 10.00; 10 % off gives a sale and unit price of
        // 9.00, and 2 units give 18.00.
        assertEquals(a("10.0000"), first.getBasePrice());
        assertEquals(a("9.0000"), first.getSalePrice());
        assertEquals(a("0.1000"), first.getDiscountPercent());
        assertEquals(a("9.0000"), first.getUnitPrice());
        assertEquals(a("18.0000"), first.getTotal());
        assertEquals(a("2"), first.getQuantity());
        // A link under ReceiptItemRelatedInfo gets the prefix D; under the Ext key the prefix
        // comes from ReceiptExternalTablePrefix, and that description ends in 0 instead of the
        // receipt item id 12.
        assertEquals("D;500;1;P/12;2026-03-01;3;7;11", lines.get(0).description);
        assertEquals("GTU_06", lines.get(0).groupGtu);
        assertEquals(List.of(500, 1, 3, 11), List.of(lines.get(0).externalReceiptId, lines.get(0).externalItemId,
                lines.get(0).systemNumber, lines.get(0).receiptItemId));
        InvoiceLine second = lines.get(1).line;
        // Base 10.80 / 1.08 = 10.00 net, price 9.72 / 1.08 = 9.00 net, and one unit gives a total
        // of 9.00.
        assertEquals(800, second.getVatCode());
        // 1.08 / (9.72 + 1.08)
        assertEquals(a("0.1000"), second.getDiscountPercent());
        assertEquals(a("9.0000"), second.getTotal());
        assertEquals("X;500;2;P/12;2026-03-01;3;7;0", lines.get(1).description);
        InvoiceLine ret = lines.get(2).line;
        // A tax-free rate gives VAT code -1. A return moves the quantity into the returned
        // quantity, leaves the quantity at zero and negates the gross total, 5.00 to -5.00.
        // Without a link, the description stays null.
        assertEquals(-1, ret.getVatCode());
        assertEquals(a("1"), ret.getReturnedQuantity());
        assertTrue(ret.getQuantity().isZero());
        assertEquals(a("-5.00"), ret.getTotal());
        assertNull(lines.get(2).description);

        c.close();
    }

    @Test
    void receiptIdsMatchWhenEveryLineFindsItsItem() throws Exception {
        DbConnection c = products();
        InvoiceItemBuilder builder = new InvoiceItemBuilder();
        builder.loadItems(list(
                item("7", "2", "23", false, false, "12.30", "11.07", "22.14", 1, "10").put("GroupGTU", "GTU_06")
                        .put("ReceiptItemRelatedInfo", link("500", "1", 11)),
                item("8", "1", "8", false, false, "10.80", "9.72", "9.72", 2, "1.08")
                        .put("ReceiptItemRelatedInfo", link("500", "2", 12))), new ProductContext(c), null, null, c);
        // Matched through system number 3 and receipt item id 12, which leads to the second loaded
        // line.
        ReceiptLine bySystemNumber = invoiceItem(8, "0", "9.50");
        bySystemNumber.systemNumber = 3;
        bySystemNumber.receiptItemId = 12;
        // Matched through external receipt id 500 and item id 1, which leads to the first loaded
        // line.
        ReceiptLine byIds = invoiceItem(7, "0", "8.50");
        byIds.externalReceiptId = 500;
        byIds.externalItemId = 1;
        builder.setItems(List.of(bySystemNumber, byIds));
        ArrayList<ReceiptLine> matched = builder.matchItems();
        // the quantity and texts of the receipt line, the prices of the item, renumbered in item order
        InvoiceLine first = matched.get(0).line;
        // Quantity 1 and VAT code 800 come from the receipt line, the unit price 9.50 comes from
        // the item, so the total is 1 × 9.50.
        assertEquals(a("1"), first.getQuantity());
        assertEquals(800, first.getVatCode());
        assertEquals(a("9.50"), first.getUnitPrice());
        assertEquals(a("9.5000"), first.getTotal());
        assertEquals(1, first.getLineNo());
        assertEquals(8, first.getProductId());
        assertEquals("D;500;2;P/12;2026-03-01;3;7;12", matched.get(0).description);
        InvoiceLine second = matched.get(1).line;
        // The receipt line's quantity 2 times the item's 8.50 gives 17.00; the line number 2
        // follows the item's place in the list.
        assertEquals(a("2"), second.getQuantity());
        assertEquals(a("17.0000"), second.getTotal());
        assertEquals(2, second.getLineNo());
        assertEquals("GTU_06", matched.get(1).groupGtu);

        // DocumentFactory wraps each line, in order, with no texts
        ArrayList<InvoiceLine> invoiceLines = new ArrayList<>();
        matched.forEach(l -> invoiceLines.add(l.line));
        DocumentContext context = new DocumentContext();
        // The document keeps the context it was built with and one entry per line.
        InvoiceDocument invoice = DocumentFactory.buildDocument(context, invoiceLines);
        assertEquals(2, invoice.getEntries().size());
        assertEquals(second, invoice.getEntries().get(1).getLine());
        assertTrue(invoice.getEntries().get(0).getAttributes().isEmpty());
        assertEquals(context, invoice.getContext());
        c.close();
    }

    @Test
    void correctionMatchesByProductAndReturnedQuantity() throws Exception {
        DbConnection c = products();
        InvoiceItemBuilder builder = new InvoiceItemBuilder();
        // receipt lines: goods 7 returned 1 and 2, goods 8 returned 4
        builder.loadItems(list(item("7", "1", "23", false, true, "12.30", "12.30", "12.30", 0, "0"),
                item("7", "2", "23", false, true, "12.30", "12.30", "24.60", 0, "0"),
                item("8", "4", "8", false, true, "10.80", "10.80", "43.20", 0, "0")), new ProductContext(c), null, null, c);
        // the correction returned 2 more of goods 7
        builder.setCorrectedItems(List.of(invoiceItem(7, "2", "10.00")));
        ReceiptLine seven = invoiceItem(7, "3", "9.00");
        seven.description = "korekta 7";
        builder.setItems(List.of(seven, invoiceItem(8, "4", "9.90")));
        ArrayList<ReceiptLine> matched = builder.matchItems();
        // Results follow the order of the items.
        assertEquals(2, matched.size());
        // goods 7: the receipt line returning 1, as 1 + 2 = 3
        assertEquals(a("1"), matched.get(0).line.getReturnedQuantity());
        // The unit price 9.00 comes from the item, and the linked product comes from the matched
        // receipt line.
        assertEquals(a("9.00"), matched.get(0).line.getUnitPrice());
        assertEquals(7, matched.get(0).line.getLinkedProductId());
        assertEquals(List.of(7, 8), List.of(matched.get(0).line.getProductId(), matched.get(1).line.getProductId()));
        // goods 8: its only receipt line, though the line of goods 7 was marked used before it
        assertEquals(a("4"), matched.get(1).line.getReturnedQuantity());
        assertEquals(8, matched.get(1).line.getLinkedProductId());
        assertEquals(a("9.90"), matched.get(1).line.getSalePrice());
        c.close();
    }

    @Test
    void correctionRulesForMissingAndUnmatchedQuantities() throws Exception {
        DbConnection c = products();
        InvoiceItemBuilder builder = new InvoiceItemBuilder();
        builder.loadItems(list(item("7", "1", "23", false, true, "12.30", "12.30", "12.30", 0, "0"),
                item("7", "2", "23", false, true, "12.30", "12.30", "24.60", 0, "0")), new ProductContext(c), null, null, c);
        // With a corrected return of 5, the goods 7 candidates give 1 + 5 = 6 and 2 + 5 = 7, and
        // neither is 3.
        builder.setCorrectedItems(List.of(invoiceItem(7, "5", "10.00")));
        ReceiptLine noReceipt = invoiceItem(8, "1", "9.90");
        noReceipt.description = "bez paragonu";
        builder.setItems(List.of(invoiceItem(7, "3", "9.00"), noReceipt));
        ArrayList<ReceiptLine> matched = builder.matchItems();
        // goods 7: no pair adds up to 3, the item is left out; goods 8 has no receipt line: its own line
        assertEquals(1, matched.size());
        assertEquals("bez paragonu", matched.get(0).description);
        assertEquals(a("1"), matched.get(0).line.getReturnedQuantity());

        // several receipt lines of the product but no correction lines: an error
        InvoiceItemBuilder noCorrection = new InvoiceItemBuilder();
        noCorrection.loadItems(list(item("7", "1", "23", false, true, "12.30", "12.30", "12.30", 0, "0"),
                item("7", "2", "23", false, true, "12.30", "12.30", "24.60", 0, "0")), new ProductContext(c), null, null, c);
        noCorrection.setItems(List.of(invoiceItem(7, "3", "9.00")));
        // Two receipt lines for one product and no correction to choose between them make
        // matchItems throw.
        assertThrows(DataAccessException.class, noCorrection::matchItems);
        c.close();
    }

    @Test
    void overriddenPricesAndCosts() throws Exception {
        DbConnection c = products();
        InvoiceItemBuilder builder = new InvoiceItemBuilder();
        // Overrides are keyed by the item's position in the loaded list and replace its gross
        // price. Costs are keyed by product id and hold a net unit cost.
        Map<Integer, Amount> overrides = Map.of(0, a("11.88"));
        HashMap<Integer, Amount> costs = new HashMap<>(Map.of(8, a("6.00")));
        builder.loadItems(list(item("8", "2", "8", false, false, "10.80", "9.72", "19.44", 1, "10")),
                new ProductContext(c), overrides, costs, c);
        InvoiceLine line = loaded(builder).get(0).line;
        // 11.88 gross is 11.00 net, less 10 %: 9.90, times 2
        assertEquals(a("11.0000"), line.getBasePrice());
        assertEquals(a("9.9000"), line.getUnitPrice());
        assertEquals(a("19.8000"), line.getTotal());
        // The list price comes from the record's BasePrice: 10.80 / 1.08 = 10.00.
        assertEquals(a("10.0000"), line.getListPrice());
        // Cost 6.00 × 2 units = 12.00 net, and 12.00 × 1.08 = 12.96 gross.
        assertEquals(a("12.00"), line.getCostNet());
        assertEquals(a("12.96"), line.getCostGross());
        // an unknown product resolves to 0
        assertEquals(0, new ProductContext(c).getProductResolver().findProductId("99"));
        c.close();
    }

    @Test
    void documentBaseFindsDescriptionsByType() {
        // Descriptions is a list of records, each with an int type and a Description text.
        DataMap data = new DataMap().put("Descriptions", list(new DataMap().put("type", 101).put("Description", "uwaga"),
                new DataMap().put("type", 137).put("Description", "1")));
        // An empty anonymous subclass is enough to reach the description lookups.
        DocumentBase doc = new DocumentBase(5, null, data, null, null, null, false) {
        };
        assertTrue(doc.hasDescriptionOfType(137));
        assertEquals("uwaga", doc.getDescriptionOfType(101));
        assertEquals(false, doc.hasDescriptionOfType(102));
        // A type that is missing reads as false from hasDescriptionOfType but throws from
        // getDescriptionOfType.
        assertThrows(DataAccessException.class, () -> doc.getDescriptionOfType(102));
        DocumentBase empty = new DocumentBase(6, null, new DataMap(), null, null, null, false) {
        };
        // A record with no Descriptions key reports no types rather than failing.
        assertEquals(false, empty.hasDescriptionOfType(101));
    }
}
