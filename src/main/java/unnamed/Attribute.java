/*
 * Maps one row of table TekstPoz through TableRow, naming its table, key and columns. The key is
 * DokId, Kolejnosc and Znaczenie together, so an item holds at most one text of each meaning. The
 * static methods query by named parameters through NamedQueryHelper. Each closes the connection
 * afterwards only when close is true.
 */
package unnamed;

import java.util.ArrayList;

/** An extra text of a document item (table TekstPoz); its meaning (Znaczenie) tells the kind. */
public class Attribute extends TableRow {

    private static final String[] COLUMNS = {"DokId", "Kolejnosc", "Znaczenie", "Tekst"};

    private Attribute() {
    }

    /** A new text with the values of another (see getData). */
    public Attribute(DataRecord data) {
        fill(data);
    }

    @Override
    protected String table() {
        return "TekstPoz";
    }

    @Override
    protected String[] keys() {
        // This composite key is what identifies a single text, so two texts of one item must
        // differ in Znaczenie.
        return new String[] {"DokId", "Kolejnosc", "Znaczenie"};
    }

    @Override
    protected String[] columns() {
        return COLUMNS;
    }

    /** The texts of all items of a document, by item order. */
    public static ArrayList<Attribute> loadForDocument(int docId, DbConnection connection, boolean close) {
        // The close flag is handed on to list, which decides whether the connection is closed.
        return list(Attribute::new, connection,
                "SELECT * FROM TekstPoz WHERE DokId = :DokId ORDER BY Kolejnosc, Znaczenie",
                NamedQueryHelper.paramsOf("DokId", docId), close);
    }

    /** The texts of one item of a document. */
    public static ArrayList<Attribute> listForItem(int docId, int order, DbConnection connection, boolean close) {
        ArrayList<SqlParameter> params = NamedQueryHelper.paramsOf("DokId", docId);
        // The item order is added to the same parameter list, so the query binds both :DokId and
        // :Kolejnosc.
        params.add(NamedQueryHelper.param("Kolejnosc", order));
        return list(Attribute::new, connection,
                "SELECT * FROM TekstPoz WHERE DokId = :DokId AND Kolejnosc = :Kolejnosc ORDER BY Znaczenie", params, close);
    }

    public static void deleteForItem(DbConnection connection, int docId, int order, boolean close) {
        ArrayList<SqlParameter> params = NamedQueryHelper.paramsOf("DokId", docId);
        params.add(NamedQueryHelper.param("Kolejnosc", order));
        // The delete runs with close false. The connection is closed afterwards, and only when the
        // caller asked for it.
        NamedQueryHelper.execute(connection, "DELETE FROM TekstPoz WHERE DokId = :DokId AND Kolejnosc = :Kolejnosc",
                params, "", false);
        if (close) {
            connection.close();
        }
    }

    public Integer getDocId() {
        // DokId is read as a nullable Integer, while order and meaning are read as plain int.
        return nullableInteger("DokId");
    }

    public void setDocId(Integer docId) {
        set("DokId", docId);
    }

    public int getOrder() {
        return integer("Kolejnosc");
    }

    public void setOrder(int order) {
        set("Kolejnosc", order);
    }

    public int getMeaning() {
        return integer("Znaczenie");
    }

    public int getType() {
        // The type is the same number as the meaning.
        return getMeaning();
    }

    public String getValue() {
        return (String) get("Tekst");
    }
}
