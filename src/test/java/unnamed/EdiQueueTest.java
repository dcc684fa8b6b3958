/*
 * Runs the EDI queue queries and the stock correction against small point-of-sale databases built
 * from db/pos.sql. The queue database holds seven receipts whose Type, IsPending, IsActive and
 * Creation values let each filter of findReceipts keep or drop particular rows, plus customer,
 * operator, external number, text and link rows. Tests drain the returned cursor with rows or ids
 * and then check the mapped fields, the EDI document and the status updates written back. A last
 * test checks the stock quantities moved by a delivery correction and by its cancellation.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The EDI document queue (ReceiptQueries, ReceiptRowMapper) and the stock corrections (StockUpdater). */
class EdiQueueTest {

    /**
     * Builds both the two-part receipt ids, such as (PosId 2, ReceiptId 4), and the single-part
     * ids that the queries also take.
     */
    private static final IdConverter IDS = IdSequenceFactory.getConverter();

    /**
     * Each call creates and opens a new database, so tests that call it several times work on
     * separate copies and see no changes from one another. Receipt (2,4) is linked to (1,7), and
     * text type 25 = '1' is set on (1,1), (1,3) and (2,5).
     */
    private static DbConnection queue() throws Exception {
        return TestDatabases.open(TestDatabases.create("db/pos.sql",
                "INSERT INTO Operator (OperatorId, FamilyName) VALUES (3, 'Nowak')",
                "INSERT INTO Customer (CustomerId, Name, PostalCode, Town, Street, Nip, BankAccount, Phone, ShopNumber) "
                        + "VALUES (8, 'Firma', '00-001', 'Warszawa', 'Prosta 1', '5250000000', '12 3456', '600100200', 4)",
                "INSERT INTO Receipt (PosId, ReceiptId, Type, IsPending, IsActive, CustomerId, OperatorId, DocNr, "
                        + "TotalBrutto, TotalNetto, Creation) VALUES "
                        + "(1, 1, 33, 1, 1, 8, 3, 'FV/1', 123, 100, '2026-01-02'), "
                        + "(2, 4, 5, 1, 1, 8, NULL, NULL, NULL, NULL, '2026-01-03'), "
                        + "(1, 2, 1017, 1, 1, NULL, NULL, NULL, NULL, NULL, '2026-01-04'), "
                        + "(1, 3, 1004, 0, 1, NULL, NULL, NULL, NULL, NULL, '2026-01-05'), "
                        + "(2, 5, 7, 0, 1, NULL, NULL, NULL, NULL, NULL, '2026-01-01'), "
                        + "(1, 6, 33, 1, 0, NULL, NULL, NULL, NULL, NULL, '2026-01-06'), "
                        + "(1, 7, 1, 0, 1, NULL, NULL, NULL, NULL, NULL, '2025-12-30')",
                "INSERT INTO DocExt (PosId, ReceiptId, ExternalDocNumber, Status) VALUES (1, 1, 'EDI-1', 2), (1, 7, 'ORD-7', 0)",
                "INSERT INTO ReceiptDescription (PosId, ReceiptId, DescType, Description) VALUES "
                        + "(1, 1, 101, 'Forma płatności: przelew, Termin płatności: 14 dni'), "
                        + "(1, 1, 102, 'Dokument realizujący: WZ/5'), (1, 1, 103, 'tekst'), "
                        + "(1, 1, 104, 'Data wystawienia zamówienia: 2026-01-01'), (1, 1, 10, 'FV/%N'), "
                        + "(1, 1, 0, 'komentarz'), (1, 1, 25, '1'), (1, 3, 25, '1'), (2, 5, 25, '1')",
                "INSERT INTO DocumentLink (PosId, ReceiptId, SourcePosId, SourceReceiptId) VALUES (2, 4, 1, 7)"));
    }

    /**
     * Drains the cursor in the order the query returned its rows, so the order assertions below
     * check the query's own sorting.
     */
    private static List<DataRecord> rows(ResultCursor cursor) {
        List<DataRecord> rows = new ArrayList<>();
        while (cursor.next()) {
            rows.add(cursor.getRecord());
        }
        return rows;
    }

    private static List<ObjectId> ids(ResultCursor cursor) {
        List<ObjectId> ids = new ArrayList<>();
        for (DataRecord r : rows(cursor)) {
            ids.add(r.getId("DocId"));
        }
        return ids;
    }

