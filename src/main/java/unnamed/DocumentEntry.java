package unnamed;

import java.util.ArrayList;

/** A text of a back-office document (table TekstDok); its kind (Znaczenie) says what it holds. */
public class DocumentEntry extends TableRow {

    private static final String[] COLUMNS = {"DokId", "Znaczenie", "Kolejnosc", "Tekst"};
    private static final String SELECT = "SELECT * FROM TekstDok WHERE DokId = :DokId ORDER BY Znaczenie, Kolejnosc";

    private DocumentEntry() {
    }

    /** The text of a row read from the table. */
    public DocumentEntry(DataRecord row) {
        fill(row);
        stored = true;
    }

    @Override
    protected String table() {
        return "TekstDok";
    }

    @Override
    protected String[] keys() {
        return new String[] {"DokId", "Znaczenie", "Kolejnosc"};
    }

    @Override
    protected String[] columns() {
        return COLUMNS;
    }

    public static ArrayList<DocumentEntry> listForDocument(int docId, DbConnection connection, boolean close) {
        return list(DocumentEntry::new, connection, SELECT, NamedQueryHelper.paramsOf("DokId", docId), close);
    }

    /** The document's texts as rows of the table. */
    public static ResultCursor openCursor(DbConnection connection, int docId, boolean close) {
        try {
            return NamedQueryHelper.query(connection, SELECT, NamedQueryHelper.paramsOf("DokId", docId), null, false);
        } finally {
            if (close) {
                connection.close();
            }
        }
    }

    public int getType() {
        return integer("Znaczenie");
    }

    public String getValue() {
        return (String) get("Tekst");
    }
}
