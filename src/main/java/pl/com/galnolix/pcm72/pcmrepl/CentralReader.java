/*
 * Reads the central database's master data for one shop and hands it to callers as cursors, lists
 * or one exchange file. The static open builds a connection from a settings section and ShopWriter
 * reuses it; connect stores that connection in the instance. Every query goes through read, which
 * binds named parameters given as name/value pairs, and every table name is prefixed with the
 * schema by table. connect must run before any read, and close after the last cursor is used.
 * Shop-specific tables are filtered with ofShop, which keeps the shared rows (SklepId NULL) and
 * the shop's own.
 */
package pl.com.galnolix.pcm72.pcmrepl;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import unnamed.DataField;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DbConnectException;
import unnamed.DbConnection;
import unnamed.DbConnector;
import unnamed.DbSessionFactory;
import unnamed.ExportException;
import unnamed.Logger;
import unnamed.NamedQueryHelper;
import unnamed.PrinterConfig;
import unnamed.RecordListener;
import unnamed.ResultCursor;
import unnamed.SqlParameter;
import unnamed.Workplace;

/**
 * Reads the master data of the central back-office database for one shop (workplace): rows for
 * every shop (SklepId NULL) and the shop's own. Settings: Drivers, ConnectString, UserName,
 * SerialNo (the password).
 */
public class CentralReader {

    private final PrinterConfig settings;
    private final Logger log;
    private final String schema;
    /**
     * Null until connect runs; every query passes it to the helper.
     */
    private DbConnection connection;

    /** schema: the owner of the central tables ("": the connection's own). */
    public CentralReader(PrinterConfig settings, Logger log, String schema) {
        this.settings = settings;
        this.log = log;
        this.schema = schema;
    }

    /** A connection to the database of a settings section. */
    static DbConnection open(PrinterConfig settings) throws DbConnectException {
        try {
            // Loads the driver class named by Drivers so the connector can find it; a missing
            // class ends in DbConnectException.
            Class.forName(settings.get("Drivers"));
            String url = settings.get("ConnectString");
            // SerialNo serves as the password and defaults to an empty string when absent; the
            // section name is passed as the connection's name.
            return DbSessionFactory.createSession(DbConnector.connect(url, settings.get("UserName"),
                    settings.getString("SerialNo", ""), settings.getName()), 1, url, 0, null).getConnection();
        } catch (ClassNotFoundException | SQLException e) {
            // Driver and SQL failures both become DbConnectException, with the section name in
            // brackets before the message so the failing section shows in logs.
            throw new DbConnectException("[" + settings.getName() + "] " + e.getMessage(), e);
        }
    }

    public void connect() throws DbConnectException {
        connection = open(settings);
        // The logger is optional; with null nothing is logged.
        if (log != null) {
            log.log(Level.INFO, "Połączono z bazą centralną " + settings.get("ConnectString"));
        }
    }

    public void close() {
        // Does nothing when connect never ran.
        if (connection != null) {
            connection.close();
        }
    }

    private String table(String name) {
        // With schema "dbo" the name becomes dbo.Stanowisko; with an empty schema it stays
        // unqualified.
        return schema.isEmpty() ? name : schema + "." + name;
    }

