/*
 * Tests ReplDocumentBuilder against a test database and against in-memory state. The first test
 * creates a replication document inside one transaction, adds item pairs through buildDetailPair,
 * writes the header totals and commits. It then reads Dok, DokHist, PozDok, Partia and RuchPartii
 * back over a separate JDBC connection and compares the selected columns as text, then adds one
 * more pair after the commit. The second test feeds item pairs to ReplDocState.applyDetails and
 * checks the header totals under both price modes.
 */
package pl.com.galnolix.pcm72.pcmrepl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.Document;
import unnamed.DocumentItem;
import unnamed.PcmSettings;
import unnamed.Pozycja;
import unnamed.PriceMode;
import unnamed.TestDatabases;

class ReplDocumentBuilderTest {

    private static Amount a(String value) {
        return AmountFactory.parse(value);
    }

    @Test
    void createsAReplicationDocumentWithItsItemPairsBatchesAndTotals() throws Exception {
        // Goods 5 is kept in batches (Partie 1) and has batches A and B, goods 6 is not (Partie
        // 0), and Dok already holds 230000007.
        String db = TestDatabases.create("db/pcm.sql",
                "INSERT INTO Towar (TowId, Stawka, CenaZak, CenaDet, Partie) VALUES (5, 2300, 4.00, 6.15, 1), (6, 800, 2.00, 3.00, 0)",
                "INSERT INTO Partia (TowId, Lp, Cena, Ilosc, Pozostalo, NrPartii) VALUES (5, 1, 3.00, 2, 2, 'A'), (5, 2, 3.50, 9, 5, 'B')",
                "INSERT INTO Dok (DokId) VALUES (230000007)");
        DbConnection c = TestDatabases.open(db);
        c.beginTransaction();
        Document doc = ReplDocumentBuilder.createReplDocument(c, 3, 2, DateUtils.of(2023, 5, 10), 1, 9,
                new PcmSettings(PriceMode.Brutto, PriceMode.Netto), 2);
        // The new document takes the id after the 230000007 inserted above.
        assertEquals(230000008, doc.getDocumentId());
        assertEquals("Repl/1/2023/2", doc.getDocumentNumber());

        // out: 4 pieces at 4.10 (value 16.40), in: 4 pieces at 4.20; the batches hold 2 at 3.00 and 5 at 3.50
        DocumentItem[] pair = ReplDocumentBuilder.buildDetailPair(c, true, false, doc, 1, 5, 0, 0, a("16.40"),
                a("4.10"), a("4.20"), a("4"), a("4"), a("3.90"), 3);
        assertEquals(List.of(1, 2), List.of(pair[0].getRecordId(), pair[1].getRecordId()));
        // Goods 99 has no Towar row, so no pair is built and null comes back.
        assertNull(ReplDocumentBuilder.buildDetailPair(c, true, false, doc, 3, 99, 0, 0, a("1"), a("1"), a("1"),
                a("1"), a("1"), a("1"), 3));
        // not kept in batches: the items keep the prices given
        ReplDocumentBuilder.buildDetailPair(c, true, false, doc, 3, 6, 0, 0, a("2.00"), a("1.00"), a("1.10"),
                a("2"), a("2"), a("0.90"), 3);
        // These six values reappear in the Dok row checked below, and its Razem 123.0000 is the
        // net 100 plus the VAT 23.
        ReplDocumentBuilder.updateDocumentTotals(c, doc.getDocumentId(), a("100"), a("23"), a("120"), a("27.60"),
                a("90"), a("20.70"));
        // The commit must come before the JDBC connection below reads, or that connection would
        // not see these rows.
        c.commit();

        try (Connection j = TestDatabases.jdbc(db)) {
            // The row is found by its Zmiana being set, and the selected values are joined by
            // rows() into one line.
            assertEquals(List.of("230000008 Repl/1/2023/2 1 5 1 0 1 0 3 2 9 1 100.0000 23.0000 120.0000 27.6000"
                    + " 90.0000 20.7000 123.0000"), rows(j, "SELECT DokId, NrDok, Aktywny, Pochodzenie, CenyDetBrutto,"
                    + " CenyMagBrutto, ProcCen - 99, MagId, OrgZrodlId, OddzId, UzId, GrupaId, Netto, Podatek, NettoDet,"
                    + " PodatekDet, NettoMag, PodatekMag, Razem FROM Dok WHERE Zmiana IS NOT NULL"));
            // Creating the document writes exactly one history row for it.
            assertEquals(List.of("230000008 17 replikacja"), rows(j, "SELECT DokId, Operacja, Opis FROM DokHist"));
            // averaged over the batches: (2 × 3.00 + 2 × 3.50) / 4 = 3.25, VAT 23 % of 13.00 = 2.99
            assertEquals(List.of("1 1 4 0.0000 4.0000 3.2500 3.2500 3.2500 3.2500 16.4000 13.0000 2.9900 2300 6.1500",
                    "2 2 1 4.0000 0.0000 3.2500 3.2500 3.2500 3.2500 16.4000 13.0000 2.9900 2300 6.1500",
                    "3 3 4 0.0000 2.0000 1.0000 1.0000 1.0000 2.0000 2.0000 - - 800 3.0000",
                    "4 4 1 2.0000 0.0000 1.1000 1.1000 1.1000 2.0000 2.0000 - - 800 3.0000"),
                    rows(j, "SELECT Kolejnosc, NrPozycji, TypPoz, IloscPlus, IloscMinus, CenaDomyslna, CenaPoRab,"
                            + " CenaPrzedRab, CenaMag, Wartosc, Netto, Podatek, Stawka, CenaDet FROM PozDok ORDER BY Kolejnosc"));
            // Batches A and B keep their counts; the four pieces booked in appear as new batches
            // Lp 3 and 4 of 2 pieces each at A's 3.00 and B's 3.50.
            assertEquals(List.of("1 0 2.0000 2.0000 3.0000 A", "2 0 5.0000 9.0000 3.5000 B",
                    "3 2 2.0000 2.0000 3.0000 A", "4 2 2.0000 2.0000 3.5000 B"),
                    rows(j, "SELECT Lp, Stawka / 1000, Pozostalo, Ilosc, Cena, NrPartii FROM Partia ORDER BY Lp"));
            // Both movements belong to the second item (Kolejnosc 2), the one booked in, and each
            // links it to one of the new batches with 2 pieces.
            assertEquals(List.of("230000008 2 3 2.0000", "230000008 2 4 2.0000"),
                    rows(j, "SELECT r.DokId, r.Kolejnosc, r.Lp, r.Ilosc FROM RuchPartii r JOIN Partia p"
                            + " ON p.PartiaId = r.PartiaId ORDER BY r.Lp"));
            // 10 pieces, 4 of them in a batch at 5.00: the other 6 are a new batch at the stock price 6.00
            j.createStatement().execute("INSERT INTO Towar (TowId, Stawka, CenaZak, Partie) VALUES (9, 800, 6.00, 1);"
                    + " INSERT INTO Partia (TowId, Lp, Cena, Ilosc, Pozostalo) VALUES (9, 5, 5.00, 4, 4)");
        }
        pair = ReplDocumentBuilder.buildDetailPair(c, true, false, doc, 5, 9, 0, 0, a("60"), a("6"), a("6"), a("10"),
                a("10"), a("6"), 3);
        // 4 × 5.00 + 6 × 6.00 = 20.00 + 36.00 = 56.00, the same for the out and the in item.
        assertEquals("56.00 56.00", pair[0].getNetValue().format("0.00") + " " + pair[1].getNetValue().format("0.00"));
    }

