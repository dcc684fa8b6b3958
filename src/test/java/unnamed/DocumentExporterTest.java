/*
 * Builds a small back-office database and checks the data map DocumentExporter.buildDocumentJson
 * makes from one stored document: its header fields, its texts, its payment entries and its items.
 * Each test creates a fresh database with backOffice and opens its own connection, so tests share
 * no rows. The three stored documents cover an invoice with two items and a payment text, a
 * document with no texts and no payer, and a reservation order with stock rows. A last test checks
 * mapDocItemType, which turns a stored text meaning into an external description kind.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class DocumentExporterTest {

    /**
     * Builds the expected ids, such as the payment form id, from plain numbers.
     */
    private static final IdConverter IDS = IdSequenceFactory.getConverter();

    /**
     * Creates a database from the db/pcm.sql schema plus these rows and returns what
     * TestDatabases.open needs to connect. Document 100 (TypDok 33) has a payer, five texts and
     * two items. Document 101 (TypDok 34) has one item and no texts. Document 200 (TypDok 49) is
     * flagged for stock reservation and has two stock rows for its single item.
     */
    private static String backOffice() throws Exception {
        return TestDatabases.create("db/pcm.sql",
                "INSERT INTO Kontrahent (KontrId, Nazwa) VALUES (5, 'Klient'), (6, 'Podatnik')",
                "INSERT INTO FormaPlat (FormaId, Nazwa, Typ) VALUES (1, 'Gotówka', 0), (2, 'Przelew', 5), "
                        + "(3, 'Przelew 2', 5), (4, 'Polecenie zapłaty', 5)",
                "INSERT INTO Dok (DokId, TypDok, NrDok, Data, DataDost, Status, TerminPlat, PoziomCen, KontrId, FormaPlatId, "
                        + "Razem, CenyDetBrutto, Rodzaj, RezerwacjaMag) VALUES "
                        + "(100, 33, 'FV/1/2026', '2026-03-01 10:00', '2026-03-02', 1, 14, 2, 5, 2, 34.40, 1, 0, 0), "
                        + "(101, 34, 'FK/1/2026', '2026-03-05', NULL, 0, 0, 1, 5, 4, 12.30, 0, 0, 0), "
                        + "(200, 49, 'ZO/1', '2026-03-03', NULL, 0, 0, 1, 5, 1, 0, 0, 1, 1)",
                "INSERT INTO Podatnik (DokId, Kolejnosc, KontrId) VALUES (100, 1, 6)",
                "INSERT INTO TekstDok (DokId, Znaczenie, Kolejnosc, Tekst) VALUES (100, 17, 0, 'Opis faktury'), "
                        + "(100, 28, 0, 'ZAM/7'), (100, 71, 0, 'uwaga'), (100, 200, 0, 'bez odpowiednika'), "
                        + "(100, 1000, 0, '0;10;10;1;PLN;1;true;0;0;1;10;10')",
                "INSERT INTO PozDok (DokId, Kolejnosc, NrPozycji, TowId, IloscPlus, CenaPoRab, CenaPrzedRab, RabatProc, "
                        + "Wartosc, Stawka, CenaDet, PoziomCen) VALUES "
                        + "(100, 1, 1, 7, 3, 10.00, 10.00, 0, 30.00, 2300, 12.30, 2), "
                        + "(100, 2, 2, 8, 1, 4.50, 5.00, 10, 4.50, -1, 5.00, 2), "
                        + "(101, 1, 1, 7, 1, 10.00, 10.00, 0, 10.00, 2300, 12.30, 1), "
                        + "(200, 1, 1, 7, 2, 10.00, 10.00, 0, 20.00, 2300, 12.30, 1)",
                "INSERT INTO TekstPoz (DokId, Kolejnosc, Znaczenie, Tekst) VALUES (100, 1, 0, 'kom1'), "
                        + "(100, 1, 1, '5901234123457'), (100, 2, 13, 'kom2'), (100, 2, 5, 'inny')",
                "INSERT INTO RozPrtMag (DokId, Kolejnosc, TowId, Znaczenie, ZrodlDokId, ZrodlKolejnosc, CenaMag, Data, Ilosc) "
                        + "VALUES (200, 1, 7, 0, 50, 3, 8.50, '2026-02-01', 2), (200, 1, 7, 1, 51, 1, 8.00, '2026-02-02', 5)");
    }

    /**
     * Casts the element, so an element that is not a DataRecord fails with a ClassCastException
     * rather than an assertion.
     */
    private static DataRecord at(DataRecord record, String list, int index) {
        return (DataRecord) record.getList(list).get(index);
    }

    /**
     * Compares with compareTo, so scale is ignored: an expected "10" matches a stored 10.00, which
     * equals would reject. The message shows the raw value read.
     */
    private static void assertDecimal(String expected, DataRecord record, String name) {
        assertEquals(0, new BigDecimal(expected).compareTo(record.getDecimal(name)), name + ": " + record.getValue(name));
    }

    @Test
    void invoiceWithTwoItemsAndOnePayment() throws Exception {
        DbConnection c = TestDatabases.open(backOffice());
        // the connection may be closed at the end only: both items still read their texts
        DataMap doc = DocumentExporter.buildDocumentJson(c, 100, true);

        assertEquals("Opis faktury", doc.getString("Description"));
        // Of the four plain texts only meaning 71 becomes a description entry, as type 101, which
        // matches mapDocItemType(71). Meaning 17 fills the Description field, meaning 28 goes to
        // DocumentTable and meaning 200 is dropped, hence a size of one.
        assertEquals(1, doc.getList("Descriptions").size());
        assertEquals(101, at(doc, "Descriptions", 0).getInt("type"));
        assertEquals("uwaga", at(doc, "Descriptions", 0).getString("Description"));
        // Text meaning 28 becomes a related-document entry of type 22 that carries only the
        // number, with no docId.
        DataRecord related = at(doc, "DocumentTable", 0);
        assertEquals(22, related.getInt("type"));
        assertEquals("ZAM/7", related.getString("DocNr"));
        assertNull(related.getValue("docId"));
        // The external ids are the source keys as strings: DokId 100, customer KontrId 5 and the
        // payer's KontrId 6 from the Podatnik row.
        assertEquals("100", doc.getString("ExternalId"));
        assertTrue(doc.getBoolean("IsExternal"));
        assertEquals("5", doc.getString("CustomerExtId"));
        assertEquals("6", doc.getString("TaxPayerExtId"));
        // TerminPlatn, DocNumber and PriceLevel copy TerminPlat, NrDok and PoziomCen of the Dok
        // row.
        assertEquals(14, doc.getInt("TerminPlatn"));
        assertEquals("FV/1/2026", doc.getString("DocNumber"));
        assertEquals(2, doc.getInt("PriceLevel"));
        // The issue date keeps its time of day from Data, while DataDost has a date only.
        assertEquals(DateUtils.parse("yyyy-MM-dd HH:mm", "2026-03-01 10:00").toDate(), doc.getDate("IssueDateTime"));
        assertEquals(DateUtils.parse("yyyy-MM-dd", "2026-03-02").toDate(), doc.getDate("DeliveryDateTime"));
        // TypDok 33 exports as documentType 42, and this document carries no ExtType field, unlike
        // the reservation order below.
        assertEquals(42, doc.getInt("documentType"));
        assertFalse(doc.hasField("ExtType"));

        // The payment comes from the meaning-1000 text, not from the row's FormaPlatId 2. The
        // entry names form 1, of kind 0, with PLN as the default currency at rate 1, value and
        // total 10 and no change.
        assertEquals(1, doc.getList("paymentInfoTable").size());
        DataRecord payment = at(doc, "paymentInfoTable", 0);
        assertEquals(IDS.toId(1), payment.getRecord("PaymentForm").getId("PaymentFormId"));
        assertEquals(0, payment.getRecord("PaymentForm").getInt("Type"));
        DataRecord currency = payment.getRecord("Currency");
        assertEquals("PLN", currency.getString("Code"));
        assertTrue(currency.getBoolean("IsDefaultCurrency"));
        assertDecimal("1", currency, "Rate");
        assertDecimal("10", payment, "value");
        assertDecimal("10", payment, "total");
        assertDecimal("0", payment, "change");
        assertFalse(payment.hasField("description"));

        assertEquals(2, doc.getList("DocItems").size());
        DataRecord first = at(doc, "DocItems", 0);
        // ProductExtId is TowId 7 as a string.
        assertEquals("7", first.getString("ProductExtId"));
        assertEquals("1", first.getString("ExternalId"));
        assertEquals(1, first.getInt("Ordinal"));
        assertDecimal("3", first, "Quantity");
        assertEquals(0, first.getInt("VatRateTaxFree"));
        // the rate as the importers read it: a percentage
        assertDecimal("23", first, "VatRateValue");
        // VatRateExtId keeps the stored Stawka 2300 unconverted, while VatRateValue is 2300 / 100.
        assertEquals("2300", first.getString("VatRateExtId"));
        // With CenyDetBrutto 1, BasePrice and Price both equal CenaDet 12.30 and TotalBrutto is 3
        // × 12.30 = 36.90. RetailPriceNetto 10 is CenaPoRab.
        assertDecimal("12.30", first, "BasePrice");
        assertDecimal("12.30", first, "Price");
        assertDecimal("36.90", first, "TotalBrutto");
        assertDecimal("10", first, "RetailPriceNetto");
        assertTrue(first.getBoolean("IsSourceRetailValueBrutto"));
        // Item texts map by meaning: 0 gives Comment1 and 1 gives Barcode here, and 13 gives
        // Comment2 on the second item. Meaning 5 produces no field the test reads.
        assertEquals("kom1", first.getString("Comment1"));
        assertEquals("5901234123457", first.getString("Barcode"));
        // This invoice has no RozPrtMag rows, so the item has no RozPrtMagInfo field.
        assertFalse(first.hasField("RozPrtMagInfo"));
        DataRecord second = at(doc, "DocItems", 1);
        // Stawka -1 marks a tax-free item: VatRateTaxFree 1 and a rate of 0.
        assertEquals(1, second.getInt("VatRateTaxFree"));
        assertDecimal("0", second, "VatRateValue");
        assertDecimal("5.00", second, "BasePrice");
        assertDecimal("4.50", second, "Price");
        // DiscountValue holds RabatProc 10 itself rather than the 0.50 difference; 5.00 less 10%
        // is the 4.50 Price.
        assertDecimal("10.00", second, "DiscountValue");
        assertEquals(1, second.getInt("DiscountType"));
        assertEquals("kom2", second.getString("Comment2"));
        assertFalse(second.hasField("Comment1"));
    }

    @Test
    void withoutPaymentEntriesOnePaymentOfTheTotalInTheDocumentsForm() throws Exception {
        DbConnection c = TestDatabases.open(backOffice());
        DataMap doc = DocumentExporter.buildDocumentJson(c, 101, false);
        // Document 101 has no Podatnik row, so the field is left out. With no texts, Description
        // is an empty string rather than absent.
        assertFalse(doc.hasField("TaxPayerExtId"));
        assertEquals("", doc.getString("Description"));
        // no delivery date: the issue date
        assertEquals(doc.getDate("IssueDateTime"), doc.getDate("DeliveryDateTime"));
        DataRecord payment = at(doc, "paymentInfoTable", 0);
        // Polecenie zapłaty is of kind 5: the first form of that kind
        assertEquals(IDS.toId(2), payment.getRecord("PaymentForm").getId("PaymentFormId"));
        assertEquals(5, payment.getRecord("PaymentForm").getInt("Type"));
        // With no payment text the value is the document's Razem 12.30, and no Currency record is
        // written.
        assertDecimal("12.30", payment, "value");
        assertFalse(payment.hasField("Currency"));
        c.close();
    }

    @Test
    void reservationOrderGetsItsStockRows() throws Exception {
        DbConnection c = TestDatabases.open(backOffice());
        DataMap doc = DocumentExporter.buildDocumentJson(c, 200, false);
        // TypDok 49 exports as documentType 35 with ExtType 0, and RezerwacjaStanuMag copies
        // RezerwacjaMag 1.
        assertEquals(35, doc.getInt("documentType"));
        assertEquals(0, doc.getInt("ExtType"));
        assertEquals(1, doc.getInt("RezerwacjaStanuMag"));
        // This document gets no payment table at all, unlike 101, which has no payment text yet
        // still gets one.
        assertFalse(doc.hasField("paymentInfoTable"));
        // Document 200 has no TekstDok rows, so this type-137 entry with "1" is produced by the
        // exporter itself.
        assertEquals(137, at(doc, "Descriptions", 0).getInt("type"));
        assertEquals("1", at(doc, "Descriptions", 0).getString("Description"));
        DataRecord item = at(doc, "DocItems", 0);
        // Only the first of the two stock rows (Znaczenie 0) is exported. Its ExternalId joins
        // ZrodlDokId 50 and ZrodlKolejnosc 3 with a colon, and Quantity and Date come from Ilosc
        // and Data.
        assertEquals(1, item.getList("RozPrtMagInfo").size());
        DataRecord stock = at(item, "RozPrtMagInfo", 0);
        assertEquals("50:3", stock.getString("ExternalId"));
        assertDecimal("8.50", stock, "CenaMagPrt");
        assertDecimal("2", stock, "Quantity");
        assertEquals(0, stock.getInt("Type"));
        assertEquals(DateUtils.parse("yyyy-MM-dd", "2026-02-01").toDate(), stock.getDate("Date"));
        c.close();
    }

    @Test
    void itemTypesMapToTheirExternalKinds() {
        // Meanings 71, 80, 93, 162 and 174 map to external kinds. Meaning 17, which the exporter
        // puts in the Description field, and meaning 155 both return -1.
        assertEquals(101, DocumentExporter.mapDocItemType(71));
        assertEquals(110, DocumentExporter.mapDocItemType(80));
        assertEquals(60, DocumentExporter.mapDocItemType(93));
        assertEquals(76, DocumentExporter.mapDocItemType(162));
        assertEquals(90, DocumentExporter.mapDocItemType(174));
        assertEquals(-1, DocumentExporter.mapDocItemType(17));
        assertEquals(-1, DocumentExporter.mapDocItemType(155));
    }
}