    @Test
    void pendingListMapsTheDocumentWithItsTextsCustomerAndOperator() throws Exception {
        DbConnection c = queue();
        // Filter {0}: of the pending, active receipts (1,1), (2,4) and (1,2), type 1017 is left
        // out, and (1,6) is pending but inactive. (2,4), created later, comes first.
        List<DataRecord> pending = rows(ReceiptQueries.findReceipts(c, null, new int[] {0}, IDS));
        assertEquals(List.of(IDS.toId(2, 4), IDS.toId(1, 1)), List.of(pending.get(0).getId("DocId"), pending.get(1).getId("DocId")));
        assertEquals(2, pending.size());
        DataRecord invoice = pending.get(1);
        // The invoice's fields come from several tables. Description is text type 10 and Comment
        // is text type 0, while UpdatedByPcm 1 comes from text 25 = '1'. Status and
        // ExternalDocNumber come from DocExt, ShopNumber and SenderName from customer 8,
        // OperatorName from operator 3's FamilyName, and the retail totals from TotalBrutto and
        // TotalNetto.
        assertEquals("FV/%N", invoice.getString("Description"));
        assertEquals("33", invoice.getString("Type"));
        assertEquals("Firma", invoice.getString("SenderName"));
        assertEquals("FV/1", invoice.getString("Number"));
        assertEquals(1, invoice.getInt("UpdatedByPcm"));
        assertEquals("komentarz", invoice.getString("Comment"));
        assertEquals(4, invoice.getInt("ShopNumber"));
        assertEquals(2, invoice.getInt("Status"));
        assertEquals("EDI-1", invoice.getString("ExternalDocNumber"));
        assertEquals(0, new BigDecimal("123").compareTo(invoice.getDecimal("TotalRetailBrutto")));
        assertEquals(0, new BigDecimal("100").compareTo(invoice.getDecimal("TotalRetailNetto")));
        assertEquals("Nowak", invoice.getString("OperatorName"));
        // Text1 to Text4 come from text types 101 to 104 with the label cut off. 'Forma płatności:
        // przelew, Termin płatności: 14 dni' gives 'przelew', ending at the comma, while 'tekst',
        // which has no label, is kept whole.
        assertEquals(List.of("przelew", "WZ/5", "tekst", "2026-01-01"), List.of(invoice.getString("Text1"),
                invoice.getString("Text2"), invoice.getString("Text3"), invoice.getString("Text4")));
        DataRecord other = pending.get(0);
        // (2,4) lacks these rows, and its missing values come out as "" and 0 rather than null.
        assertEquals("", other.getString("Number"));
        assertEquals("", other.getString("Text1"));
        assertEquals(0, other.getInt("UpdatedByPcm"));
        c.close();
    }

    /**
     * (1,3) has the flag but is of type 1004, and (2,5) has the flag without being pending. (1,6)
     * of type 33 is inactive, so the types filter drops it, along with (2,5), which is not
     * pending. In both expected lists the later Creation comes first.
     */
    @Test
    void theThreeFilters() throws Exception {
        // -1: flagged by text 25 = '1', types 1004 (and 1008, 1017, 1018) left out, pending or not
        assertEquals(List.of(IDS.toId(1, 1), IDS.toId(2, 5)),
                ids(ReceiptQueries.findReceipts(queue(), null, new int[] {-1}, IDS)));
        // types given: pending documents of those types
        assertEquals(List.of(IDS.toId(1, 1)), ids(ReceiptQueries.findReceipts(queue(), null, new int[] {33, 7}, IDS)));
        // An id built from 2 alone narrows the list to PosId 2, where only (2,4) is pending and
        // active.
        assertEquals(List.of(IDS.toId(2, 4)),
                ids(ReceiptQueries.findReceipts(queue(), IDS.toId(2), new int[] {0}, IDS)));
        // Combining that PosId with type 33 leaves nothing, as PosId 2 has no type-33 receipt.
        assertEquals(List.of(), ids(ReceiptQueries.findReceipts(queue(), IDS.toId(2), new int[] {33}, IDS)));
    }

    @Test
    void ediDocumentCarriesTheClearedOrderAndTheRecipient() throws Exception {
        DbConnection c = queue();
        // (2,4) has a DocumentLink to (1,7), so the cleared order number is (1,7)'s DocExt number.
        // The recipient fields copy customer 8.
        DataRecord edi = ReceiptQueries.buildEdiDocument(c, IDS.toId(2, 4), IDS, false);
        assertEquals(5, edi.getInt("Type"));
        assertEquals("ORD-7", edi.getString("EdiOrginalClearedDocumentNumber"));
        assertEquals("Firma", edi.getString("ReceipientName"));
        assertEquals("00-001", edi.getString("RecipientPostalCode"));
        assertEquals("Warszawa", edi.getString("RecipientTown"));
        assertEquals("Prosta 1", edi.getString("RecipientStreet"));
        assertEquals("5250000000", edi.getString("RecipientNip"));
        assertEquals("12 3456", edi.getString("RecipientBankingAccount"));
        assertEquals("600100200", edi.getString("RecipientPhoneNumber"));
        // (2,5) has no link and no customer, so the number is "" and the recipient fields are left
        // out. An id with no receipt throws ReceiptException.
        DataRecord plain = ReceiptQueries.buildEdiDocument(c, IDS.toId(2, 5), IDS, false);
        assertEquals("", plain.getString("EdiOrginalClearedDocumentNumber"));
        assertFalse(plain.hasField("ReceipientName"));
        assertThrows(ReceiptException.class, () -> ReceiptQueries.buildEdiDocument(c, IDS.toId(9, 9), IDS, false));
        c.close();
    }