    /**
     * Every item uses rate 2300, and its quantity goes in as IloscPlus.
     */
    private static Pozycja item(String netPrice, String magPrice, String detailPrice, int quantity) {
        Pozycja item = new Pozycja();
        item.setCenaPoRab(a(netPrice));
        item.setCenaMag(a(magPrice));
        item.setCenaDet(a(detailPrice));
        item.setIloscPlus(AmountFactory.of(quantity));
        item.setStawka(2300);
        return item;
    }

    /** Net, VAT, net detail, VAT detail and magazine VAT of the header. */
    private static List<String> totals(Document header) {
        return List.of(header.getNet().format("0.00"), header.getVat().format("0.00"),
                header.getNetDetail().format("0.00"), header.getVatDetail().format("0.00"),
                header.getVatMag().format("0.00"));
    }

    @Test
    void totalsTakeTheFirstItemOffAndAddTheOthers() {
        DocumentItem[] pair = {item("10.00", "8.00", "12.00", 3), item("9.99", "8.00", "12.00", 3)};
        ReplDocState net = ReplDocumentBuilder.createState(DateUtils.of(2023, 5, 10));
        // The first item's totals are subtracted and the second's added: net 3 × 9.99 − 3 × 10.00
        // = −0.03, while the detail and magazine prices are equal in both items and cancel to
        // 0.00.
        net.applyDetails(pair, 0, 0);
        // a net document taxes the unit price: 9.99 × 0.23 = 2.30 a piece, 6.90 for three, as 10.00 gives
        assertEquals(List.of("-0.03", "0.00", "0.00", "0.00", "0.00"), totals(net.header));

        ReplDocState gross = ReplDocumentBuilder.createState(DateUtils.of(2023, 5, 10));
        // Here the VAT no longer cancels: 6.89 − 6.90 = −0.01.
        gross.applyDetails(pair, 1, 1);
        // a gross document taxes the line: 29.97 × 0.23 = 6.89; detail 1.23 × 12.00 = 14.76 a piece,
        // 44.28 for three, of which 8.28 VAT
        assertEquals(List.of("-0.03", "-0.01", "0.00", "0.00", "0.00"), totals(gross.header));

        ReplDocState one = ReplDocumentBuilder.createState(DateUtils.of(2023, 5, 10));
        one.applyDetails(new DocumentItem[] {item("10.00", "8.00", "12.00", 3)}, 1, 1);
        // With a single item there is only the subtraction: 3 × 10.00 = 30.00, 30.00 × 0.23 =
        // 6.90, 3 × 12.00 = 36.00, 36.00 × 0.23 = 8.28, and 3 × 8.00 × 0.23 = 5.52.
        assertEquals(List.of("-30.00", "-6.90", "-36.00", "-8.28", "-5.52"), totals(one.header));
    }

    /**
     * Turns each result row into one string of its columns separated by spaces, with "-" for SQL
     * null, so a whole row can be compared with one expected text.
     */
    private static List<String> rows(Connection c, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? " " : "").append(rs.getObject(i) == null ? "-" : rs.getObject(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
