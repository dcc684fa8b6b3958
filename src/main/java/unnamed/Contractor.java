/*
 * Maps one Kontrahent row onto TableRow with a fixed table, key and column list. load fetches a
 * row by KontrId through first, and getId reads that column back.
 */
package unnamed;

/** A contractor of the back-office database (table Kontrahent). */
public class Contractor extends TableRow {

    /**
     * Returned as is by columns(), so a caller that changes it changes it for every row.
     */
    private static final String[] COLUMNS = {"KontrId", "Nazwa", "NIP", "Adres", "SklepId", "Aktywny"};

    @Override
    protected String table() {
        return "Kontrahent";
    }

    @Override
    protected String[] keys() {
        return new String[] {"KontrId"};
    }

    @Override
    protected String[] columns() {
        return COLUMNS;
    }

    /** The contractor of that id, or null. */
    public static Contractor load(DbConnection connection, int id, boolean close) {
        // The close flag is handed on to first unchanged.
        return first(Contractor::new, connection, "SELECT * FROM Kontrahent WHERE KontrId = :KontrId",
                NamedQueryHelper.paramsOf("KontrId", id), close);
    }

    public int getId() {
        return integer("KontrId");
    }
}
