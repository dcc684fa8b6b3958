/*
 * Static methods read, write and delete barcode formats in the BarcodeFormat table, with every
 * query built by the private query methods and bound by name. write runs in its own transaction
 * and picks a plain insert, an update, a checked update-or-insert or an insert with a given key,
 * according to the record's id and the WriteMode. Ids are converted both ways through
 * ApplicationContext's converter. Each method that takes closeConnection closes the connection in
 * finally, whatever the outcome; readAll and readSince never close it, since the caller still
 * reads the cursor through it.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.SQLException;
import java.util.ArrayList;

import pl.com.galnolix.pos72db.WriteMode;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataUtils;
import unnamed.DateSource;
import unnamed.DbConnection;
import unnamed.DbOperationException;
import unnamed.DbQueryException;
import unnamed.DbSessionFactory;
import unnamed.DbTransactionException;
import unnamed.NamedQueryHelper;
import unnamed.ObjectId;
import unnamed.ResultCursor;
import unnamed.SqlParameter;

/**
 * Zapis i odczyt formatów kodów kreskowych (tabela BarcodeFormat). Zapis według trybu WriteMode,
 * tak jak PosConfigDbController.writePosGroup: pusty identyfikator - INSERT z nowym kluczem;
 * NORMAL - UPDATE po identyfikatorze; SYNCHRONIZATION - INSERT z podanym identyfikatorem;
 * SYNCHRONIZATION_WITH_CHECK i REGENERATEDATABASE - UPDATE gdy rekord jest, INSERT gdy go nie ma.
 */
public class BarcodeFormatDbController {

    /**
     * Every SELECT uses this column order; the INSERT and UPDATE texts list the same columns by
     * name.
     */
    private static final String COLUMNS = "BarcodeFormatId, IsDeleted, Name, Prefix, NumberLength, "
            + "PluGroupIdentifier, PriceVerifier, WeighedInterpretation, WeighedPrecision, Creation, LastUpdate";

    private BarcodeFormatDbController() {
    }

    private static String selectAllQuery() {
        return "SELECT " + COLUMNS + " FROM BarcodeFormat";
    }

    private static String selectByIdQuery() {
        return selectAllQuery() + " WHERE BarcodeFormatId = :BarcodeFormatId";
    }

    /**
     * The bound is inclusive, so a row whose LastUpdate equals the given date is returned again.
     */
    private static String selectSinceQuery() {
        return selectAllQuery() + " WHERE LastUpdate >= :LastUpdate ORDER BY BarcodeFormatId";
    }

    /**
     * write uses it both to test whether the row is present and to compare timestamps.
     */
    private static String lastUpdateQuery() {
        return "SELECT LastUpdate FROM BarcodeFormat WHERE BarcodeFormatId = :BarcodeFormatId";
    }

    private static String deleteQuery() {
        return "DELETE FROM BarcodeFormat WHERE BarcodeFormatId = :BarcodeFormatId";
    }

    /** Nowy rekord: klucz nadaje baza, daty z zegara serwera. */
    private static String insertQuery() {
        // This pairs with writeParams for an empty id, which binds no BarcodeFormatId.
        return "INSERT INTO BarcodeFormat (IsDeleted, Name, Prefix, NumberLength, PluGroupIdentifier, "
                + "PriceVerifier, WeighedInterpretation, WeighedPrecision, Creation, LastUpdate) VALUES "
                + "(:IsDeleted, :Name, :Prefix, :NumberLength, :PluGroupIdentifier, :PriceVerifier, "
                + ":WeighedInterpretation, :WeighedPrecision, getdate(), getdate())";
    }

    /** Rekord z podanym kluczem; LastUpdate podany tylko przy odtwarzaniu bazy. */
    private static String insertWithIdQuery(boolean useLastUpdate) {
        // With useLastUpdate false the server stamps LastUpdate, but Creation still comes from the
        // record.
        return "INSERT INTO BarcodeFormat (BarcodeFormatId, IsDeleted, Name, Prefix, NumberLength, "
                + "PluGroupIdentifier, PriceVerifier, WeighedInterpretation, WeighedPrecision, Creation, LastUpdate) "
                + "VALUES (:BarcodeFormatId, :IsDeleted, :Name, :Prefix, :NumberLength, :PluGroupIdentifier, "
                + ":PriceVerifier, :WeighedInterpretation, :WeighedPrecision, :Creation, "
                + (useLastUpdate ? ":LastUpdate" : "getdate()") + ")";
    }