    @Test
    void statusUpdatesStampTheImportAndTheOperator() throws Exception {
        DbConnection c = queue();
        // updateReceiptStatus writes IsPending 0, IsActive 0, operator 3 and type 34.
        // updatePendingState sets IsPending to 2 and keeps IsActive, Type and the null OperatorId.
        // Both stamp PendingOwner with EdiImport, and the pending update also sets LastUpdate.
        ReceiptQueries.updateReceiptStatus(c, IDS.toId(2, 4), IDS, 0, 0, IDS.toId(3), 34, false);
        ReceiptQueries.updatePendingState(c, IDS.toId(2, 5), IDS, 2, null, false);
        DataRecord changed = NamedQueryHelper.findFirst(c, "SELECT * FROM Receipt WHERE PosId = 2 AND ReceiptId = 4", null, null, false);
        assertEquals(List.of(0, 0, 34, 3), List.of(changed.getInt("IsPending"), changed.getInt("IsActive"),
                changed.getInt("Type"), changed.getInt("OperatorId")));
        assertEquals("EdiImport", changed.getString("PendingOwner"));
        DataRecord pending = NamedQueryHelper.findFirst(c, "SELECT * FROM Receipt WHERE PosId = 2 AND ReceiptId = 5", null, null, false);
        assertEquals(List.of(2, 1, 7), List.of(pending.getInt("IsPending"), pending.getInt("IsActive"), pending.getInt("Type")));
        assertNull(pending.getValue("OperatorId"));
        assertEquals("EdiImport", pending.getString("PendingOwner"));
        assertFalse(pending.getValue("LastUpdate") == null);
        c.close();
    }

    @Test
    void deliveryCorrectionMovesTheStockByTheQuantityDifferences() throws Exception {
        DbConnection c = TestDatabases.open(TestDatabases.create("db/pos.sql",
                "INSERT INTO Product (ProductId, Name) VALUES (11, 'A'), (12, 'B'), (13, 'C')",
                "INSERT INTO Receipt (PosId, ReceiptId, Type) VALUES (3, 1, 20)",
                "INSERT INTO ReceiptItem (PosId, ReceiptId, ItemNo, ProductId, IsActive, OriginalDeliveryQuantity, "
                        + "CorrectedDeliveryQuantity) VALUES (3, 1, 1, 11, 1, 10, 12), (3, 1, 2, 12, 1, 5, 3), (3, 1, 3, 13, 0, 1, 9)",
                "INSERT INTO Stock (ProductId, StoreId, Quantity) VALUES (11, 1, 100)"));
        ObjectId store = IDS.toId(1);
        // Applied with both flags true, each active line moves stock by CorrectedDeliveryQuantity
        // - OriginalDeliveryQuantity, so product 11 goes from 100 to 100 + 2 = 102.
        StockUpdater.applyDocumentStockChanges(IDS.toId(3, 1), store, c, IDS, true, true, false);
        assertEquals(0, new BigDecimal("102").compareTo(StockUpdater.getStockQuantity(IDS.toId(11), store, c, IDS, false).toBigDecimal()));
        // no row for product 12: one is inserted with the difference
        assertEquals(0, new BigDecimal("-2").compareTo(StockUpdater.getStockQuantity(IDS.toId(12), store, c, IDS, false).toBigDecimal()));
        // an inactive line moves nothing
        assertNull(StockUpdater.getStockQuantity(IDS.toId(13), store, c, IDS, false));
        // Applying the change also sets Product.LastUpdate for product 12, whose stock row was
        // inserted.
        assertFalse(NamedQueryHelper.findFirst(c, "SELECT LastUpdate FROM Product WHERE ProductId = 12", null, null, false)
                .getValue("LastUpdate") == null);
        // cancelling the correction takes it back
        StockUpdater.applyDocumentStockChanges(IDS.toId(3, 1), store, c, IDS, false, false, false);
        // The reversal subtracts the same differences: 102 - 2 = 100. Product 12's row remains
        // with 0 instead of being removed.
        assertEquals(0, new BigDecimal("100").compareTo(StockUpdater.getStockQuantity(IDS.toId(11), store, c, IDS, false).toBigDecimal()));
        assertEquals(0, BigDecimal.ZERO.compareTo(StockUpdater.getStockQuantity(IDS.toId(12), store, c, IDS, false).toBigDecimal()));
        c.close();
    }
}
