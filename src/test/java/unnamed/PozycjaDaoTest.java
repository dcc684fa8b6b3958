/*
 * Tests PozycjaDao against a database built from the schema script. Document items are inserted
 * from DataMap values, and text numbers are parsed with a comma separator. The tests then read
 * items singly, as order numbers and as joined or filtered lists. They also update the items of
 * one goods in a document and delete every item of a document.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PozycjaDaoTest {

    /**
     * Comma as the decimal separator: "2,5" is stored as 2.5, and "12,5%" as 12.5 with the percent
     * sign dropped.
     */
    private static final ConversionContext COMMA = new ConversionContext(',');

    private static DataMap item(int dokId, int kolejnosc, int towId) {
        // The order value is also used as the item number.
        return new DataMap().put("DokId", dokId).put("Kolejnosc", kolejnosc).put("NrPozycji", kolejnosc)
                .put("TowId", towId).put("IloscPlus", "2,5").put("CenaPoRab", new BigDecimal("4.00"))
                .put("Wartosc", AmountFactory.parse("10")).put("RabatProc", "12,5%").put("Stawka", 2300);
    }

    @Test
    void writesAndReadsDocumentItems() throws Exception {
        DbConnection c = TestDatabases.open(TestDatabases.create("db/pcm.sql",
                "INSERT INTO Dok (DokId, TypDok) VALUES (10, 2)", "INSERT INTO Towar (TowId, Kod) VALUES (7, 'T7')"));
        // A document with no items gives a max order of 0.
        assertEquals(0, PozycjaDao.getMaxKolejnosc(10, c, false));
        PozycjaDao.insertPozycja(item(10, 1, 7), c, "Kolejnosc", false, COMMA);
        // Goods 8 has no row in Towar. Extra fields come in mixed forms: StawkaDod as an int,
        // Netto as comma text and Podatek as a double.
        PozycjaDao.insertPozycja(item(10, 2, 8).put("StawkaDod", 500).put("Netto", "8,13").put("Podatek", 1.87), c,
                "Kolejnosc", false, COMMA);
        // A map holding only DokId inserts nothing and returns -1.
        assertEquals(-1, PozycjaDao.insertPozycja(new DataMap().put("DokId", 10), c, "Kolejnosc", false, COMMA));

        DataRecord first = PozycjaDao.findPozycja(10, 1, c, false);
        assertEquals(10, first.getInt("dokid"));
        assertEquals("T7", first.getString("Kod"));
        assertEquals(0, new BigDecimal("2.5").compareTo(first.getDecimal("IloscPlus")));
        assertEquals(0, new BigDecimal("12.5").compareTo(first.getDecimal("RabatProc")));
        // Columns that were not supplied read back as null.
        assertNull(first.getValue("Netto"));
        assertNull(first.getValue("Pmid"));
        DataRecord second = PozycjaDao.findPozycja(10, 2, c, false);
        assertEquals(500, second.getInt("StawkaDod"));
        assertEquals(0, new BigDecimal("8.13").compareTo(second.getDecimal("Netto")));
        // The item is still found although its goods has no row, so the goods join keeps unmatched
        // items and Kod comes back null.
        assertNull(second.getValue("Kod"));
        assertEquals(2, PozycjaDao.findNrPozycji(10, 2, c, false).getInt("NrPozycji"));
        assertEquals(2, PozycjaDao.getMaxKolejnosc(10, c, false));
        assertEquals(Set.of(1, 2), PozycjaDao.listKolejnosci(10, c, false));

        // Filters by the document's TypDok: type 2 matches both items, and type 5 matches none.
        ResultCursor joined = PozycjaDao.listByDokAndTypDok(10, 2, c, false);
        assertEquals(2, joined.size());
        joined.next();
        assertEquals(7, joined.getRecord().getInt("TowId"));
        assertEquals(0, PozycjaDao.listByDokAndTypDok(10, 5, c, false).size());

        Pozycja third = PozycjaDao.insertPozycjaAndGet(new DataMap().put("DokId", 10).put("Kolejnosc", 3).put("TowId", 7),
                c, "Kolejnosc", false, COMMA);
        assertEquals(3, third.getOrder());
        // The third item also uses goods 7, so two items of document 10 hold that goods.
        assertEquals(2, PozycjaDao.listByDokAndTow(10, 7, c, false).size());
        assertEquals(3, PozycjaDao.listByDokIdOrdered(10, c, false).size());
        c.close();
    }

    @Test
    void updateChangesTheItemsOfTheGivenGoodsAndDeleteEmptiesTheDocument() throws Exception {
        // The database name is kept so that a second connection can be opened on it later.
        String db = TestDatabases.create("db/pcm.sql");
        DbConnection c = TestDatabases.open(db);
        PozycjaDao.insertPozycja(item(20, 1, 7), c, "Kolejnosc", false, COMMA);
        PozycjaDao.insertPozycja(item(20, 2, 8), c, "Kolejnosc", false, COMMA);
        // SET TowId = :TowId (the new goods) and WHERE towid = :towid (the old) are bound apart
        PozycjaDao.updatePozycja(20, 7, new DataMap().put("TowId", 9).put("CenaPoRab", "5,50"), c, false, COMMA);
        ResultCursor items = PozycjaDao.listByDokId(20, c, false);
        items.next();
        assertEquals(9, items.getRecord().getInt("TowId"));
        assertEquals(0, new BigDecimal("5.5").compareTo(items.getRecord().getDecimal("CenaPoRab")));
        items.next();
        assertEquals(8, items.getRecord().getInt("TowId"));
        PozycjaDao.deleteByDokId(20, c, true);
        // The deletion is checked through a new connection, so it has to be visible outside c.
        assertEquals(0, PozycjaDao.listByDokId(20, TestDatabases.open(db), true).size());
    }
}
