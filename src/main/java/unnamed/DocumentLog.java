/*
 * Maps one row of the DokHist table. HistId is both its key and the column named as identity. The
 * three setters fill DokId, Operacja and Opis, and write then saves the row through the given
 * connection.
 */
package unnamed;

/** An entry of the history of operations on documents (table DokHist). */
public class DocumentLog extends TableRow {

    @Override
    protected String table() {
        return "DokHist";
    }

    @Override
    protected String[] keys() {
        return new String[] {"HistId"};
    }

    @Override
    protected String[] columns() {
        return new String[] {"HistId", "DokId", "Operacja", "Opis"};
    }

    @Override
    protected String identity() {
        return "HistId";
    }

    public void setDocumentId(int docId) {
        set("DokId", docId);
    }

    /**
     * Operacja takes an integer operation code.
     */
    public void setOperation(int operation) {
        set("Operacja", operation);
    }

    public void setDescription(String description) {
        set("Opis", description);
    }

    public void write(DbConnection connection) {
        save(true, connection, false);
    }
}
