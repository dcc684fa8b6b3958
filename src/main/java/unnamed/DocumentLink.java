package unnamed;

import java.util.ArrayList;

/** A link from a document to a document made with it (table DokPowiaz). */
public class DocumentLink extends TableRow {

    @Override
    protected String table() {
        return "DokPowiaz";
    }

    @Override
    protected String[] keys() {
        return new String[] {"DokId", "PowDokId"};
    }

    @Override
    protected String[] columns() {
        return keys();
    }

    /** The links of a document. */
    public static ArrayList<DocumentLink> loadForDocument(Integer docId, DbConnection connection, boolean close) {
        return list(DocumentLink::new, connection, "SELECT * FROM DokPowiaz WHERE DokId = :DokId ORDER BY PowDokId",
                NamedQueryHelper.paramsOf("DokId", docId), close);
    }

    public int getLinkedDocId() {
        return integer("PowDokId");
    }
}
