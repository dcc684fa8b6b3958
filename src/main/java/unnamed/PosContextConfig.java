package unnamed;

/**
 * What a POS database context is made with: the database kind, the back-office server (db), user
 * (no), password (player) and database (file) of the data source, its logger, the POS number
 * (book) and the data source's switches.
 */
public class PosContextConfig {
    public DatabaseKind kind;
    public String db;
    public String no;
    public String player;
    public String file;
    public Logger catalog;
    public int book;
    public boolean border, prop, entry, page, feature, bound, age, layer, dst, dim, reality, depth, joined, auxiliary;
}
