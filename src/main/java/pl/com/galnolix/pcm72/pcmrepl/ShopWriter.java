/*
 * Writes rows read from the central database into the tables of the same name in a shop database.
 * open connects through CentralReader.open using this writer's own settings section, beginImport
 * starts a transaction, the write methods each go through write, and endImport commits. write
 * first asks exists whether a row with the given key columns is there, then issues an UPDATE or an
 * INSERT built from the record's own field names. It skips the row instead when the row exists and
 * overwrite is off. Most tables pass overwrite as true; assortments and recipes consult
 * CentralSettings, and goods corrections take it from the caller.
 */
package pl.com.galnolix.pcm72.pcmrepl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import unnamed.CentralSettings;
import unnamed.DataField;
import unnamed.DataRecord;
import unnamed.DbConnectException;
import unnamed.DbConnection;
import unnamed.ExportException;
import unnamed.Logger;
import unnamed.NamedQueryHelper;
import unnamed.PrinterConfig;
import unnamed.RecordListener;
import unnamed.SqlParameter;

/**
 * Writes the central master data into a shop's back-office database: each row into the table of
 * the same name, updating the row of its key or inserting it. The import runs in one
 * transaction. Settings as CentralReader's.
 */
public class ShopWriter {

    private final PrinterConfig settings;
    private final Logger log;
    /**
     * Null until open runs; the transaction and every write use it.
     */
    private DbConnection connection;

    public ShopWriter(PrinterConfig settings, Logger log) {
        this.settings = settings;
        this.log = log;
    }

    public void open() throws DbConnectException {
        connection = CentralReader.open(settings);
        if (log != null) {
            log.log(Level.INFO, "Połączono z bazą sklepu " + settings.get("ConnectString"));
        }
    }

    public void close() {
        if (connection != null) {
            connection.close();
        }
    }

    public void beginImport() {
        // Must follow open and come before the writes, so that they all commit together in
        // endImport.
        connection.beginTransaction();
    }

    public void endImport() throws ExportException {
        try {
            // A commit failure becomes ExportException carrying the SQL message.
            connection.commit();
        } catch (SQLException e) {
            throw new ExportException("Nie można zatwierdzić importu: " + e.getMessage(), e);
        }
    }

    /** Where files of that kind go: import requests in the shop's database. */
    public RecordListener getImportCode(ImportType type) {
        return new PcmRecordSink(connection);
    }

