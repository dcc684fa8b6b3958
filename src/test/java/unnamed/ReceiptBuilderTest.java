/*
 * Tests for saving a till transaction as a receipt through ReceiptBuilder, each against a fresh
 * database built from db/pcm.sql. The helpers build the transaction as nested DataMap and DataList
 * values: header fields, DocItems with optional PcLoyaltyInfo rules, and CurrencyInfo with
 * PaymentForms. After a save, the tests read the Paragon, PozParagonu, RegulaPozParagonu and
 * WalutaParagonu tables back with plain SELECTs. Other tests call the builder's text formatters,
 * its item step and its payment step one at a time, then save a bare ReceiptDocument.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReceiptBuilderTest {

    private static BigDecimal d(String value) {
        return new BigDecimal(value);
    }

    /**
     * Wraps the records in a DataList of STRUCT fields, which is the shape DocItems,
     * PcLoyaltyInfo, CurrencyInfo and PaymentForms take.
     */
    private static DataList list(DataRecord... records) {
        DataList list = new DataList(FieldType.STRUCT);
        for (DataRecord r : records) {
            list.add(r);
        }
        return list;
    }

    /**
     * VatRateTaxFree is always false here, so a test that needs a tax-free item overrides it with
     * another put afterwards.
     */
    private static DataMap item(String product, int type, String quantity, String vat, boolean isReturn, String price,
            String discount, String total, int receiptItemId) {
        return new DataMap().put("ProductExtId", product).put("ProductType", type).put("Quantity", d(quantity))
                .put("VatRateValue", d(vat)).put("VatRateTaxFree", false).put("IsReturn", isReturn)
                .put("BasePrice", d(price)).put("TotalDiscount", d(discount)).put("TotalBrutto", d(total))
                .put("receiptitemid", receiptItemId);
    }

    /** Two items (one with a skipped and a kept loyalty rule), a return, cash and card, a customer card. */
    private static DataMap transaction() {
        // Of this item's two loyalty rules, only the one with ExternalRuleId "9" leaves a row in
        // the test below; the one with "P5" leaves none.
        DataMap first = item("7", 0, "3", "23", false, "10.00", "1.50", "28.50", 1).put("GroupGTU", "GTU_01")
                .put("PcLoyaltyInfo", list(new DataMap().put("ExternalRuleId", "P5").put("Str1", "pominięta"),
                        new DataMap().put("ExternalRuleId", "9").put("Str1", "Promocja").put("Type", 2).put("Number1", d("1.50"))));
        // In the default currency, form type 0 pays 30.00 and gives back 2.30, and form type 1
        // pays 10.20 with no change.
        DataMap currency = new DataMap().put("CurrencyExtId", "1").put("IsDefault", true).put("PaymentForms", list(
                new DataMap().put("paymentformtype", 0).put("Value", d("30.00")).put("Change", d("2.30")),
                new DataMap().put("paymentformtype", 1).put("Value", d("10.20")).put("Change", d("0"))));
        return new DataMap().put("CustomerExtId", "15").put("customercardcode", "KARTA-1").put("cccustomernumber", "000123")
                .put("DateTime", DateUtils.of(2026, 3, 1, 10, 15, 0).toDate()).put("OperatorExtId", "42")
                .put("totalDiscount", d("1.50")).put("totalToPay", d("30.50")).put("DepositSold", d("0.50"))
                .put("DepositReturned", d("0")).put("GrupyGTU", "GTU_01").put("posid", 5).put("SystemNumber", 12)
                .put("CurrencyInfo", list(currency)).put("DocItems", list(first,
                        item("8", 0, "1", "8", false, "12.00", "0", "12.00", 2),
                        item("7", 0, "1", "23", true, "10.00", "0", "10.00", 3)));
    }

    /**
     * Runs the SQL with no parameters and collects every record before returning, so callers can
     * index into the result.
     */
    private static List<DataRecord> rows(DbConnection c, String sql) {
        ResultCursor cursor = NamedQueryHelper.query(c, sql, null, null, false);
        List<DataRecord> rows = new ArrayList<>();
        while (cursor.next()) {
            rows.add(cursor.getRecord());
        }
        return rows;
    }

    /**
     * compareTo ignores scale, so "27.70" matches 27.7; the message shows the stored value when
     * the check fails.
     */
    private static void assertDecimal(String expected, DataRecord record, String name) {
        assertEquals(0, d(expected).compareTo(record.getDecimal(name)), name + ": " + record.getValue(name));
    }

    @Test
    void transactionIsSavedAsReceiptWithItemsAndPayments() throws Exception {
        // The Kasjer row lets the OperatorExtId "42" of the transaction resolve to cashier number
        // 7.
        DbConnection c = TestDatabases.open(TestDatabases.create("db/pcm.sql",
                "INSERT INTO Kasjer (KasjerId, NrKasjera, Nazwa) VALUES (42, 7, 'Kowalska')"));
        // The arguments 2 and 77 come back as NrKasy and NrParagonu, and the 3 reappears as the P2
        // part of Urzadzenie.
        int id = ReceiptBuilder.saveReceipt(transaction(), 2, 77, 3, c, "Import z kasy");

        DataRecord receipt = rows(c, "SELECT * FROM Paragon WHERE ParId = " + id).get(0);
        assertEquals("123", receipt.getString("Klient"));
        // Cashier number 7 is padded to three digits and the id 42 to nine.
        assertEquals("N:007 I:000000042", receipt.getString("Kasjer"));
        // posid 5 is padded to four digits, and SystemNumber 12 and the 3 passed in are each
        // padded to twelve.
        assertEquals("Z:0005 P:000000000012 P2:000000000003", receipt.getString("Urzadzenie"));
        assertEquals("Import z kasy", receipt.getString("Opis"));
        assertEquals(List.of(2, 77), List.of(receipt.getInt("NrKasy"), receipt.getInt("NrParagonu")));
        assertEquals(DateUtils.of(2026, 3, 1, 10, 15, 0).toDate().getTime(), receipt.getDate("Data").getTime());
        assertEquals("GTU_01", receipt.getString("GrupyGTU"));
        // 30.00 paid minus 2.30 change gives 27.70.
        assertDecimal("27.70", receipt, "Gotowka");
        assertDecimal("10.20", receipt, "Karta");
        assertDecimal("0", receipt, "Przelew");
        assertDecimal("1.50", receipt, "Rabat");
        assertDecimal("30.50", receipt, "DoZaplaty");
        assertDecimal("0.50", receipt, "KaucjaSprzed");

        List<DataRecord> items = rows(c, "SELECT * FROM PozParagonu WHERE ParId = " + id + " ORDER BY Kolejnosc");
        assertEquals(3, items.size());
        DataRecord sale = items.get(0);
        // The 23 VAT rate is stored times one hundred as 2300, and PozKasyId carries the item's
        // receiptitemid 1.
        assertEquals(List.of(1, 7, 2300, 1), List.of(sale.getInt("TypPoz"), sale.getInt("TowId"), sale.getInt("Stawka"),
                sale.getInt("PozKasyId")));
        assertDecimal("3", sale, "Ilosc");
        // (3 * 10.00 - 1.50) / 3
        assertDecimal("9.50", sale, "Cena");
        assertDecimal("28.50", sale, "Wartosc");
        assertEquals("GTU_01", sale.getString("GrupaGTU"));
        assertEquals(800, items.get(1).getInt("Stawka"));
        assertNull(items.get(1).getValue("GrupaGTU"));
        // A return keeps a positive Cena, but its Ilosc and Wartosc turn negative, and its TypPoz
        // is 2.
        DataRecord ret = items.get(2);
        assertEquals(2, ret.getInt("TypPoz"));
        assertDecimal("-1", ret, "Ilosc");
        assertDecimal("-10.00", ret, "Wartosc");
        assertDecimal("10.00", ret, "Cena");

        List<DataRecord> rules = rows(c, "SELECT * FROM RegulaPozParagonu WHERE ParId = " + id);
        assertEquals(1, rules.size());
        // Kolejnosc 1 matches the first item, whose order and receiptitemid are both 1.
        assertEquals(List.of(1, 9, 2), List.of(rules.get(0).getInt("Kolejnosc"), rules.get(0).getInt("RegulaId"),
                rules.get(0).getInt("Typ")));
        assertEquals("Promocja", rules.get(0).getString("Opis"));
        assertDecimal("1.50", rules.get(0), "Kwota");
        c.close();
    }

    @Test
    void withoutCustomerNothingIsSaved() throws Exception {
        DbConnection c = TestDatabases.open(TestDatabases.create("db/pcm.sql"));
        DataMap tx = transaction();
        // With both customer fields gone, only customercardcode remains, and a card code without
        // an external id yields an empty customer text, so nothing is saved and -1 comes back.
        tx.remove("CustomerExtId");
        tx.remove("cccustomernumber");
        assertEquals(-1, ReceiptBuilder.saveReceipt(tx, 2, 77, 3, c, ""));
        assertEquals(0, rows(c, "SELECT * FROM Paragon").size());
        c.close();
    }

    @Test
    void customerCashierAndDeviceTexts() throws Exception {
        // the number without its leading zeros wins; the card code only with an external id
        assertEquals("123", ReceiptBuilder.buildCustomerInfo(new DataMap().put("cccustomernumber", "000123")));
        assertEquals("KARTA-1", ReceiptBuilder.buildCustomerInfo(new DataMap().put("CustomerExtId", "15")
                .put("customercardcode", "KARTA-1").put("cccustomernumber", "")));
        assertEquals("", ReceiptBuilder.buildCustomerInfo(new DataMap().put("customercardcode", "KARTA-1")));
        assertEquals("Z:0005 P:000000000012 P2:000000000003", ReceiptBuilder.formatDeviceInfo(5, 12, 3));
        // Widths are minimums: 12345 keeps all five digits after Z.
        assertEquals("Z:12345 P:000000000001 P2:000000000000", ReceiptBuilder.formatDeviceInfo(12345, 1, 0));
        DbConnection c = TestDatabases.open(TestDatabases.create("db/pcm.sql",
                "INSERT INTO Kasjer (KasjerId, NrKasjera) VALUES (42, 1234)"));
        assertEquals("N:1234 I:000000042", ReceiptBuilder.buildCashierInfo("42", c));
        // No Kasjer row has id 43, so the result is empty rather than an error.
        assertEquals("", ReceiptBuilder.buildCashierInfo("43", c));
        // A non-numeric operator id throws instead.
        assertThrows(ReceiptException.class, () -> ReceiptBuilder.buildCashierInfo("kasjer", c));
        c.close();
    }

    @Test
    void itemKindsAndVatCodes() throws Exception {
        // ProductType 1 with VatRateTaxFree set, a quantity of 2 and a total of 10.00.
        DataMap service = item("9", 1, "2", "8", false, "5.00", "0", "10.00", 1).put("VatRateTaxFree", true);
        DataMap zero = item("10", 0, "0", "23", false, "5.00", "0", "4.00", 2);
        DataMap tx = new DataMap().put("DocItems", list(service, zero));
        ReceiptDocument receipt = new ReceiptDocument("");
        // Only the item step runs here, with no header fields, then the bare document is saved.
        ReceiptBuilder.addReceiptItems(tx.getList("DocItems"), receipt, new ItemPriceCalculator(tx, true));
        DbConnection c = TestDatabases.open(TestDatabases.create("db/pcm.sql"));
        receipt.save(c, false);
        List<DataRecord> items = rows(c, "SELECT * FROM PozParagonu ORDER BY Kolejnosc");
        // a service is kind 3, tax-free -1
        assertEquals(List.of(3, -1), List.of(items.get(0).getInt("TypPoz"), items.get(0).getInt("Stawka")));
        // no quantity: the unit price falls back to TotalDiscount and the total to TotalBrutto
        assertDecimal("0", items.get(1), "Cena");
        assertDecimal("4.00", items.get(1), "Wartosc");
        c.close();
    }

    @Test
    void paymentsInOtherCurrenciesAndUnknownKinds() throws Exception {
        // In the default currency, form type 5 pays 20 and the unknown form type 9 pays 99; the
        // second currency carries its totals directly instead of PaymentForms.
        DataList currencies = list(
                new DataMap().put("CurrencyExtId", "1").put("IsDefault", true).put("PaymentForms", list(
                        new DataMap().put("paymentformtype", 5).put("Value", d("20")).put("Change", d("0")),
                        new DataMap().put("paymentformtype", 9).put("Value", d("99")).put("Change", d("0")))),
                new DataMap().put("CurrencyExtId", "2").put("IsDefault", false).put("Total", d("42.50"))
                        .put("Change", d("0.50")).put("TotalInCurrency", d("10")).put("ChangeInCurrency", d("0.12"))
                        .put("CurrencyRate", d("4.25")));
        ReceiptDocument receipt = new ReceiptDocument("");
        // 20 from form 5 plus 42.50 − 0.50 from currency 2 gives 62.00; the 99 of form 9 is left
        // out.
        assertEquals(AmountFactory.parse("62.00"), ReceiptBuilder.addPayments(currencies, receipt).round(2));
        DbConnection c = TestDatabases.open(TestDatabases.create("db/pcm.sql"));
        receipt.save(c, false);
        DataRecord saved = rows(c, "SELECT * FROM Paragon").get(0);
        assertDecimal("20", saved, "Przelew");
        assertDecimal("0", saved, "Inne");
        // Reszta equals the second currency's net 42.00.
        assertDecimal("42.00", saved, "Reszta");
        DataRecord currency = rows(c, "SELECT * FROM WalutaParagonu").get(0);
        assertEquals(2, currency.getInt("WalId"));
        assertDecimal("4.25", currency, "Kurs");
        // 10 − 0.12 in the foreign currency gives 9.88.
        assertDecimal("9.88", currency, "KwotaWal");
        assertDecimal("42.00", currency, "Kwota");
        c.close();
    }
}
