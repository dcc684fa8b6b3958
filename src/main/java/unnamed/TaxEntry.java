/*
 * Maps rows of the Podatnik table, keyed by document id and sequence number, through the TableRow
 * hooks table, keys and columns; listForDocument loads one document's rows and getContractorId
 * reads their contractor column.
 */
package unnamed;

import java.util.ArrayList;

/** A taxpayer a back-office document is issued for (table Podatnik). */
public class TaxEntry extends TableRow {

    private static final String[] COLUMNS = {"DokId", "Kolejnosc", "KontrId"};

    @Override
    protected String table() {
        return "Podatnik";
    }

    @Override
    protected String[] keys() {
        return new String[] {"DokId", "Kolejnosc"};
    }

    @Override
    protected String[] columns() {
        return COLUMNS;
    }

    public static ArrayList<TaxEntry> listForDocument(int docId, DbConnection connection, boolean close) {
        // Ordering by Kolejnosc keeps the list in the document's sequence; close goes to list
        // unchanged.
        return list(TaxEntry::new, connection, "SELECT * FROM Podatnik WHERE DokId = :DokId ORDER BY Kolejnosc",
                NamedQueryHelper.paramsOf("DokId", docId), close);
    }

    public int getContractorId() {
        return integer("KontrId");
    }
}