    private static boolean isKey(String column, String[] keys) {
        for (String k : keys) {
            // The comparison ignores case, so a record field "wzid" still counts as the key WzId.
            if (k.equalsIgnoreCase(column)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the table has the row of the record's key. */
    private boolean exists(String table, DataRecord record, String... keys) {
        ArrayList<SqlParameter> params = NamedQueryHelper.newParams();
        StringBuilder where = new StringBuilder();
        for (String k : keys) {
            where.append(where.length() == 0 ? " WHERE " : " AND ").append(k).append(" = :").append(k);
            params.add(NamedQueryHelper.param(k, record.getValue(k)));
        }
        // Any row returned by findFirst means the key exists.
        return NamedQueryHelper.findFirst(connection, "SELECT 1 AS Jest FROM " + table + where, params, null, false) != null;
    }

    /** Updates the row of the record's key (when overwrite) or inserts the record when there is none. */
    private void write(String table, DataRecord record, boolean overwrite, String... keys) throws ExportException {
        try {
            boolean exists = exists(table, record, keys);
            // When the row exists and overwrite is off, the shop's values are kept and nothing is
            // written.
            if (exists && !overwrite) {
                return;
            }
            ArrayList<SqlParameter> params = NamedQueryHelper.newParams();
            StringBuilder set = new StringBuilder();
            StringBuilder names = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            // One pass over the record's fields, in iteration order, builds three pieces. It adds
            // a parameter for every field, builds the column list and marks for INSERT, and builds
            // the SET list of non-key columns for UPDATE.
            for (Iterator<DataField> it = record.fields(); it.hasNext();) {
                DataField f = it.next();
                params.add(NamedQueryHelper.param(f.getName(), f.getValue()));
                names.append(names.length() == 0 ? "" : ", ").append(f.getName());
                marks.append(marks.length() == 0 ? ":" : ", :").append(f.getName());
                // Key columns stay out of SET; the WHERE below binds them through the parameters
                // already added for those fields.
                if (!isKey(f.getName(), keys)) {
                    set.append(set.length() == 0 ? "" : ", ").append(f.getName()).append(" = :").append(f.getName());
                }
            }
            StringBuilder where = new StringBuilder();
            for (String k : keys) {
                where.append(where.length() == 0 ? " WHERE " : " AND ").append(k).append(" = :").append(k);
            }
            // With keys ParId and SklepId, record {ParId 5, SklepId 0, Wartosc x} gives UPDATE
            // Parametry SET Wartosc = :Wartosc WHERE ParId = :ParId AND SklepId = :SklepId when
            // the row exists. Otherwise it gives INSERT INTO Parametry (ParId, SklepId, Wartosc)
            // VALUES (:ParId, :SklepId, :Wartosc).
            NamedQueryHelper.execute(connection, exists ? "UPDATE " + table + " SET " + set + where
                    : "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")", params, "", false);
        } catch (RuntimeException e) {
            // Failures from the lookup or the statement arrive as RuntimeException and are
            // reported with the table name.
            throw new ExportException("Błąd zapisu do tabeli " + table + " sklepu: " + e.getMessage(), e);
        }
    }

    public void writeCurrency(DataRecord record) throws ExportException {
        write("Waluta", record, true, "WalId");
    }

    public void writeArticle(DataRecord record) throws ExportException {
        write("Artykul", record, true, "ArtId");
    }

    /** An assortment the shop has keeps the shop's values unless the central decides assortments. */
    public void writeAssortment(DataRecord record, CentralSettings central) throws ExportException {
        // overwrite follows central.owns("Asortymenty"); when that is false, an existing
        // assortment is left as it is and only new ones are inserted.
        write("Asortyment", record, central.owns("Asortymenty"), "AsId");
    }

    public void writeUnit(DataRecord record) throws ExportException {
        write("JM", record, true, "JMId");
    }

    public void writeVatRates(List<DataRecord> rates) throws ExportException {
        for (DataRecord rate : rates) {
            write("StawkaVat", rate, true, "StawkaId");
        }
    }

    public void writeParameter(DataRecord record) throws ExportException {
        // Under this composite key, a shared parameter (SklepId 0) and the shop's own with the
        // same ParId are separate rows.
        write("Parametry", record, true, "ParId", "SklepId");
    }

    public void writeCategory(DataRecord record) throws ExportException {
        write("Kategoria", record, true, "KatId");
    }

    public void writeImportantCode(DataRecord record) throws ExportException {
        write("KodWazony", record, true, "Prefiks");
    }

    public void writePaymentForm(DataRecord record) throws ExportException {
        write("FormaPlat", record, true, "FormaId");
    }

    /**
     * Writes a recipe template; null when it is skipped: the shop's template of that WzId was made
     * in the shop, and the central does not decide recipes.
     */
    public Object writeRecipe(DataRecord record, CentralSettings central) throws ExportException {
        ArrayList<SqlParameter> params = NamedQueryHelper.paramsOf("WzId", record.getValue("WzId"));
        // The lookup runs only when the central does not own recipes, and it looks in the shop's
        // own Receptura for a row of that WzId marked Sklepowy = 1.
        if (!central.owns("Receptury") && NamedQueryHelper.findFirst(connection,
                "SELECT WzId FROM Receptura WHERE WzId = :WzId AND Sklepowy = 1", params, null, false) != null) {
            return null;
        }
        // Otherwise the template is written with overwrite on, replacing any existing row of that
        // WzId.
        write("Receptura", record, true, "WzId");
        return record;
    }

    public void writeDiscountRules(List<DataRecord> rules) throws ExportException {
        for (DataRecord rule : rules) {
            write("RegulaRabatu", rule, true, "RegId");
        }
    }

    public void writeMenuTemplates(List<DataRecord> entries) throws ExportException {
        for (DataRecord entry : entries) {
            // Rows are keyed by template and by position Lp, so each entry of a template is
            // written separately.
            write("SzablonMenu", entry, true, "SzablonId", "Lp");
        }
    }

    /** A correction the shop has is replaced only when overwrite. */
    public void writeGoodsCorrection(DataRecord record, boolean overwrite) throws ExportException {
        write("KorektaTow", record, overwrite, "KorId");
    }

    public void writeContractorCorrection(DataRecord record) throws ExportException {
        write("KorektaKontr", record, true, "KorId");
    }
}
