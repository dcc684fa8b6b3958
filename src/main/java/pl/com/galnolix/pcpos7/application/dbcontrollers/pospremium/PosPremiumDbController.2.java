/*
 * Sets up and maintains the database connections for a cash desk. The full constructor reads
 * connection values from a configuration section, opens and upgrades the main source through
 * initLocalConnection, and, when the sync flag is set, builds several remote sources from the
 * "Database" section. In that case it also checks the remote schema version, asks the user before
 * upgrading it, and fills an empty main database with PosGroup, Pos and PosConfigParam rows copied
 * from the remote one. Both constructors then make sure store 1 exists; the full constructor also
 * picks a data updater from the ChangeStockQuantity setting and publishes the shop number. mainDb
 * must exist before the store check, the probes and the updater are built, because each of them
 * reads it.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.swing.JOptionPane;
import pl.com.galnolix.pcpos7.application.main.AppType;
import pl.com.galnolix.pcpos7.application.main.PosApplication;
import pl.com.galnolix.pcpos7.application.main.PosRoles;
import pl.com.galnolix.pos72db.DocNumberFormats;
import pl.com.galnolix.pos72db.PosConfigParamRecord;
import pl.com.galnolix.pos72db.PosGroupRecord;
import pl.com.galnolix.pos72db.PosRecord;
import pl.com.galnolix.pos72db.StoreRegistry;
import pl.com.galnolix.pos72db.StoreTable;
import unnamed.ConfigException;
import unnamed.DataAccessException;
import unnamed.DataChangeListener;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbCallback;
import unnamed.DbConnection;
import unnamed.DbController;
import unnamed.DbEngine;
import unnamed.DbException;
import unnamed.DbListener;
import unnamed.DbRequest;
import unnamed.DbSettings;
import unnamed.DbStatementException;
import unnamed.DbTransactionException;
import unnamed.DbUpgradeMonitor;
import unnamed.DocumentType;
import unnamed.EventCallback;
import unnamed.EventSink;
import unnamed.IdConverter;
import unnamed.Logger;
import unnamed.LotStoreSettings;
import unnamed.MissingParameterException;
import unnamed.NamedQueryHelper;
import unnamed.ObjectId;
import unnamed.OperationSink;
import unnamed.ResultCursor;
import unnamed.RowMapper;
import unnamed.StockBlockSettings;
import unnamed.StockChangeMode;
import unnamed.StockUpdateSettings;

// PosPremium database controller: builds the main, local and remote connections,
// reads the configuration values, and keeps the store and cash desk records in step.
class PosPremiumDbController implements DbController {

    // parameter moze sie zmieniac, posiada 3 stany: 2 wartosc niezainicjalizowana, 1 - znaleziono rolę, 0 - nie znaleziono roli;
    private static int cashDeskRole = 2;

    DataSource connection;
    private DbRequest config;
    private boolean busy = false;
    /**
     * Holds the PosId of this cash desk's Pos row, found by currentPosCode in mainDb or, with sync
     * on, in the remote source; it stays null when neither lookup finds the row.
     */
    private ObjectId currentDocumentId;
    /**
     * Holds the store id set at the end of ensureStoreRecord; configureDataUpdater runs after that
     * and passes it to DataUpdater.
     */
    private ObjectId currentDocument = null;
    /**
     * Number of this cash desk's Pos row; it stays 0 when no row is found, and both updater kinds
     * receive it.
     */
    private int posNumber = 0;

    /**
     * PosId of the Pos row coded "999"; from mainDb it is taken only when its PosPremiumType is 1,
     * while the remote lookup takes it without that check.
     */
    private ObjectId fallbackPosId = null;

    private DbConnectionSource localSyncDb = null;
    /**
     * Remote source built from the "Database" section with a SyncListener; findRecord,
     * ensureStoreRecord, copyRemoteTablesToLocal and the Pos lookups in the sync branch read
     * through it.
     */
    private DbConnectionSource localSource = null;
    private DbConnectionSource masterSource = null;
    DbConnectionSource connectionSource = null;
    private ArrayList<DataChangeListener> listeners = new ArrayList<DataChangeListener>();

    // lokalna lub zdalna w zaleznosci od konfiguracji
    private DbConnectionSource mainDb = null; // pseudonim dla bazy lokalnej lub zdalnej
    /**
     * Source behind the fallback probe; it is built only when the full constructor receives a
     * listener.
     */
    private DbConnectionSource fallbackDb = null;


    private OperationSink pendingSink = null;
    /**
     * Schema version read from the main connection after any upgrade in initLocalConnection.
     */
    private pl.com.galnolix.pos72db.DbVersion localDbVersion = pl.com.galnolix.pos72db.DbVersion.ZERO;
    /**
     * Remote schema version; it stays UNVERSION when sync is off or when reading it throws
     * ConfigException.
     */
    pl.com.galnolix.pos72db.DbVersion dbVersion = pl.com.galnolix.pos72db.DbVersion.UNVERSION;

    /**
     * Data updater chosen by configureDataUpdater; once it is non-null, later calls keep it.
     */
    DataUpdaterInterface config2 = null;

    /**
     * Read from DefaultLoyaltyService/DiscountWhilePromotion with a default of true; a false value
     * alone makes isStockSyncRequired return true.
     */
    private boolean autoCommit = true;

    /**
     * True only when the full DataUpdater, with StockChangeMode.YES, was built.
     */
    private boolean active = false;

    private String currentPosName = "";

    /**
     * Chooses where ChangeStockQuantity is read (the Pos config table when true, the plain config
     * otherwise) and whether the sync thread starts.
     */
    private boolean fromLocalConfig;

    private String currentPosCode = "";

    String connectString = "";

    private String customerCode = "", customerName = "";

    /**
     * Holds the MaxCursors value, passed as the second argument of createDataSource; the explicit
     * constructor fixes it at 10.
     */
    private int defaultPrecision = 1;

    /**
     * Holds the Refresh value read from configSection, default 15.
     */
    private int maxRetries = 15;

    /**
     * Holds NewDbResourceTimeout from the location section, default 10000.
     */
    private int newDbResourceTimeout = 10000;

    private Thread worker = null;

    private DbCallback errorHandler = null;

    /**
     * Also serves as the remote switch, because isRemoteEnabled returns it; the full constructor
     * copies its flag argument here and the explicit one sets false.
     */
    private boolean closed = false;

    private PendingJobHandler syncTask = null;

    private PendingTaskHandler loader = null;

    private Thread workerThread = null;

    private DataRecord currentItem;

    private EventSink eventSink;

    private EventCallback callback;

    /**
     * Section used for Refresh and IsLoginControlOnLocalDbSynch; it is not affected by the
     * location override.
     */
    private String configSection = "Database";

    /**
     * Section holding ChangeStockQuantity; the s2 constructor argument replaces it.
     */
    private String appLabel = "Application";

    boolean loginControlOnLocal = false;

    /**
     * Runnable of the sync thread; restartSync sets its stopRequested flag to end it.
     */
    private SyncRunnable sessionState = null;

    private Thread synchThread = null;

    /**
     * Lazy cache shared by isStockChangeEnabled and isStockSyncRequired; null means not read yet.
     */
    private Boolean stockChangeEnabled = null;

    /**
     * Lazy cache of LotStoreSettings.isEnabled; null means not read yet.
     */
    private Boolean installed = null;

    private Exception lastError = null;

    private boolean closed2 = false;

    /**
     * Shop number found by the constructor; it is set only when the record gives a value above 0.
     */
    private Integer cachedNumber = null;

    /**
     * Recreates both caches before starting the thread, so they are non-null by the time it runs,
     * including after restartSync has cleared them.
     */
    private void startSyncThread() {

        // uruchamianie wątku WĄTEK SYNCHRONIZACJI DANYCH

        idCache = new ConcurrentHashMap<>();
        stringCache = new ConcurrentHashMap<>();

        sessionState = new SyncRunnable(this);
        synchThread = new Thread(sessionState);
        // A daemon thread does not keep the JVM alive once the other threads have ended.
        synchThread.setDaemon(true);

        synchThread.start();
    }

    /**
     * Concurrent maps, because the sync thread and the controller share them; they stay null until
     * the first startSyncThread.
     */
    ConcurrentHashMap<String, ObjectId> idCache = null;
    ConcurrentHashMap<String, String> stringCache = null;


    /**
     * Asks the running SyncRunnable to stop, then polls up to 40 times at 150 ms, so it waits at
     * most about 6 s; a thread still alive after that does not block the new one, and an interrupt
     * ends the wait silently.
     */
    void restartSync() {
        if (sessionState != null) {
            sessionState.stopRequested = true;
            try {
                for (int i = 0; i < 40; i++) {
                    if (synchThread.isAlive()) {
                        Thread.sleep(150);
                    } else
                        break;
                }
            } catch (Throwable e) {
            }
        }
        // Dropping the maps keeps entries from the old thread out of the new caches that
        // startSyncThread creates.
        idCache = null;
        stringCache = null;
        startSyncThread();
    }

    /**
     * Joins the three parts with colons, writing a null group as the text "null"; for example,
     * null, "Sales", "Mode" gives "null:Sales:Mode".
     */
    final String buildKey(ObjectId posGroupId, String paramGroup, String paramName) {

        String str = "";
        if (posGroupId == null) {
            str = str + "null" + ":";
        } else
            str = str + posGroupId.asString() + ":";

        str = str + paramGroup + ":";

        return str + paramName;
    }

    /**
     * Uses "-" where buildKey puts the group id, so "Sales", "Mode" gives "-:Sales:Mode" and
     * cannot clash with a key that has a group id.
     */
    private String buildLocalKey(String paramGroup, String paramName) {

        String str = "";
        str = str + "-" + ":";

        str = str + paramGroup + ":";

        return str + paramName;
    }

    static pl.com.galnolix.pos72db.DocumentKind toDbRecord(DocumentType dt) {
        return ApplicationContext.toDocumentKind(dt);
    }

    static DocumentType fromDbRecord(pl.com.galnolix.pos72db.DocumentKind dtd) {
        return ApplicationContext.fromDocumentKind(dtd);
    }

    /**
     * Acts only when isConnected reports false; a failed reconnect is logged at INFO and
     * swallowed, so the caller goes on with the source unchanged, and only a success logs that the
     * connection is back.
     */
    private void reconnectIfNecessary(DbConnectionSource db) {
        if (db == null)
            return;
        boolean connectionOk = false;
        // sprawdzic, czy polaczenie zyje i jesli trzeba, to nawiazac na nowo
        boolean isConnected = db.isConnected();
        if (!isConnected) {
            // nastapilo zerwanie polaczenia - trzeba je znow nawiazac
            try {
                db.reconnect();
                connectionOk = true;
            } catch (Exception e) {
                getLogger().log(
                        Level.INFO,
                        "[TPcmRunnableDataUpdate:reconnectIfNecessary] "
                                + db.getLabel()
                                + "B\u0142\u0105d podczas próby przywrócenia połączenia z bazą danych",
                        e);
            }
            if (connectionOk) {
                getLogger().log(
                        Level.INFO,
                        "[TPcmRunnableDataUpdate:reconnectIfNecessary] "
                                + db.getLabel() + "Uzyskano połączenie z bazą");
            }
        }
    }

    /**
     * Resolves against the remote sync source when remote sync is active and IdResolver is not in
     * local mode, and against the main connection otherwise; the true argument is passed on
     * unchanged.
     */
    @Override
    public ObjectId findRecord(ObjectId id) throws ConfigException {
        if (isRemoteSyncActive() && !IdResolver.isLocalMode()) {
            return IdResolver.resolve(localSource.openConnection(), id, true);
        } else {
            return IdResolver.resolve(getMainConnection(), id, true);
        }
    }

    String getLogPrefix() {
        return "[PosPremium]";
    }

    /**
     * Each call asks mainDb for a connection; callers that keep one in a variable close it in
     * finally.
     */
    synchronized DbConnection getMainConnection() throws ConfigException {
        return mainDb.openConnection();
    }

    private boolean isEnabled() {
        return true;
    }

    public IdConverter getDbSettings() {
        return ApplicationContext.getIdConverter();
    }

    final Logger getLogger() {
        return ApplicationContext.getLogger();
    }

    /**
     * Returns the closed field, which holds the constructor's flag argument, so the remote paths
     * of ensureStoreRecord and configureDataUpdater follow that flag.
     */
    private boolean isRemoteEnabled() {
        return closed;
    }

    /**
     * Missing key counts as false.
     */
    private boolean isLoginControlOnLocalDbSynch(DbRequest config) {
        return config.getBoolean(configSection, "IsLoginControlOnLocalDbSynch", false);
    }

    boolean isLoginControlOnLocal() {
        return loginControlOnLocal;
    }

    boolean isLoginControlOff() {
        return !loginControlOnLocal;
    }

    /**
     * Builds the controller from explicit values with no config: the device name goes where the
     * full constructor puts Drivers, the path is the connect string, and the user and license take
     * the UserName and SerialNo places.
     */
    PosPremiumDbController(String aDeviceName, String aPath, String userName,
                          String aLicenseNo, DbSettings aDbSettings, boolean fromLocalConfig)
            throws DbException {
        // An empty code means the Pos lookup in initLocalConnection searches for "".
        currentPosCode = "";
        currentPosName = aDeviceName;
        connectString = aPath;
        customerCode = userName;
        customerName = aLicenseNo;
        defaultPrecision = 10;
        maxRetries       = 15;
        closed           = false;
        boolean b = false;
        loginControlOnLocal = b;
        // With both booleans false, a failed Pos lookup or data access error ends construction,
        // and the schema upgrade runs only when fromLocalConfig is true.
        initLocalConnection(b, b, aDbSettings, closed, fromLocalConfig);
        try {
            ensureStoreRecord();
        } catch (ConfigException e) {
            throw new DbException(e.getMessage(), e);
        }
    }

    PosPremiumDbController asController() {
        return this;
    }

    /**
     * Passes null for both overrides, so the location and appLabel keep their defaults.
     */
    PosPremiumDbController(DbListener listener, DbRequest config,
                          boolean fromLocalConfig, String curNumber, boolean abFlag,
                          boolean flag, DbSettings settings) throws DbException {
        this(listener, config, fromLocalConfig, curNumber, abFlag, flag,
                settings, null, null);
    }

    /**
     * Order matters: the main source comes first, then the remote sources and version checks, then
     * the store record, the updater and the shop number.
     */
    PosPremiumDbController(DbListener listener, DbRequest config,
                          boolean fromLocalConfig, String curNumber, boolean abFlag,
                          boolean flag, DbSettings settings, String s, String s2)
            throws DbException {

        this.config = config;
        closed = flag;
        this.fromLocalConfig = fromLocalConfig;
        currentPosCode = curNumber;
        // poczatek lokalne
        String currentLocation = "LocalDatabase";
        // PosAdmin reads the "Database" section in place of "LocalDatabase"; a non-null s
        // overrides either choice.
        if (PosApplication.getAppType() == AppType.PosAdmin) {
            currentLocation = "Database";
        }
        if (s != null) {
            currentLocation = s;
        }
        if (s2 != null) {
            appLabel = s2;
        }
        // The fields receive values other than their names suggest: currentPosName holds Drivers,
        // customerCode UserName, customerName SerialNo and defaultPrecision MaxCursors.
        currentPosName = readDrivers(config, currentLocation);

        connectString = readConnectString(config, currentLocation);

        customerCode = readUserName(config, currentLocation);

        customerName = readSerialNo(config, currentLocation);

        defaultPrecision = readMaxCursors(config, currentLocation);

        maxRetries = readRefreshInterval(config);

        loginControlOnLocal = isLoginControlOnLocalDbSynch(config);

        newDbResourceTimeout = readNewDbResourceTimeout(config, currentLocation);

        ConnectionProbe localSrcListener = null;

        // Passing true as the last argument means the main schema is always upgraded on this path;
        // closed already holds flag.
        initLocalConnection(abFlag, flag, settings, closed, true);

        if (listener != null) {
            // This probe on mainDb is replaced by the remote probe later when sync is on.
            localSrcListener = new ConnectionProbe(this, mainDb);
            listener.setMainProbe(localSrcListener);
        }
        // Starts before the remote sources exist, so the sync thread may run while the code below
        // is still building them.
        if (fromLocalConfig) {
            startSyncThread();
        }
        // FINAL lokalne
        if (flag) {

            // Uses the same parameters as mainDb and only differs in label.
            localSyncDb = createDataSource(abFlag, defaultPrecision,
                    connectString, customerCode, customerName,
                    currentPosName, "[PosPremium-DB_LOCAL_SYNCH]", false, null);

            // Remote parameters always come from "Database", whatever location override was given.
            String posPremiumLocation = "Database";
            String device = readDrivers(config, posPremiumLocation);
            String path = readConnectString(config, posPremiumLocation);
            String userName = readUserName(config, posPremiumLocation);
            String licenseNo = readSerialNo(config, posPremiumLocation);
            int precision = readMaxCursors(config, posPremiumLocation);

            SyncListener syncListener = new SyncListener(this);

            // The three remote sources share their parameters; localSource and masterSource also
            // share one SyncListener, and connectionSource has none.
            connectionSource = createDataSource(abFlag, precision, path,
                    userName, licenseNo, device,
                    "[PosPremium-DB_REMOTE_REBUILD]", true, null);


            localSource = createDataSource(abFlag, precision, path,
                    userName, licenseNo, device,
                    "[PosPremium-DB_REMOTE_SYNCH]", true, syncListener
            );

            masterSource = createDataSource(abFlag, precision, path, userName, licenseNo, device, "[PosPremium-DB_REMOTE_SYNCH_FREEZE]", true, syncListener);

            DbUpgradeMonitor addressDbTask = new DbUpgradeMonitor();

            if (flag) {
                pl.com.galnolix.pos72db.DbVersion localRequiredVersion = pl.com.galnolix.pos72db.DbVersion.current();
                try {
                    // Only a remote version lower than the current one triggers the dialog;
                    // answering No aborts with DbException, answering Yes upgrades and reads the
                    // version again, and a ConfigException leaves UNVERSION and continues.
                    dbVersion = DbUpgrader.readVersion(getLocalSource().openConnection(), true);
                    if (dbVersion.getNumber() < localRequiredVersion.getNumber()) {
                        if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(null, "<HTML>Wersja bazy zdalnej jest niższa od wersji obsługiwanej!<br>Czy chcesz zrobić aktualizacje wersji bazy zdalnej ?", "Wersja bazy zdalnej jest niższa od wersji obsługiwanej", JOptionPane.YES_NO_OPTION)) {
                            throw new DbException("Wersja bazy zdalnej jest różna od wersji obsługiwanej. \n Wersja bazy zdalnej =  " + dbVersion.getNumber(), "Wersja bazy zdalnej jest różna od wersji obsługiwanej. \n Wersja bazy zdalnej =  " + dbVersion.getNumber());
                        } else {
                            DbUpgrader.upgrade(getLocalSource(), addressDbTask, getLogger(), true, false);
                            dbVersion = DbUpgrader.readVersion(getLocalSource().openConnection(), true);
                        }
                    }
                } catch (ConfigException e) {
                    e.printStackTrace();
                    dbVersion = pl.com.galnolix.pos72db.DbVersion.UNVERSION;
                }
            }

            // Upgrades mainDb again, this time with the last argument true.
            DbUpgrader.upgrade(mainDb, addressDbTask, getLogger(), true,
                    true);
            if (flag) {
                // Runs after both upgrades, when the copy targets and sources have the current
                // schema.
                copyRemoteTablesToLocal();
            }

            // Fallback when mainDb had no Pos row for this code; a missing remote row keeps the id
            // null, but any lookup error aborts construction.
            if (currentDocumentId == null) {
                try {
                    DataRecord posRecord = localSource
                            .findPos(this.currentPosCode);
                    if (posRecord != null) {
                        currentDocumentId = posRecord.getObjectId("PosId");
                        posNumber = posRecord.getInteger("Number");
                    }
                } catch (ConfigException e) {
                    throw new DbException("Brak numeru stanowiska w bazie", e);
                } catch (DataAccessException e) {
                    throw new DbException("Brak numeru stanowiska w bazie", e);
                }
            }

            // Errors here are ignored, because the "999" row is optional.
            if (fallbackPosId == null) {

                try {
                    DataRecord grp = localSource.findPos("999");
                    if (grp != null) {
                        fallbackPosId = grp.getObjectId("PosId");
                    }
                } catch (ConfigException e) {
                } catch (DataAccessException e) {
                }


            }
            if (listener != null) {
                // The remote probe handed to the listener now watches localSource instead of
                // mainDb.
                localSrcListener = new ConnectionProbe(this, getLocalSource());
            }
        }
        if (listener != null) {

            // Without a listener no fallback source is built; with sync off, the remote probe
            // stays the one on mainDb.
            initFallbackConnection(abFlag, flag, settings);

            listener.setFallbackProbe(new ConnectionProbe(this, fallbackDb));
            listener.setRemoteProbe(localSrcListener);
        }

        try {
            // Runs after every source exists, because with remote enabled it chooses between
            // localSource and mainDb.
            ensureStoreRecord();
        } catch (ConfigException e) {
            throw new DbException(e.getMessage(), e);
        }

        autoCommit = config.getBoolean("DefaultLoyaltyService",
                "DiscountWhilePromotion", true);

        try {
            // Any ConfigException from choosing the updater is rethrown as DbException, so
            // construction fails.
            configureDataUpdater(config);
        } catch (ConfigException e) {
            throw new DbException(e.getMessage(), e);
        }

        DataRecord shopRecord = null;
        try {
            // Tries readShop(false) first and readShop(true) only if no number above 0 came back;
            // for example, Number 0 from the first read falls through to the second, and any
            // exception is printed and ignored, leaving the shop number unset.
            shopRecord = readShop(false);
            if (shopRecord.hasField("Number") && shopRecord.getInteger("Number") != null && shopRecord.getInteger("Number") > 0) {
                cachedNumber = shopRecord.getInteger("Number");
                DocNumberFormats.setShopNumber(cachedNumber);
            }
            if (cachedNumber == null || cachedNumber == 0) {
                shopRecord = readShop(true);
                if (shopRecord.hasField("Number") && shopRecord.getInteger("Number") != null && shopRecord.getInteger("Number") > 0) {
                    cachedNumber = shopRecord.getInteger("Number");
                    DocNumberFormats.setShopNumber(cachedNumber);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Copies only when PosGroup or Pos in mainDb has no rows; any Throwable becomes DbException,
     * and both connections are closed in finally.
     */
    private void copyRemoteTablesToLocal() throws DbException {
        DbConnection localDb = null;
        DbConnection remoteDb = null;
        try {
            if (mainDb == null || localSource == null)
                return;
            getLogger()
                    .log(Level.INFO, "Sprawdzam czy baza lokalna jest pusta");
            boolean posGroupEmpty = true;
            boolean posEmpty = true;
            localDb = mainDb.openConnection();
            ResultCursor cursor = null;
            String posGroupSql = "select * from PosGroup order by PosGroupId";
            String posSql = "select * from Pos order by PosId";
            cursor = NamedQueryHelper.openCursor(
                    localDb, posGroupSql, NamedQueryHelper.noParams(),
                    (RowMapper) null,
                    false);
            // One row is enough to mark a table as not empty.
            if (cursor.next())
                posGroupEmpty = false;
            cursor.close();
            cursor = NamedQueryHelper.openCursor(localDb,
                    posSql, NamedQueryHelper.noParams(),
                    (RowMapper) null, false);
            if (cursor.next())
                posEmpty = false;
            cursor.close();
            // If either table is empty, all three tables are copied, and every remote row is saved
            // into the main connection through its record class.
            if (posGroupEmpty || posEmpty) {
                getLogger().log(Level.INFO,
                        "Sprawdzone, ze baza lokalna jest pusta");
                remoteDb = localSource.openConnection();
                cursor = NamedQueryHelper
                        .openCursor(
                                remoteDb, posGroupSql,
                                NamedQueryHelper.noParams(),
                                (RowMapper) null, false);
                while (cursor.next()) {
                    DataRecord o = cursor.getRecord();
                    new PosGroupRecord(o).save(true, localDb, false);
                }
                cursor.close();

                cursor = NamedQueryHelper
                        .openCursor(remoteDb, posSql,
                                NamedQueryHelper.noParams(),
                                (RowMapper) null, false);
                while (cursor.next()) {
                    DataRecord o = cursor.getRecord();
                    new PosRecord(o).save(true, localDb, false);
                }
                cursor.close();

                String posConfigSql = "select * from PosConfigParam order by PosGroupId, ParamGroup, ParamName";
                cursor = NamedQueryHelper
                        .openCursor(remoteDb, posConfigSql,
                                NamedQueryHelper.noParams(),
                                (RowMapper) null, false);
                while (cursor.next()) {
                    DataRecord o = cursor.getRecord();
                    new PosConfigParamRecord(o).save(true, localDb, false);
                }
                cursor.close();
                getLogger().log(
                        Level.INFO,
                        "Z bazy zdalnej zostaly przepisane tablice: "
                                + "PosGroup, Pos i PosConfigParam");
            } else {
                getLogger().log(Level.INFO,
                        "Baza lokalna nie jest pusta");
            }
        } catch (Throwable e) {
            throw new DbException(e.getMessage(), e);
        } finally {
            if (localDb != null)
                localDb.close();
            if (remoteDb != null)
                remoteDb.close();
        }
    }

    private String extractDbName(String connectionString) {
        String result = "";
        String JDBCPATH_JTDS = "jdbc:jtds:sqlserver://";
        String JDBCPATH_SYBASE = "jdbc:sybase:Tds:";
        String JDBCPATH_ACCESS = "jdbc:odbc:";
        String JDBCPATH_POSTGRES = "jdbc:postgresql://";
        String JDBCPATH_ASC = "jdbc:sybase:Tds:";
        String connPrefix = JDBCPATH_JTDS;

        if (connectionString.toLowerCase().startsWith(connPrefix.toLowerCase())) {
            int idx = connectionString.lastIndexOf("/");
            if (idx >= 0) {
                result = connectionString.substring(idx + 1);
            }
        }

        return result;
    }

    /**
     * The tri-state cache is static, so the first call decides the result for every instance in
     * the JVM, using that instance's config.
     */
    private boolean isCashDeskRole() {
        if (cashDeskRole == 2) {
            if (PosRoles.hasCashDeskRole(config))
                cashDeskRole = 1;
            else
                cashDeskRole = 0;
        }
        if (cashDeskRole == 1)
            return true;
        else
            return false;
    }

    /**
     * Requires an initialized application with lot store enabled, then looks for a comma-separated
     * entry starting with "LotStoreCount", first in the demo modules and then in the licensed
     * ones; for example, "A,LotStoreCount2" gives true.
     */
    private boolean hasLotStoreCount() {
        if (!PosApplication.isInitialized())
            return false;
        if (!PosApplication.getSettings().getLotStore().isEnabled())
            return false;

        try {
            String demoMsg = PosApplication.getLicense().getDemoModules();
            if (demoMsg != null) {
                String[] demos = demoMsg.split(",");
                for (String demo : demos) {
                    if (demo.startsWith("LotStoreCount"))
                        return true;
                }
            }
        } catch (Throwable e) {
        }

        try {
            String demoMsg = PosApplication.getLicense().getModules();
            if (demoMsg != null) {
                String[] demos = demoMsg.split(",");
                for (String demo : demos) {
                    if (demo.startsWith("LotStoreCount"))
                        return true;
                }
                return false;

            } else
                return false;
        } catch (Throwable e) {
            return false;
        }
    }
    private boolean isStockChangeEnabled() {
        if (stockChangeEnabled == null) {
            stockChangeEnabled = PosRoles.isStockChangeEnabled(config);
        }
        return stockChangeEnabled;
    }
    /**
     * True when stock change is enabled, lot store is enabled, or autoCommit is false; it fills
     * the same cache as isStockChangeEnabled.
     */
    private boolean isStockSyncRequired() {
        if (stockChangeEnabled == null) {
            stockChangeEnabled = PosRoles.isStockChangeEnabled(config);
        }
        return stockChangeEnabled || isLotStoreEnabled()
                || autoCommit == false;
    }

    private boolean isLotStoreEnabled() {
        if (installed == null) {
            installed = LotStoreSettings.isEnabled(config);
        }
        return installed;
    }

    private int readRefreshInterval(DbRequest config) {
        return config.getInt(configSection, "Refresh",
                15);
    }

    /**
     * MaxCursors is mandatory, and any read failure becomes DbException.
     */
    private int readMaxCursors(DbRequest data, String posPremiumLocation)
            throws DbException {
        try {
            return data.readInt(posPremiumLocation, "MaxCursors");
        } catch (Exception e) {
            throw new DbException("[TPosPremiumDbController:<init>]"
                    + getLogPrefix()
                    + " Błąd odczytu parametru konfiguracyjnego <MaxCursors>", e);
        }
    }

    private int readNewDbResourceTimeout(DbRequest data, String posPremiumLocation) {
        return data.getInt(posPremiumLocation, "NewDbResourceTimeout", 10000);
    }

    /**
     * Only a missing parameter is wrapped here; other exceptions from readString propagate
     * unchanged, and readUserName does the same.
     */
    private String readSerialNo(DbRequest data, String posPremiumLocation)
            throws DbException {
        try {
            return data.readString(posPremiumLocation, "SerialNo");
        } catch (MissingParameterException e) {
            throw new DbException(
                    "[TPosPremiumDbController:<init>]"
                            + getLogPrefix()
                            + "Baza zdalna - Błąd odczytu parametru konfiguracyjnego <SerialNo>",
                    e);
        }
    }

    private String readUserName(DbRequest data, String posPremiumLocation)
            throws DbException {
        String userName = null;
        try {
            userName = data.readString(posPremiumLocation,
                    "UserName");
        } catch (MissingParameterException e) {
            throw new DbException("[TPosPremiumDbController:<init>]"
                    + getLogPrefix()
                    + " Błąd odczytu parametru konfiguracyjnego <UserName>", e);
        }
        return userName;
    }

    /**
     * Unlike SerialNo and UserName, any exception reading ConnectString or Drivers is wrapped into
     * DbException.
     */
    private String readConnectString(DbRequest data, String posPremiumLocation) throws DbException {
        String connectString = null;
        try {
            connectString = data.readString(posPremiumLocation,
                    "ConnectString");
        } catch (Exception e) {
            throw new DbException("[TPosPremiumDbController:<init>]"
                    + getLogPrefix()
                    + " Błąd odczytu parametru konfiguracyjnego <ConnectString>", e);
        }
        return connectString;
    }

    private String readDrivers(DbRequest data, String posPremiumLocation) throws DbException {
        String currentPath;
        try {
            currentPath = data.readString(posPremiumLocation, "Drivers");
        } catch (Exception e) {
            throw new DbException("[TPosPremiumDbController:<init>]"
                    + getLogPrefix()
                    + "Błąd odczytu parametru konfiguracyjnego <Drivers>", e);
        }
        return currentPath;
    }

    /**
     * Builds the updater once: the full DataUpdater when ChangeStockQuantity is "Y" in any case,
     * otherwise SimpleDataUpdater.
     */
    private void configureDataUpdater(DbRequest config) throws ConfigException {
        if (config2 != null)
            return;
        boolean correctOperationDate = config.getBoolean(
                "LocalDatabase", "PoprawiacOperationDate",
                false);
        active = false;
        StockChangeMode purchaseMode = StockChangeMode.NO;
        String changeStockQuantity = "Y";
        // Without local config, the value comes from the appLabel section, default "N"; with local
        // config, it comes from this cash desk's Pos config params.
        if (!fromLocalConfig) {
            changeStockQuantity = config.getString(this.appLabel,
                    "ChangeStockQuantity", "N");
        } else {
            try {
                changeStockQuantity = readPosConfigParam(
                        currentPosCode, this.appLabel, "ChangeStockQuantity");
            } catch (ConfigException e) {
                // If ChangeStockQuantity cannot be read, "N" is written to the cash desk's config.
                // If that write throws DbTransactionException, changeStockQuantity is still set
                // to "N", so the SimpleDataUpdater is built.
                try {
                    writePosConfigParam(currentPosCode, this.appLabel, "ChangeStockQuantity",
                            "N");
                    changeStockQuantity = "N";
                } catch (DbTransactionException e1) {
                    changeStockQuantity = "N";
                }
            }
        }
        // compareToIgnoreCase means "y" also selects the full updater.
        if (changeStockQuantity.compareToIgnoreCase("Y") == 0) {
            purchaseMode = StockChangeMode.YES;
            boolean eanSync = StockUpdateSettings.isEanSync(config);
            // EAN sync is forced off whenever the remote switch is on, whatever the settings say.
            if (isRemoteEnabled()) {
                eanSync = false;
            }
            StockBlockSettings blk = StockUpdateSettings.readBlockSettings(config);
            config2 = new DataUpdater(getLogger(), new ControllerAdapter(
                    this), purchaseMode, currentDocument, getDbSettings(),
                    getRecordAuthor(), blk, eanSync,
                    posNumber,
                    correctOperationDate);
            active = true;
        } else {
            config2 = new SimpleDataUpdater(new ControllerAdapterSimple(this),
                    getDbSettings(), getRecordAuthor(), posNumber);
        }
        // Registered on both paths, so the stock callback exists even with the simple updater.
        DocNumberFormats.setStockCallback(new StockCallback(this));

    }

    @Override
    public DataUpdaterInterface getDataUpdater() {
        return config2;
    }

    /**
     * Makes sure store id 1 exists and then publishes that id; with remote on, it writes to the
     * remote source when it is connected and to mainDb otherwise, then also makes sure mainDb has
     * the row.
     */
    private void ensureStoreRecord() throws ConfigException {
        ObjectId storeId = getDbSettings().toId(1);
        boolean isRemote = true;
        DbConnection conn = null;
        try {
            int storeNumber = 0;
            boolean isMs = false;
            // Three cases: remote on and connected uses the remote source, remote on but
            // disconnected uses mainDb and sets isRemote false, and remote off uses mainDb.
            if (isRemoteEnabled()) {
                if (!getLocalSource().isConnected()) {
                    isRemote = false;
                    conn = getMainConnection();
                    isMs = mainDb.getEngine() == DbEngine.MS_SQL_SERVER;
                } else {
                    conn = getLocalSource().openConnection();
                    isMs = localSource.getEngine() == DbEngine.MS_SQL_SERVER;
                }
            } else {
                conn = getMainConnection();
                isMs = mainDb.getEngine() == DbEngine.MS_SQL_SERVER;
            }
            boolean b1 = false;
            b1 = StoreTable.exists(conn, storeId, getDbSettings(),
                    false);
            // Default row used for both inserts: id 1, name "Sklep", number 1.
            DataMap sw = new DataMap();
            sw.put("StoreId", storeId);
            sw.put("Name", "Sklep");
            sw.put("Number", 1);
            if (!b1) {
                if (isRemoteEnabled()) {
                    // When the remote source is unreachable, a missing store row is an error
                    // instead of a local insert.
                    if (!isRemote) {
                        throw new ConfigException(
                                "Nie ma informacji o magazynie w bazie",
                                "Nie ma informacji o magazynie w bazie lokalnej a baza zdalna nie jest dostępna");
                    }
                }
                StoreTable.insert(sw, conn, getDbSettings(),
                        getRecordAuthor(), isMs, false);
            }

            // In the disconnected case conn was already mainDb, so this second check finds the row
            // inserted above.
            if (isRemoteEnabled()) {
                if (!StoreTable.exists(getMainConnection(),
                        storeId, getDbSettings(), true)) {
                    boolean isMsRemote = mainDb.getEngine() ==
                            DbEngine.MS_SQL_SERVER;

                    StoreTable.insert(sw, getMainConnection(),
                            getDbSettings(), getRecordAuthor(),
                            isMsRemote, true);
                }
            }
        } catch (DbStatementException e1) {
            e1.printStackTrace();
            throw new ConfigException(e1.getMessage(), e1);
        } catch (DataAccessException e) {
            e.printStackTrace();
            throw new ConfigException(e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
        // Reached only without exception, so a failure leaves the previous store id published.
        currentDocument = storeId;
        DocNumberFormats.setStoreId(currentDocument);
        StoreRegistry.setStoreId(currentDocument);
    }

    /**
     * Creates mainDb from the fields, then reads this cash desk's Pos row to set its id and number
     * and load its settings; a PosPremiumType of 2 is rejected.
     */
    private void initLocalConnection(boolean abFlag, boolean flag,
                                     DbSettings settings, boolean closed, boolean flag3) throws DbException {
        try {
            mainDb = createDataSource(abFlag, defaultPrecision,
                    connectString, customerCode,
                    customerName, currentPosName,
                    "[PosPremium-DB_MAIN]", false, null);
            try {
                DataRecord posRecord = mainDb
                        .findPos(currentPosCode);
                if (posRecord != null) {
                    if (((Integer) posRecord.getInteger("PosPremiumType")) == 2)
                        throw new DbException(
                                "Nieprawidłowo skonfigurowane stanowisko kasowe");
                    currentDocumentId = posRecord.getObjectId("PosId");
                    posNumber = (Integer) posRecord.getInteger("Number");
                    loadPosSettings();
                }
                try {
                    // The "999" row is optional, so any failure here is ignored.
                    DataRecord fallbackRec = mainDb
                            .findPos("999");
                    if (fallbackRec != null && ((Integer)fallbackRec.getInteger("PosPremiumType")) == 1)
                        fallbackPosId = fallbackRec.getObjectId("PosId");
                } catch (Throwable e) {
                }
            } catch (ConfigException e) {
                // A failed Pos lookup is fatal when the remote switch is off; with it on,
                // construction goes on with a null id only when mainDb.getState returns 0.
                if (!closed) {
                    throw new DbException("Brak numeru stanowiska w bazie", e);
                } else {
                    currentDocumentId = null;
                    if (mainDb.getState()
                            != 0) {
                        throw new DbException(
                                "Brak numeru stanowiska w bazie", e);
                    }
                }
            }

            // Schema upgrade only when the caller asks for it; the full constructor always does.
            if (flag3) {
                DbUpgradeMonitor updateTask = new DbUpgradeMonitor();

                DbUpgrader.upgrade(mainDb, updateTask,
                        getLogger(), true, false);
            }

            localDbVersion = DbUpgrader.readVersion(this.getMainConnection(), true);

        } catch (java.lang.UnsatisfiedLinkError e) {
            throw new DbException("[TPosPremiumDbController:initLocalConnection]"
                    + getLogPrefix() + " Błąd  podczas łączenia z bazą PosPremium: "
                    + e.getMessage(), e);
        } catch (ConfigException e) {
            // With sync on, these errors are dropped, because the sync branch looks up the Pos row
            // again on the remote source.
            if (!flag) {
                throw new DbException("[TPosPremiumDbController:initLocalConnection]"
                        + getLogPrefix()
                        + " Błąd podczas pobierania stanowiska kasowego z bazy PosPremium: "
                        + e.getMessage(), e);
            }
        } catch (DataAccessException e) {
            if (!flag) {
                throw new DbException("[TPosPremiumDbController:<init>]"
                        + getLogPrefix()
                        + " Błąd podczas pobierania stanowiska kasowego z bazy PosPremium: "
                        + e.getMessage(), e);
            }
        }

    }

}