    private ResultCursor read(String sql, Object... nameValues) throws ExportException {
        ArrayList<SqlParameter> params = NamedQueryHelper.newParams();
        // nameValues alternates names and values, so i steps by two: ("Od", d, "SklepId", 7) makes
        // two parameters; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameValues.length; i += 2) {
            params.add(NamedQueryHelper.param((String) nameValues[i], nameValues[i + 1]));
        }
        try {
            return NamedQueryHelper.query(connection, sql, params, null, false);
        } catch (RuntimeException e) {
            throw new ExportException("Błąd odczytu z bazy centralnej: " + e.getMessage(), e);
        }
    }

    private List<DataRecord> list(ResultCursor cursor) {
        List<DataRecord> rows = new ArrayList<>();
        // Drains the cursor into memory, so the list-returning methods load the whole table at
        // once; the cursor-returning methods leave iteration to the caller.
        while (cursor.next()) {
            rows.add(cursor.getRecord());
        }
        return rows;
    }

    private String ofShop() {
        // The leading space lets it follow "WHERE" or "AND" directly; every caller must bind
        // SklepId.
        return " (SklepId IS NULL OR SklepId = :SklepId)";
    }

    /** The workplace of that id; ExportException when the central database has none. */
    public Workplace getWorkplace(int id) throws ExportException {
        ResultCursor c = read("SELECT StanId, SzablonId FROM " + table("Stanowisko") + " WHERE StanId = :StanId",
                "StanId", id);
        // Only the first row is used, and a missing workplace is an error rather than a null.
        if (!c.next()) {
            throw new ExportException("Brak stanowiska " + id + " w bazie centralnej");
        }
        return new Workplace(c.getRecord().getInt("StanId"), c.getRecord().getInt("SzablonId"));
    }

    /** The replication settings (Konfig group Replikacja: PolaKontr, Centrala, PolaTow) by name. */
    public DataRecord readSettings() throws ExportException {
        DataMap settings = new DataMap();
        ResultCursor c = read("SELECT ParNazwa, ParWartosc FROM " + table("Konfig") + " WHERE ParGrupa = :ParGrupa",
                "ParGrupa", "Replikacja");
        while (c.next()) {
            settings.put(c.getRecord().getString("ParNazwa"), c.getRecord().getString("ParWartosc"));
        }
        return settings;
    }

    public ResultCursor readCurrencies() throws ExportException {
        return read("SELECT * FROM " + table("Waluta") + " ORDER BY WalId");
    }

    /**
     * Sends the shop's contractors (only its own with ownOnly; only active ones with activeOnly; at
     * most limit, 0: all) to the sink as one exchange file: a line of the column names, then a
     * line a contractor, the fields split by ';'.
     */
    public void exportContractors(RecordListener sink, int limit, int shopId, boolean activeOnly, boolean ownOnly)
            throws ExportException {
        // With ownOnly only the shop's rows match, otherwise the shared ones too. Every matching
        // row is fetched, and the limit is applied only afterwards.
        List<DataRecord> rows = list(read("SELECT KontrId, Nazwa, NIP, Adres FROM " + table("Kontrahent") + " WHERE"
                + (ownOnly ? " SklepId = :SklepId" : ofShop()) + (activeOnly ? " AND Aktywny = 1" : "")
                + " ORDER BY KontrId", "SklepId", shopId));
        // The header names the four selected columns; every line ends in CRLF.
        StringBuilder file = new StringBuilder("KontrId;Nazwa;NIP;Adres\r\n");
        // With 3 rows, limit 5 gives min(5, 3) = 3, so all rows; limit 2 gives the first two by
        // KontrId; limit 0 or below gives every row.
        for (DataRecord row : rows.subList(0, limit > 0 ? Math.min(limit, rows.size()) : rows.size())) {
            String sep = "";
            // The update sep = ";" runs after each field, so the first field of a line has no
            // separator.
            for (Iterator<DataField> it = row.fields(); it.hasNext(); sep = ";") {
                Object value = it.next().getValue();
                // Null becomes an empty field, and ';' inside a value becomes ',' so the columns
                // stay aligned: "ul. A; 5" is written "ul. A, 5".
                file.append(sep).append(value == null ? "" : value.toString().replace(';', ','));
            }
            file.append("\r\n");
        }
        // The whole file goes to the sink at once as UTF-8 bytes, under the name Kontrahenci.
        sink.accept("Kontrahenci", "Kontrahenci stanowiska " + shopId, file.toString().getBytes(StandardCharsets.UTF_8));
    }

    public ResultCursor readArticles(DateSource since, int shopId) throws ExportException {
        // Takes articles whose Zmiana is on or after the date, counting the bound itself, that are
        // shared or belong to the shop.
        return read("SELECT * FROM " + table("Artykul") + " WHERE Zmiana >= :Od AND" + ofShop() + " ORDER BY ArtId",
                "Od", since, "SklepId", shopId);
    }

    public ResultCursor readAssortments(int shopId) throws ExportException {
        return read("SELECT * FROM " + table("Asortyment") + " WHERE" + ofShop() + " ORDER BY AsId", "SklepId", shopId);
    }

    public ResultCursor readUnits() throws ExportException {
        return read("SELECT * FROM " + table("JM") + " ORDER BY JMId");
    }

    public List<DataRecord> readVatRates() throws ExportException {
        return list(read("SELECT * FROM " + table("StawkaVat") + " ORDER BY StawkaId"));
    }

    /** The parameters for every shop (SklepId 0) and the shop's own, in force on the date. */
    public ResultCursor readParameters(int shopId, DateSource date) throws ExportException {
        // Here the shared rows carry SklepId 0, not NULL. Ordering by ParId then SklepId puts the
        // shared row of each parameter before the shop's own when the shop id is positive. A row
        // with no OdDnia counts as already in force.
        return read("SELECT * FROM " + table("Parametry") + " WHERE SklepId IN (0, :SklepId)"
                + " AND (OdDnia IS NULL OR OdDnia <= :Data) ORDER BY ParId, SklepId", "SklepId", shopId, "Data", date);
    }

    public ResultCursor readCategories(DateSource since) throws ExportException {
        return read("SELECT * FROM " + table("Kategoria") + " WHERE Zmiana >= :Od ORDER BY KatId", "Od", since);
    }

    public ResultCursor readImportantCodes() throws ExportException {
        return read("SELECT * FROM " + table("KodWazony") + " ORDER BY Prefiks");
    }

    public ResultCursor readPaymentForms() throws ExportException {
        return read("SELECT * FROM " + table("FormaPlat") + " ORDER BY FormaId");
    }

    /** Recipe templates: those for every shop (shared), the shop's own (own), only active ones (activeOnly). */
    public ResultCursor readRecipes(int shopId, boolean shared, boolean own, boolean activeOnly) throws ExportException {
        // Both flags give the shared and own rows, and one flag gives that kind only. With neither
        // flag the condition is " 1 = 0", which is valid SQL matching no row, so an empty cursor
        // comes back instead of an error.
        String which = shared && own ? ofShop() : shared ? " SklepId IS NULL" : own ? " SklepId = :SklepId" : " 1 = 0";
        return read("SELECT * FROM " + table("Receptura") + " WHERE" + which + (activeOnly ? " AND Aktywny = 1" : "")
                + " ORDER BY WzId", "SklepId", shopId);
    }

    public List<DataRecord> readDiscountRules() throws ExportException {
        return list(read("SELECT * FROM " + table("RegulaRabatu") + " ORDER BY RegId"));
    }

    public List<DataRecord> readMenuTemplates(int templateId) throws ExportException {
        return list(read("SELECT * FROM " + table("SzablonMenu") + " WHERE SzablonId = :SzablonId ORDER BY Lp",
                "SzablonId", templateId));
    }

    public ResultCursor readGoodsCorrections(int shopId) throws ExportException {
        return read("SELECT * FROM " + table("KorektaTow") + " WHERE" + ofShop() + " ORDER BY KorId", "SklepId", shopId);
    }

    public ResultCursor readContractorCorrections(int shopId) throws ExportException {
        return read("SELECT * FROM " + table("KorektaKontr") + " WHERE" + ofShop() + " ORDER BY KorId",
                "SklepId", shopId);
    }
}
