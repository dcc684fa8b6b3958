package unnamed;

/**
 * A request to import an exchange file into the back-office database (table ZlecImp): the file
 * with its name, description, format and state, and the date to import it (null: at once).
 */
public class ImportRequest extends TableRow {

    private static final String[] COLUMNS = {"ZlecId", "Nazwa", "Opis", "Tresc", "Format", "Tryb", "Data"};

    @Override
    protected String table() {
        return "ZlecImp";
    }

    @Override
    protected String[] keys() {
        return new String[] {"ZlecId"};
    }

    @Override
    protected String[] columns() {
        return COLUMNS;
    }

    @Override
    protected String identity() {
        return "ZlecId";
    }

    public void setName(String name) {
        set("Nazwa", name);
    }

    public void setDescription(String description) {
        set("Opis", description);
    }

    public void setContent(byte[] content) {
        set("Tresc", content);
    }

    public void setFormat(int format) {
        set("Format", format);
    }

    public void setMode(int mode) {
        set("Tryb", mode);
    }

    public void setDate(DateSource date) {
        set("Data", date);
    }

    /** Puts the request into the database's queue. */
    public void execute(boolean onLine, DbConnection connection, boolean close) {
        save(onLine, connection, close);
    }
}