    /** W trybie NORMAL data utworzenia zostaje bez zmian. */
    private static String updateQuery(boolean includeCreation, boolean useLastUpdate) {
        // includeCreation false keeps the stored Creation. useLastUpdate true copies the incoming
        // LastUpdate, and otherwise the server time is stamped.
        return "UPDATE BarcodeFormat SET IsDeleted = :IsDeleted, Name = :Name, Prefix = :Prefix, "
                + "NumberLength = :NumberLength, PluGroupIdentifier = :PluGroupIdentifier, "
                + "PriceVerifier = :PriceVerifier, WeighedInterpretation = :WeighedInterpretation, "
                + "WeighedPrecision = :WeighedPrecision, "
                + (includeCreation ? "Creation = :Creation, " : "")
                + "LastUpdate = " + (useLastUpdate ? ":LastUpdate" : "getdate()")
                + " WHERE BarcodeFormatId = :BarcodeFormatId";
    }

    private static ArrayList<SqlParameter> idParams(ObjectId id) {
        ArrayList<SqlParameter> params = new ArrayList<SqlParameter>();
        // The ObjectId is turned into the database id by the converter currently set in
        // ApplicationContext.
        params.add(NamedQueryHelper.param("BarcodeFormatId", ApplicationContext.getIdConverter().toDbId(id)));
        return params;
    }

    /** Flagi zapisywane jako 0/1. */
    private static ArrayList<SqlParameter> writeParams(DataRecord barcodeFormat, ObjectId id) {
        ArrayList<SqlParameter> params = new ArrayList<SqlParameter>();
        // An empty id adds no BarcodeFormatId parameter, which matches insertQuery, since it has
        // no such mark.
        if (!id.isEmpty()) {
            params.addAll(idParams(id));
        }
        // Boolean flags are bound as 1 or 0.
        params.add(NamedQueryHelper.param("IsDeleted", barcodeFormat.isTrue("IsDeleted") ? 1 : 0));
        params.add(NamedQueryHelper.param("Name", barcodeFormat.getString("Name")));
        params.add(NamedQueryHelper.param("Prefix", barcodeFormat.getString("Prefix")));
        params.add(NamedQueryHelper.param("NumberLength", barcodeFormat.getInteger("NumberLength")));
        params.add(NamedQueryHelper.param("PluGroupIdentifier", barcodeFormat.getInteger("PluGroupIdentifier")));
        params.add(NamedQueryHelper.param("PriceVerifier", barcodeFormat.isTrue("PriceVerifier") ? 1 : 0));
        params.add(NamedQueryHelper.param("WeighedInterpretation", barcodeFormat.getInteger("WeighedInterpretation")));
        params.add(NamedQueryHelper.param("WeighedPrecision", barcodeFormat.getInteger("WeighedPrecision")));
        // Both dates are always bound, even where the SQL stamps the server time instead.
        params.add(NamedQueryHelper.param("Creation", barcodeFormat.getDate("Creation")));
        params.add(NamedQueryHelper.param("LastUpdate", barcodeFormat.getDate("LastUpdate")));
        return params;
    }

