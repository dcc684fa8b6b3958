package unnamed;

import java.util.ArrayList;

/**
 * A stock entry of a document item (table RozPrtMag): the delivery document and item the goods
 * came from, their warehouse price, date and quantity; Znaczenie is its kind.
 */
public class MagazineEntry extends TableRow {

    private static final String[] COLUMNS = {"PmId", "DokId", "Kolejnosc", "TowId", "Znaczenie", "ZrodlDokId",
        "ZrodlKolejnosc", "CenaMag", "Data", "Ilosc"};

    @Override
    protected String table() {
        return "RozPrtMag";
    }

    @Override
    protected String[] keys() {
        return new String[] {"PmId"};
    }

    @Override
    protected String[] columns() {
        return COLUMNS;
    }

    @Override
    protected String identity() {
        return "PmId";
    }

    /** The entries of the document's item (of all its items when itemId is null). */
    public static ArrayList<MagazineEntry> listForItem(DbConnection connection, int docId, Integer itemId,
            boolean close) {
        ArrayList<SqlParameter> params = NamedQueryHelper.paramsOf("DokId", docId);
        params.add(NamedQueryHelper.param("Kolejnosc", itemId));
        return list(MagazineEntry::new, connection, "SELECT * FROM RozPrtMag WHERE DokId = :DokId"
                + (itemId == null ? "" : " AND Kolejnosc = :Kolejnosc") + " ORDER BY PmId", params, close);
    }

    public int getType() {
        return integer("Znaczenie");
    }

    public int getSourceId() {
        return integer("ZrodlDokId");
    }

    public int getLineNumber() {
        return integer("ZrodlKolejnosc");
    }

    /** The warehouse price, null when not known. */
    public Amount getPrice() {
        return get("CenaMag") == null ? null : amount("CenaMag");
    }

    public DateSource getDate() {
        return DateUtils.toDate(get("Data"));
    }

    public Amount getQuantity() {
        return amount("Ilosc");
    }
}
