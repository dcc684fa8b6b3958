/*
 * Implements the point-of-sale DbController against a PosPremium database. It holds a main data
 * source, a local data source used in remote mode, and a fallback source that is opened only to
 * check the cash register's configuration. Most write methods pick their connection the same way:
 * in remote mode they refuse to run offline and write through the local source's connection,
 * otherwise they write through the main connection. Afterwards they notify listeners through
 * fireDbChange with the matching change type. Reads of categories, summaries, numbering and config
 * values always go through the main connection, config values first passing through two in-memory
 * maps. close ends any open session before closing the sources.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import pl.com.galnolix.pos72db.Pos72ReceiptDescription;
import unnamed.ConfigException;
import unnamed.DbTransactionException;
import unnamed.DbException;
import unnamed.DbController;
import unnamed.DbChangeType;
import unnamed.DbListener;
import unnamed.DbCallback;
import unnamed.DbSettings;
import unnamed.Pos72DbException;
import unnamed.DbConnection;
import unnamed.CommitException;
import unnamed.ResultCursor;
import unnamed.DataAccessException;
import unnamed.DataUtils;
import unnamed.ObjectId;
import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DateUtils;

class PosPremiumDbController implements DbController {

    /** cacheowanie stringow*/
    ConcurrentHashMap<String,ObjectId> idCache = null;
    /**
     * Works as a pair with idCache, and the config methods use the caches only when both maps are
     * non-null. A named database is looked up in idCache and keyed as buildKey(id, key, user),
     * while the empty database name is keyed as buildLocalKey(key, user).
     */
    ConcurrentHashMap<String,String> stringCache = null;

    ControllerState state;

    /** Sa dokonywane zmiany w bazie danych.
     *
     */

    private boolean busy = false;

    /**
     * Returned by getCurrentDocumentId and passed on to schema initialisation, document and
     * receipt number formatting, and item saving.
     */
    private ObjectId currentDocumentId;

    private ObjectId currentDocument = null;

    /**
     * Used by checkDocument, removeDocumentFromDb and flushPendingChanges only when
     * isWriteCachedDb is true and DbHelper is not offline. close shuts it when remote mode is on
     * and DbHelper is online.
     */
    private DataSource2 localSource = null;

    /** lista obserwatorów bazy danych*/
    private ArrayList<DbListener> listeners = new ArrayList<>();

    /** główne połączenie bazy danych*/
    private DataSource2 mainDb = null;

    /**
     * Assigned only by verifyCashRegister. close shuts it only if it was opened.
     */
    private DataSource2 fallbackDb = null;

    /** informacja o wersji bazy danych*/
    pl.com.galnolix.pos72db.DbVersionType dbVersion = pl.com.galnolix.pos72db.DbVersionType.UNVERSION;

    ControllerSupport support = null;

    private boolean autoCommit = true;

    private boolean active = false;

    private String currentPosName = "";

    /**
     * When true, deleteConfigParam calls restartSync after removing a parameter.
     */
    private boolean fromLocalConfig;

    private String currentPosCode = "";
    /**
     * Handed to openDataSource, which passes it into the ConnectionConfigurator of the new source.
     */
    String connectString = "";
    private String customerCode = "";
    private String customerName = "";

    /**
     * Passed as the precision argument to DataSource2.create through openDataSource.
     */
    private int defaultPrecision = 1;

    /**
     * Passed as the last argument of DataSource2.create for every source opened by openDataSource.
     */
    private int newDbResourceTimeout = 10000;

    /**
     * Cleared by removeErrorHandler only when the same instance is passed in.
     */
    private DbCallback errorHandler = null;

    /**
     * addListener queues a ListenerSyncJob here for each new listener while remote mode is
     * enabled.
     */
    private PendingJobHandler syncTask = null;
    private SyncRunnable sessionState = null;

    private Thread synchThread = null;

    // Boolean aby tez dac mozliwosc nullowi
    private Boolean stockChangeEnabled = null;

    /**
     * Opens the fallback source with auto-login as given, the default precision and the stored
     * connect and customer values, then reads this register's record by currentPosCode. A missing
     * record passes the check, while a record whose PosPremiumType is 2 is rejected with a
     * DbException.
     */
    private void verifyCashRegister(final boolean autoLogin, final boolean logoEnabled, final DbSettings dbSettings) throws DbException{
        /**
         * Podlaczenie do bazy lokalnej i sprawdzenie, czy stanowisko kasowe
         * jest poprawnie skonfigurowane
         */
        try {
            // currentPosName sits in the driverClassName slot, so openDataSource loads a class of
            // that name. Because initTables is false, a failed connect is raised as a DbException
            // rather than ignored.
            fallbackDb = openDataSource(autoLogin, defaultPrecision, connectString, customerCode,customerName,currentPosName,"[PosPremium-DB_UPDATE]",false, null);
            try {
                // A ConfigException from this lookup is rewrapped as a DbException reporting that
                // the register number is not in the database.
                DataRecord recStanowisko = fallbackDb.getPosRecord(currentPosCode);
                if(recStanowisko != null
                        && recStanowisko.getInteger("PosPremiumType").intValue()==2){
                    throw new DbException("Nieprawidłowo skonfigurowane stanowisko kasowe");
                }
            } catch (ConfigException ex) {
                // Nie udalo sie pobrac stanowiska z bazy
                throw new DbException("Brak numeru stanowiska w bazie", ex);
            }
        } catch (UnsatisfiedLinkError err) {
            // A native library that cannot be linked surfaces as UnsatisfiedLinkError, which is
            // turned into a DbException that keeps the link error's message.
            throw new DbException("[TPosPremiumDbController:initLocalConnection]"
                    + getLogPrefix()
                    + " Błąd  podczas łączenia z bazą PosPremium: "
                    + err.getMessage(), err);

        } catch (DataAccessException dae) {
            // When logoEnabled is true the data access error is dropped and the method returns
            // normally, so callers must not assume the register record was checked.
            if (!logoEnabled)
                throw new DbException("[TPosPremiumDbController:<init>]"
                    + getLogPrefix()
                    + " Błąd podczas pobierania stanowiska kasowego z bazy PosPremium: "
                    + dae.getMessage(), dae);
        }
    }

    /**
     * Needs the main source to be connected, because it hands the main connection, the current
     * document id, the settings and the logger to DbInitializer.initialize.
     */
    private void initDbSchema() throws ConfigException {
        pl.com.galnolix.pos72db.DbInitializer.initialize(getCurrentDocumentId(),
            getDbSettings(),
            getLogger(),
            getMainConnection(),
            true
        );
    }

    /**
     * The parameters shadow the fields of the same names, so the values passed in are used, not
     * the fields. Steps run in a fixed order: load the class by name, create the source, attach an
     * optional callback, set the schema type and configurator, then connect. With initTables true
     * a connect failure is ignored and the unconnected source is still returned.
     */
    private DataSource2 openDataSource(final boolean autoLogin,final int defaultPrecision,final String connectString,final String customerCode,final String customerName,
            final String driverClassName,final String instalationCode,final boolean initTables, final DataSourceCallback callback) throws DbException {
        DataSource2 ret = null;
        try {
            // Class.forName loads and initialises the named class. On failure the message names
            // the library from ApplicationContext.getLibraryName using the currentPosName field,
            // not the parameter.
            Class.forName(driverClassName); // zaladowanie sterownika bazy
        } catch (ClassNotFoundException cne) {
            throw new DbException (
                "\nBłąd podczas łączenia się z bazą PosPremium.\n"
                    + "Nie można było wczytać biblioteki:  " + ApplicationContext.getLibraryName(currentPosName)
                    + ".\n"
                    + "Sprawdź czy jest w katalogu", cne);
        }
        // Every source opened through this method gets schema type 2.
        final int schemaType = 2;
        ret = DataSource2.create(getDbSettings(),defaultPrecision,autoLogin, instalationCode,newDbResourceTimeout);
        if(callback != null)
            ret.setCallback(callback);
        ret.setSchemaType( schemaType);
        // The configurator receives this controller together with the connect string and customer
        // values given as parameters.
        ret.setConfigurator(new ConnectionConfigurator(this, connectString, customerCode, customerName));
        try {
            ret.connect();
        } catch (Exception ex) {
            // With initTables false, as verifyCashRegister calls it, any connect exception becomes
            // a DbException tagged with the log prefix.
            if (!initTables)
                throw new DbException("[TPosPremiumDbController:<init>]"
                    + getLogPrefix()
                    + " Błąd podczas łączenia z bazą PosPremium: "
                    + ex.getMessage(), ex);
        } 
        return ret;
    }

    /**
     * Requires mainDb to be set. The name it returns is passed to every save and number-formatting
     * call below, even when the write goes through the local source.
     */
    final String getMainDbName() {
        return mainDb.getDatabaseName();
    }

    @Override
    public ObjectId getCurrentDocumentId() {
        return currentDocumentId;
    }

    /**
     * Does nothing in remote mode. Otherwise it brings the number of active type-5 cashier records
     * on the main connection to exactly cashierCount. Any Throwable, including the missing-group
     * error, is rethrown as a ConfigException, and the connection is released in every case.
     */
    @Override
    public void setCashierCount(final int cashierCount) throws ConfigException {
        if (isRemoteEnabled()) {
            return;
        }
        DbConnection connection = null;
        try {
            connection = getMainConnection();
            ArrayList<pl.com.galnolix.pos72db.CashierRecord> localRecords = pl.com.galnolix.pos72db.CashierRecord.listByType(connection, 5, false);
            int enabledCount = 0;
            // First pass keeps active records until cashierCount are counted and deactivates every
            // later active one. Example: target 1 with three active records keeps the first, saves
            // the other two as inactive, and enabledCount ends at 1. enabledCount never passes
            // cashierCount here.
            for (int i = 0; i < localRecords.size(); i++) {
                pl.com.galnolix.pos72db.CashierRecord recCrs = localRecords.get(i);
                if (recCrs.getActive().intValue()==1)
                    if (enabledCount >= cashierCount) {
                        recCrs.setActive(Integer.valueOf(0));
                        recCrs.save(true, connection, false);
                    } else
                        enabledCount++;
            }
            // Already exact, so no cashier group is needed. This also covers a target of 0 after
            // all active records were switched off.
            if (enabledCount == cashierCount)
                return;
            pl.com.galnolix.pos72db.CashierGroup grpCrs = pl.com.galnolix.pos72db.CashierGroup.load(connection, false);
            // The group is required before any record is activated or created, because new records
            // take its id.
            if (grpCrs == null)
                throw new ConfigException("Brak zdefiniowanej grupy kas");
            if (enabledCount < cashierCount) {
                // Second pass reactivates inactive records in list order until the target is
                // reached.
                for (int i = 0; i < localRecords.size(); i++) {
                    pl.com.galnolix.pos72db.CashierRecord recCrs = localRecords.get(i);
                    if (recCrs.getActive().intValue()==0 && enabledCount < cashierCount) {
                        recCrs.setActive(Integer.valueOf(1));
                        recCrs.save(true, connection, false);
                        enabledCount++;
                    }
                }
                // Creates records for the remaining shortfall, numbered and named from
                // enabledCount+1. Example: target 4, records active, active, inactive: the first
                // pass gives 2, the second pass gives 3, and this loop adds one record numbered 4
                // named "Bonownik 4".
                for (int i = enabledCount; i < cashierCount; i++) {
                    pl.com.galnolix.pos72db.CashierRecord recCrs = new pl.com.galnolix.pos72db.CashierRecord();
                    recCrs.setActive(Integer.valueOf(1));
                    recCrs.setNumber(Integer.valueOf(i+1));
                    recCrs.setName("Bonownik " + (i+1));
                    recCrs.setType(5);
                    recCrs.setGroupId(grpCrs.getId().intValue());
                    recCrs.save(true, connection, false);
                }
            }
        } catch (Throwable err) {
            throw new ConfigException(err.getMessage(), err);
        } finally {
            if (connection != null)
                 connection.release();
        }
    }

    /**
     * Always NORMAL; passed to the barcode format and category saves.
     */
    private pl.com.galnolix.pos72db.WriteMode getWriteMode() {
        return
            pl.com.galnolix.pos72db.WriteMode.NORMAL;
    }

    public ObjectId getPrimaryId() {
        return DbHelper.getPrimaryId();
    }

    public ObjectId getSecondaryId() {
        return DbHelper.getSecondaryId();
    }

    /**
     * Duplicates are found by identity with a linear scan, and a listener already present returns
     * early without queuing a sync job. Otherwise the listener is appended and, in remote mode, a
     * ListenerSyncJob for its change type is queued on syncTask.
     */
    @Override
    public void addListener(final DbListener listener) {
        for (int i = 0; i < listeners.size(); i++) {
            DbListener obs = listeners.get(i);
            if (obs == listener)
                return;
        }
        listeners.add(listener);
        final DbChangeType primaryChange = listener.getChangeType();
        if (isRemoteEnabled()) {
            syncTask.addJob(new ListenerSyncJob(this, primaryChange));
        }
    }

    /**
     * In remote mode it refuses to run while DbHelper reports offline and deletes through the
     * local source's connection, otherwise through the main connection. Either way listeners are
     * told afterwards with the BARCODE_FORMAT change type.
     */
    @Override
    public DataRecord deleteCode(final ObjectId dokumentId) throws ConfigException {
        DataRecord recResult = null;
        if (isRemoteEnabled()) {
            //w trybie offline nie mozna machac przy tym co w centralnej
            if( DbHelper.isOffline() )
                throw new ConfigException("Nie można usunąć kodu gdy praca w trybie offline");
            recResult = DocumentRecords.delete(dokumentId, getLocalSource().getConnection(), true);
        } else
            recResult = DocumentRecords.delete(dokumentId, getMainConnection(), true);
        fireDbChange(DataUtils.wrap(recResult), DbChangeType.BARCODE_FORMAT, false);
        return recResult;
    }

    /**
     * Saves one receipt description with code 127 for the given cashier and document type, storing
     * "1" when paragon is true and "0" otherwise. Database and config errors are only printed, so
     * callers never learn of a failed save, and the connection is released in finally.
     */
    @Override
    public void saveDescription127(final boolean paragon, final int cashierId, final int documentTypeId) {
        final Pos72ReceiptDescription rec = new Pos72ReceiptDescription();
        rec.setCashierId(cashierId);
        rec.setDocumentTypeId(documentTypeId);
        rec.setCode(127);

        if (paragon) rec.setValue("1");
        else rec.setValue("0");

        DbConnection connection = null;
        try {
            connection = getMainConnection();
            rec.save(connection, "", false, new String[0]);
        } catch (Pos72DbException | ConfigException e) {
            e.printStackTrace();
        } finally {
            if(connection!=null) connection.release();
        }
    }

    /**
     * Same pattern as saveDescription127, with code 140.
     */
    @Override
    public void saveDescription140(final boolean paragon, final int cashierId, final int documentTypeId) {
        final Pos72ReceiptDescription rec = new Pos72ReceiptDescription();
        rec.setCashierId(cashierId);
        rec.setDocumentTypeId(documentTypeId);
        rec.setCode(140);

        if (paragon) rec.setValue("1");
        else rec.setValue("0");

        DbConnection connection = null;
        try {
            connection = getMainConnection();
            rec.save(connection, "", false, new String[0]);
        } catch (Pos72DbException | ConfigException e) {
            e.printStackTrace();
        } finally {
            if(connection!=null) connection.release();
        }
    }

    /**
     * Same pattern as saveDescription127, with code 156.
     */
    @Override
    public void saveDescription156(final boolean paragon, final int cashierId, final int documentTypeId) {
        final Pos72ReceiptDescription rec = new Pos72ReceiptDescription();
        rec.setCashierId(cashierId);
        rec.setDocumentTypeId(documentTypeId);
        rec.setCode(156);

        if (paragon) rec.setValue("1");
        else rec.setValue("0");

        DbConnection connection = null;
        try {
            connection = getMainConnection();
            rec.save(connection, "", false, new String[0]);
        } catch (Pos72DbException | ConfigException e) {
            e.printStackTrace();
        } finally {
            if(connection!=null) connection.release();
        }
    }

    /**
     * Works only when the flag is set and exactly one code-46 description exists for the item
     * symbol. That record's cashier and document type select the code-156 description, which is
     * set to "1" if it exists. No record is created when it is missing, and any exception is only
     * printed.
     */
    @Override
    public void updateDescription156(final boolean przecena_zmien_jm, final String symbol_towaru) {
        // tylko gdy opcja wlaczona,
        if(!przecena_zmien_jm) return;

        DbConnection connection = null;
        try {
            connection = getMainConnection();
            // pobranie rekordow Pos72ReceiptDescription (Kod=46) dla symbolu towaru
            List<Pos72ReceiptDescription> recs = Pos72ReceiptDescription.findByCode(connection, 46, symbol_towaru);
            // jesli nie pobrano dokladnie 1 rekordu, to koniec
            if(recs==null || recs.size()!=1) return;

            Pos72ReceiptDescription rec = recs.get(0);
            final Pos72ReceiptDescription recDesc = Pos72ReceiptDescription.find(connection, rec.getCashierId(),rec.getDocumentTypeId(),156,false);
            if(recDesc!=null){
                // zmienic na 1 wiersz Pos72ReceiptDescription (Kod=156)
                recDesc.setValue("1");
                recDesc.save(connection, "", false, new String[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(connection!=null) connection.release();
        }
    }

    /**
     * Stores a code-129 description whose value is "0;" followed by two 14-digit yyyyMMddHHmmss
     * stamps. DateUtils.now() is called once for each stamp, so the two can differ if a second
     * passes between the calls.
     */
    @Override
    public void saveDescriptionTimestamp(final int cashierId, final int documentTypeId) {
        final Pos72ReceiptDescription rec = new Pos72ReceiptDescription();
        rec.setCashierId(cashierId);
        rec.setDocumentTypeId(documentTypeId);
        rec.setCode(129);
        // format: 0;yyyyMMddHHmmss;yyyyMMddHHmmss (dwa razy biezaca data i godzina)
        rec.setValue("0;"+DateUtils.now().format("yyyyMMddHHmmss")+";"+DateUtils.now().format("yyyyMMddHHmmss"));

        DbConnection connection = null;
        try {
            connection = getMainConnection();
            rec.save(connection, "", false, new String[0]);
        } catch (Pos72DbException | ConfigException e) {
            e.printStackTrace();
        } finally {
            if(connection!=null) connection.release();
        }
    }

    /**
     * Summary reads always use the main connection, whatever the remote mode.
     */
    public ResultCursor getCurrentSummaries() throws ConfigException {
        return DocumentRecords.list(getMainConnection());
    }

    ResultCursor getSummariesSince(final DateSource dateTimeSource) throws ConfigException {
        return DocumentRecords.listSince(getMainConnection(), dateTimeSource);
    }

    public ResultCursor getSummariesFor(final DateSource dateSource)
    throws ConfigException, Pos72DbException {
        // Passes true as the last flag to SummaryRecords.list; a Pos72DbException is not wrapped
        // here but declared to the caller.
        return pl.com.galnolix.pos72db.SummaryRecords.list(getMainConnection(), dateSource, true);
    }

    /**
     * zapisz w bazie format kodu
     *
     * @param recFormat rekord formatu kodu
     */
    @Override
    public DataRecord saveBarcodeFormat(final DataRecord recFormat) throws ConfigException {
        DataRecord recFormat2 = null;
        // Uses the same remote and offline routing as deleteCode. The saved record returned by
        // DocumentRecords.save, not the argument, is what listeners receive and what is returned.
        if (isRemoteEnabled()) {
            //w trybie offline nie mozna machac przy tym co w centralnej
            if( DbHelper.isOffline() )
                throw new ConfigException("Nie można zapisać formatu kodu gdy praca w trybie offline");
            recFormat2 = 
                DocumentRecords.save(
                    recFormat,
                    getLocalSource().getConnection(),
                    getMainDbName(),
                    getWriteMode(),
                    false,
                    true
                );
        }
        else
            recFormat2 = 
                DocumentRecords.save(
                    recFormat,
                    getMainConnection(),
                    getMainDbName(),
                    getWriteMode(),
                    false,
                    true
                );
        fireDbChange(DataUtils.wrap(recFormat2), DbChangeType.BARCODE_FORMAT, false);
        return recFormat2;
    }

    @Override
    public DataRecord formatDocNumber(final DataRecord recParagon) throws ConfigException {
        try {
            // The user filter setting is read from the application singleton on every call, so a
            // change to that setting takes effect on the next number formatting.
            final boolean filtrUzytkownikaOn = pl.com.galnolix.pcpos7.application.main.MainApplication.getInstance().getSettings().isUserFilterOn();
            return pl.com.galnolix.pos72db.DocNumberFormats.formatReceipt(
                recParagon,
                getMainDbName(),
                getCurrentDocumentId(),
                getPrimaryId(),
                true,
                getMainConnection(),
                true,
                true,
                filtrUzytkownikaOn);
        } catch (Pos72DbException err) {
            // Both library exception types are flattened into ConfigException; the same wrapping
            // is used by the other formatting and item methods below.
            throw new ConfigException(err.getMessage(), err);
        } catch (CommitException err) {
            throw new ConfigException(err.getMessage(), err);
        }
    }

    @Override
    public DataRecord getDefaultRecord() throws ConfigException {
        try {
            // Loads the default record from the main connection with both flags true; only
            // Pos72DbException can be wrapped here.
            return pl.com.galnolix.pos72db.DefaultRecords.load(getMainConnection(), true, true);
        } catch (Pos72DbException err) {
            throw new ConfigException(err.getMessage(), err);
        }
    }

    @Override
    public DataRecord formatDocumentNumber(final DataRecord recDokument)
    throws ConfigException {
        try {
            final boolean filtrUzytkownikaOn = pl.com.galnolix.pcpos7.application.main.MainApplication.getInstance().getSettings().isUserFilterOn();
            return pl.com.galnolix.pos72db.DocNumberFormats.formatDocument(
                recDokument,
                getMainDbName(),
                getCurrentDocumentId(),
                getPrimaryId(),
                getMainConnection(),
                true,
                true,
                true,
                filtrUzytkownikaOn);
        } catch (Pos72DbException err) {
            throw new ConfigException(err.getMessage(), err);
        } catch (CommitException err) {
            throw new ConfigException(err.getMessage(), err);
        }
    }

    @Override
    public DataRecord getDefaultDocNumber() throws ConfigException {
        try {
            // Asks for the default number format with the fixed argument 22 on the main
            // connection.
            return pl.com.galnolix.pos72db.DocNumberFormats.getDefault(
                getMainConnection(), 22, true);
        } catch (Pos72DbException err) {
            throw new ConfigException(err.getMessage(), err);
        } catch (CommitException err) {
            throw new ConfigException(err.getMessage(), err);
        }
    }

    @Override
    public DataRecord saveItemRecord(final DataRecord recItem) throws ConfigException {
        try {
            // Ties the saved item to the current document, the secondary and primary ids from
            // DbHelper, and the main database name.
            return pl.com.galnolix.pos72db.ItemRecords.save(
                    recItem,
                    getCurrentDocumentId(),
                    getSecondaryId(),
                    getPrimaryId(),
                    getMainDbName(),
                    getMainConnection(),
                    true,
                    true
            );
        } catch (Pos72DbException err) {
            throw new ConfigException(err.getMessage(), err);
        } catch (CommitException err) {
            throw new ConfigException(err.getMessage(), err);
        }
    }

    @Override
    public boolean hasItemRecords() throws ConfigException {
        try {
            return pl.com.galnolix.pos72db.ItemRecords.hasRecords(getMainConnection(), true);
        } catch (Pos72DbException err) {
            throw new ConfigException(err.getMessage(), err);
        } catch (CommitException err) {
            throw new ConfigException(err.getMessage(), err);
        }
    }

    /**
     * True only in remote mode, and then when login control is off or when it is local with the
     * local source available. Example: remote on, login control local, local source unavailable
     * gives false, so checks and removals use only the main connection.
     */
    private boolean isWriteCachedDb() {
        return (isLoginControlOff() && isRemoteEnabled() )
            || (isLoginControlOnLocal() && isRemoteEnabled() && getLocalSource().isAvailable() );
    }

    @Override
    public boolean checkDocument(final ObjectId dokumentId) throws ConfigException {
        // Checks the local copy when writes are cached and DbHelper is online, otherwise the main
        // database.
        if( isWriteCachedDb() && !DbHelper.isOffline() )
            return DbHelper.hasDocument(localSource.getConnection(), dokumentId, getDbSettings() );
        else
            return DbHelper.hasDocument(getMainConnection(), dokumentId, getDbSettings() );
    }

    @Override
    public void removeDocumentFromDb(final ObjectId dokumentId)
        throws ConfigException, DbTransactionException {
        // The local copy is removed first, and if that throws the main database is left untouched.
        // The main removal runs in every case that gets past the local step.
        if( isWriteCachedDb() && !DbHelper.isOffline() )
            DbHelper.removeDocument(localSource.getConnection(),dokumentId);
        DbHelper.removeDocument(getMainConnection(),dokumentId);
    }

    @Override
    public DataRecord deleteCategory(final ObjectId categoryId)
        throws ConfigException, DbTransactionException {
        // Routing matches deleteCode, but CommitException becomes a DbTransactionException while
        // Pos72DbException becomes a ConfigException, in both branches.
        DataRecord recResult = null;
        if (isRemoteEnabled()) {
            //w trybie offline nie mozna machac przy tym co w centralnej
            if( DbHelper.isOffline() )
                throw new ConfigException("Nie można usunąć kategorii gdy praca w trybie offline");
            try {
                recResult = pl.com.galnolix.pos72db.CategoryRecords.delete(
                    categoryId, 
                    getLocalSource().getConnection(), getDbSettings(), true);
            } catch (Pos72DbException err) {
                throw new ConfigException(err.getMessage(), err);
            } catch (CommitException err) {
                throw new DbTransactionException(err.getMessage(), err);
            }
        } else {
            try {
                recResult = pl.com.galnolix.pos72db.CategoryRecords.delete(
                    categoryId, 
                    getMainConnection(), getDbSettings(), true);
            } catch (Pos72DbException err) {
                throw new ConfigException(err.getMessage(), err);
            } catch (CommitException err) {
                throw new DbTransactionException(err.getMessage(), err);
            }
        }
        // Listeners receive the deleted category with the CATEGORY change type after either branch
        // succeeds.
        fireDbChange(DataUtils.wrap(recResult), DbChangeType.CATEGORY, false);
        return recResult;
    }

    /**
     * zwróć rekord kategorii po identyfikatorze kategorii
     *
     * @param categoryId identyfikator kategorii do pobrania
     * @return rekord kategorii
     */
    @Override
    public DataRecord getCategory(final ObjectId categoryId) throws ConfigException {
        try {
            // Loads from the main connection even in remote mode, where saves and deletes go
            // through the local source.
            return pl.com.galnolix.pos72db.CategoryRecords.load(categoryId,
                getMainConnection(), getDbSettings(), true);
        } catch (Pos72DbException err) {
            throw new ConfigException(err.getMessage(), err);
        }
    }

    /**
     * kursor dla wszystkich rekordów kategorii
     *
     * @return kursor dla rekordów kategorii
     */
    public ResultCursor getCategories() throws ConfigException {
        try {
            return pl.com.galnolix.pos72db.CategoryRecords.list(
                getDbSettings(),
                getMainConnection());
        } catch (Pos72DbException err) {
            throw new ConfigException(err.getMessage(), err);
        }
    }

    ResultCursor getCategoriesSince(final DateSource dateSource) throws ConfigException {
        try {
            // Reads categories changed since the given date from the main connection, passing
            // false as the second argument.
            return pl.com.galnolix.pos72db.CategoryRecords.listSince(
                getMainConnection(),
                false,
                dateSource, getDbSettings());
        } catch (Pos72DbException err) {
            throw new ConfigException(err.getMessage(), err);
        }
    }

    /**
     * zapisz rekord kategorii do bazy PosPremium
     *
     * @param categoryRecord rekord z polami kategorii do zapisania
     * @return rekord zapisany w bazie
     */
    @Override
    public DataRecord saveCategory(final DataRecord categoryRecord)
        throws ConfigException, DbTransactionException {
        // Same routing and exception mapping as deleteCategory, then fires a CATEGORY change with
        // the saved record.
        DataRecord recResult = null;
        if (isRemoteEnabled()) {
            //w trybie offline nie mozna machac przy tym co w centralnej
            if( DbHelper.isOffline() )
                throw new ConfigException("Nie można zapisać kategorii gdy praca w trybie offline");

            try {
                recResult = pl.com.galnolix.pos72db.CategoryRecords.save(
                    categoryRecord,
                    getLocalSource().getConnection(),
                    getMainDbName(),
                    getWriteMode(),
                    false,
                    getDbSettings(),
                    true
                );
            } catch (Pos72DbException err) {
                throw new ConfigException(err.getMessage(), err);
            } catch (CommitException err) {
                throw new DbTransactionException(err.getMessage(), err);
            }

        } else {
            try {
                recResult = pl.com.galnolix.pos72db.CategoryRecords.save(
                    categoryRecord,
                    getMainConnection(),
                    getMainDbName(),
                    getWriteMode(),
                    false,
                    getDbSettings(),
                    true
                );
            } catch (Pos72DbException err) {
                throw new ConfigException(err.getMessage(), err);
            } catch (CommitException err) {
                throw new DbTransactionException(err.getMessage(), err);
            }
        }
        fireDbChange(DataUtils.wrap(recResult), DbChangeType.CATEGORY, false);
        return recResult;
    }

    @Override
    public boolean hasConfigParam(final String keyName) throws ConfigException {
        // Looks up the key on the main connection, with no use of the string caches.
        return PosConfigDbController.hasParam(getMainConnection(), keyName, true);
    }

    @Override
    public void removeErrorHandler(final DbCallback errorHandler1) {
        if (errorHandler == errorHandler1)
            errorHandler = null;
    }

    @Override
    public void close() {
        // Marks the controller as updating before ending the session. Session errors are logged at
        // INFO and closing goes on, so the sources are always closed unless the close calls
        // themselves throw.
        setUpdating(true);
        try {
            flushPendingChanges();
        } catch (ConfigException err) {
            getLogger().log(Level.INFO,
                "[TPosPremiumDbController:close]"
                + getLogPrefix()
                + "Wystąpił błąd podczas zamykania sesji", err);
        } catch (DbTransactionException err) {
            getLogger().log(Level.INFO,
                "[TPosPremiumDbController:close]"
                + getLogPrefix()
                + "Wystąpił błąd podczas zamykania sesji", err);
        }
        mainDb.close();
        // The local source is closed only in remote mode while DbHelper is online, and the
        // fallback source only if verifyCashRegister opened it.
        if (isRemoteEnabled() && !DbHelper.isOffline())
            localSource.close();
        if(fallbackDb!=null)
            fallbackDb.close();
    }

    /**
     * Acts only while busy is set. It ends the session on the local copy first when writes are
     * cached and DbHelper is online, then on the main connection. busy is cleared only after both
     * succeed, so a failure leaves it set for a later call.
     */
    private void flushPendingChanges() throws ConfigException, DbTransactionException {
        if (busy) {
            if (isWriteCachedDb() && !DbHelper.isOffline())
                DbHelper.endSession(localSource.getConnection());
            DbHelper.endSession(getMainConnection());
            busy = false;
        }
    }

    @Override
    public String getConfigValue(final String dbName, final String keyName, final String dbUser) throws ConfigException {
        // A non-empty cached value is returned at once. On a miss the database is read, but the
        // result is not put back into the cache here.
        if(stringCache != null && idCache != null){
            if (!dbName.equals(new String("")) ){
                ObjectId tmp1 = idCache.get(dbName);
                String tmp2 = stringCache.get(buildKey(tmp1, keyName, dbUser));
                if(tmp2 != null) return tmp2;
            }
            else{
                String tmp1 = stringCache.get(buildLocalKey(keyName, dbUser));
                if(tmp1 != null) return tmp1;
            }
        }
        // A named database is read through PosConfigDbController, while the empty name reads the
        // "config" book through PosConfigDb with its exceptions wrapped.
        if (!dbName.equals(new String("")) ){
            return PosConfigDbController.getValue(getMainConnection(), dbName, keyName, dbUser);
        } else {
            try {
                return pl.com.galnolix.pos72db.PosConfigDb.getValue(getMainConnection(),"config", keyName, dbUser, true);
            } catch (Pos72DbException err) {
                throw new ConfigException(err.getMessage(), err);
            } catch (DataAccessException err) {
                throw new ConfigException(err.getMessage(), err);
            }
        }
    }

    @Override
    public String getConfigValueOrNull(final String dbName, final String keyName, final String dbUser)
    throws ConfigException {
        // Same cache lookup as getConfigValue; only the database fallback differs, using the
        // OrNull variants.
        if(stringCache != null && idCache != null){
            if (!dbName.equals(new String("")) ){
                ObjectId tmp1 = idCache.get(dbName);
                String tmp2 = stringCache.get(buildKey(tmp1, keyName, dbUser));
                if(tmp2 != null) return tmp2;
            }
            else{
                String tmp1 = stringCache.get(buildLocalKey(keyName, dbUser));
                if(tmp1 != null) return tmp1;
            }
        }
        if (!dbName.equals(new String("")) ){
            return PosConfigDbController.getValueOrNull(getMainConnection(), dbName, keyName, dbUser);
        } else {
            try {
                return pl.com.galnolix.pos72db.PosConfigDb.getValueOrNull(getMainConnection(),"config", keyName, dbUser, true);
            } catch (Pos72DbException err) {
                throw new ConfigException(err.getMessage(), err);
            } catch (DataAccessException err) {
                throw new ConfigException(err.getMessage(), err);
            }
        }
    }

    @Override
    public ResultCursor getConfigValues(final String bookName, final String[] dbUsers)
    throws ConfigException {
        // Bypasses the caches. An empty book name means the "config" book, and any exception from
        // that path is wrapped in a ConfigException.
        if (!bookName.equals(new String("")) ){
            return PosConfigDbController.getValues(getMainConnection(), bookName, dbUsers);
        } else {
            try {
                return pl.com.galnolix.pos72db.PosConfigDb.getValues(getMainConnection(),"config", dbUsers, true);
            } catch (Exception err) {
                throw new ConfigException(err.getMessage(), err);
            }
        }
    }

    @Override
    public void deleteConfigValue(String dbName, final String keyName, final String dbUser)
    throws ConfigException {
        // The cache entry is evicted before the database delete, so a later read goes to the
        // database whether or not the delete succeeds.
        if(stringCache != null && idCache != null){
            if (!dbName.equals(new String("")) ){
                ObjectId tmp1 = idCache.get(dbName);
                stringCache.remove(buildKey(tmp1, keyName, dbUser));
            }
            else{
                stringCache.remove(buildLocalKey(keyName, dbUser));
            }
        }
        if (!dbName.equals(new String("")) ){
            PosConfigDbController.deleteValue(getMainConnection(), dbName, keyName, dbUser);
        }
        else{
            try{
                pl.com.galnolix.pos72db.PosConfigDb.deleteValue(getMainConnection(),"config", keyName, dbUser, true);
            }
            catch(Pos72DbException err){
                throw new ConfigException(err.getMessage(), err);
            }
        }
    }

    @Override
    public void deleteConfigParam(String dbName, final String paramName, final String dbUser)
    throws ConfigException {
        // Leaves the string caches untouched. Afterwards sync is restarted when the configuration
        // comes from the local source.
        if (!dbName.equals(new String("")) ){
            PosConfigDbController.deleteParam(getMainConnection(), dbName, paramName, dbUser);
        }
        else{
            try {
                pl.com.galnolix.pos72db.PosConfigDb.deleteParam(getMainConnection(),"config", paramName, dbUser);
            } catch (Pos72DbException err) {
                throw new ConfigException(err.getMessage(), err);
            } catch (CommitException err) {
                throw new ConfigException(err.getMessage(), err);
            }
        }
        if( fromLocalConfig )
            restartSync();
    }

    @Override
    public void setConfigValue(String dbName,final String keyName,final String dbUser,final String dbValue)
    throws ConfigException, DbTransactionException {
        // The cached entry is put before the database write is attempted, using the same key rules
        // as getConfigValue.
        if(stringCache != null && idCache != null){
            if (!dbName.equals(new String("")) ){
                ObjectId tmp1 = idCache.get(dbName);
                stringCache.put(buildKey(tmp1, keyName, dbUser), dbValue);
            }
            else{
                stringCache.put(buildLocalKey(keyName, dbUser), dbValue);
            }
        }
        DbConnection connection = null;
        // A named database is written through PosConfigDbController with the final flag true. The
        // empty name writes to the "config" book, whose connection is released in finally.
        if (!dbName.equals(new String("")) ){
            PosConfigDbController.setValue(getMainConnection(), dbName, keyName, dbUser, dbValue, true);
        } else {
            try {
                connection = getMainConnection(); 
                pl.com.galnolix.pos72db.PosConfigDb.setValue(connection, "config", keyName, dbUser, dbValue);
            } catch (Pos72DbException err) {
                throw new ConfigException(err.getMessage(), err);
            } finally { 
                if(connection!=null)
                    connection.release();
            }
        }
    }

    @Override
    public ObjectId getDefaultCurrency() {
        // Taken from the database settings, not from a database query.
        return getDbSettings().getDefaultCurrencyId();
    }

    @Override
    public DataRecord deleteCurrency(final ObjectId currencyId) throws ConfigException {
        DataRecord recResult = null;
        // Same routing as the other deletes: in remote mode it refuses to run offline and uses the
        // local source, otherwise the main connection. Listeners then receive a CURRENCY change
        // with the deleted record.
        if (isRemoteEnabled()) {
            //w trybie offline nie mozna machac przy tym co w centralnej
            if( DbHelper.isOffline() )
                throw new ConfigException("Nie można usunąć waluty gdy praca w trybie offline");
            try {
                recResult =
                    pl.com.galnolix.pos72db.CurrencyRecords.delete(
                        currencyId,
                        getLocalSource().getConnection(),
                        true
                );
            } catch (Pos72DbException err) {
                throw new ConfigException(err.getMessage(), err);
            }
        } else {
            try {
                recResult =
                    pl.com.galnolix.pos72db.CurrencyRecords.delete(
                        currencyId,
                        getMainConnection(),
                        true
                );
            } catch (Pos72DbException err) {
                throw new ConfigException(err.getMessage(), err);
            }
        }
        fireDbChange(DataUtils.wrap(recResult), DbChangeType.CURRENCY, false);
        return recResult;
    }
}