    /**
     * Zapisuje format kodu kreskowego i zwraca zapisany rekord z jego identyfikatorem. Nowy klucz
     * zwraca sam INSERT, więc zapytanie lastIdSql nie jest potrzebne. Błąd zapisu (np. powtórzony
     * klucz w trybie SYNCHRONIZATION) to DbTransactionException.
     */
    public static DataRecord write(DataMap barcodeFormat, DbConnection dbc, String lastIdSql, WriteMode writeMode,
            boolean identityInsert, boolean closeConnection) throws DbTransactionException {
        // The input record is returned unchanged unless a new key is merged in.
        DataRecord result = barcodeFormat;
        try {
            // Every branch runs in this one transaction, which is committed at the end or aborted
            // on error.
            dbc.beginTransaction();
            ObjectId id = barcodeFormat.getId("BarcodeFormatId");
            if (id.isEmpty()) {
                // The value returned by the insert is taken as the new key, converted back into an
                // ObjectId and merged into the returned record.
                int pk = DbSessionFactory.executeUpdate(dbc, insertQuery(), writeParams(barcodeFormat, id), "", false);
                DataMap newId = new DataMap();
                newId.put("BarcodeFormatId", ApplicationContext.getIdConverter().toObjectId(pk));
                result = DataUtils.merge(barcodeFormat, newId);
            } else if (writeMode == WriteMode.NORMAL) {
                DbSessionFactory.executeUpdate(dbc, updateQuery(false, false), writeParams(barcodeFormat, id), "",
                        false);
            } else {
                // SYNCHRONIZATION skips the lookup, so recordIsPresent stays false and an insert
                // with the given key follows; a duplicate key then fails as
                // DbTransactionException.
                boolean recordIsPresent = false;
                if (writeMode == WriteMode.SYNCHRONIZATION_WITH_CHECK || writeMode == WriteMode.REGENERATEDATABASE) {
                    DataRecord stored = DbSessionFactory.findFirst(dbc, lastUpdateQuery(), idParams(id), null, false);
                    recordIsPresent = stored != null;
                    // zapisany później niż przychodzący - bez zapisu
                    if (recordIsPresent && writeMode == WriteMode.REGENERATEDATABASE
                            && stored.getDate("LastUpdate").after(barcodeFormat.getDate("LastUpdate"))) {
                        // If the stored LastUpdate is 10:05 and the incoming one is 10:00, the
                        // stored one is later, so nothing is written and the record comes back
                        // unchanged. Equal times are not "after", so the update goes ahead.
                        dbc.rollback();
                        return result;
                    }
                }
                // Only REGENERATEDATABASE keeps the incoming LastUpdate; the other modes let the
                // server stamp it.
                boolean useLastUpdate = writeMode == WriteMode.REGENERATEDATABASE;
                if (recordIsPresent) {
                    // The row found is updated, Creation included.
                    DbSessionFactory.executeUpdate(dbc, updateQuery(true, useLastUpdate),
                            writeParams(barcodeFormat, id), "", false);
                } else {
                    String insertSql = insertWithIdQuery(useLastUpdate);
                    if (identityInsert) {
                        // Inserting an explicit value into an identity key column needs
                        // IDENTITY_INSERT on, so the batch switches it on before the insert and
                        // off after it.
                        insertSql = "SET IDENTITY_INSERT BarcodeFormat ON; " + insertSql
                                + "; SET IDENTITY_INSERT BarcodeFormat OFF";
                    }
                    DbSessionFactory.executeUpdate(dbc, insertSql, writeParams(barcodeFormat, id), "", false);
                }
            }
            dbc.commit();
        } catch (DbQueryException | SQLException e) {
            // Ends the transaction before the error is rethrown with the connection's description.
            dbc.abort();
            throw new DbTransactionException("[PosPremium:BarcodeFormatDbController:write]" + dbc.getDescription()
                    + " Wystąpił błąd przy zapisie formatu kodu kreskowego: " + e.getMessage(), e);
        } finally {
            // Runs after a failure or the early return as well.
            if (closeConnection) {
                dbc.close();
            }
        }
        return result;
    }

    public static DataRecord readById(ObjectId barcodeFormatId, DbConnection dbc, boolean closeConnection)
            throws DbOperationException {
        try {
            // The not-found message names the id and is handed to readRecord together with the
            // query.
            return DbSessionFactory.readRecord(dbc, selectByIdQuery(), idParams(barcodeFormatId), null,
                    "Nie znaleziono formatu kodu kreskowego " + barcodeFormatId, false);
        } catch (DbQueryException e) {
            throw new DbOperationException("[PosPremium:BarcodeFormatDbController:readById]" + dbc.getDescription()
                    + " " + e.getMessage(), e);
        } finally {
            if (closeConnection) {
                dbc.close();
            }
        }
    }

    public static ResultCursor readAll(DbConnection dbc) throws DbOperationException {
        try {
            // The cursor still needs dbc, so this method takes no closeConnection.
            return DbSessionFactory.query(dbc, selectAllQuery() + " ORDER BY BarcodeFormatId", null, null, false);
        } catch (DbQueryException e) {
            throw new DbOperationException("[PosPremium:BarcodeFormatDbController:readAll]" + dbc.getDescription()
                    + " " + e.getMessage(), e);
        }
    }

    /** Formaty zmienione od podanej daty (LastUpdate nie wcześniejszy). */
    public static ResultCursor readSince(DbConnection dbc, DateSource lastUpdate) throws DbOperationException {
        try {
            ArrayList<SqlParameter> params = new ArrayList<SqlParameter>();
            params.add(NamedQueryHelper.param("LastUpdate", lastUpdate));
            return DbSessionFactory.query(dbc, selectSinceQuery(), params, null, false);
        } catch (DbQueryException e) {
            throw new DbOperationException("[PosPremium:BarcodeFormatDbController:readSince]" + dbc.getDescription()
                    + " " + e.getMessage(), e);
        }
    }

    public static void delete(ObjectId barcodeFormatId, DbConnection dbc, boolean closeConnection)
            throws DbTransactionException {
        try {
            // Removes the row outright rather than setting IsDeleted.
            DbSessionFactory.executeUpdate(dbc, deleteQuery(), idParams(barcodeFormatId), "", false);
        } catch (DbQueryException e) {
            throw new DbTransactionException("[PosPremium:BarcodeFormatDbController:delete]" + dbc.getDescription()
                    + " Wystąpił błąd przy usuwaniu formatu kodu kreskowego " + barcodeFormatId, e);
        } finally {
            if (closeConnection) {
                dbc.close();
            }
        }
    }
}
