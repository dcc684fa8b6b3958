/*
 * Gives the point-of-sale application one database controller: reads, writes, event logging and
 * shift handling, each passed to a static helper with the main connection and database settings,
 * and background synchronization with a remote database. Helper failures come back as
 * ConfigException or DbTransactionException, except the article-id product search, which logs and
 * returns an empty array. When remote mode is on, unit name and VAT rate writes go through the
 * local source and are refused offline; otherwise they use the main connection. After each such
 * write, every registered listener for that change type gets the record as a cursor. initialize
 * builds the background threads and startSynchronization starts them, so the calls must come in
 * that order.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import pl.com.galnolix.pcpos7.application.main.PosApplication;
import pl.com.galnolix.pos72db.ConfigParamName;
import pl.com.galnolix.pos72db.DbVersion;
import pl.com.galnolix.pos72db.DocNumberFormats;
import pl.com.galnolix.pos72db.PaymentDocumentDbLib;
import pl.com.galnolix.pos72db.PosConfigDb;
import pl.com.galnolix.pos72db.ShiftDbLib;
import pl.com.galnolix.pos72db.UnitNameDbLib;
import pl.com.galnolix.pos72db.VatRateDao;
import unnamed.OperatorAuthException;
import unnamed.TCashProperties;
import unnamed.SessionException;
import unnamed.ConfigException;
import unnamed.DbTransactionException;
import unnamed.DbController;
import unnamed.DbChangeType;
import unnamed.ProcessStatus;
import unnamed.PosEventType;
import unnamed.DataProvider;
import unnamed.DbListener;
import unnamed.DbCallback;
import unnamed.UpdateCallback;
import unnamed.StatusListener;
import unnamed.SyncListener;
import unnamed.StartMode;
import unnamed.ShiftStatus;
import unnamed.DbRequest;
import unnamed.DbSettings;
import unnamed.OperationCancelledException;
import unnamed.LoadCallback;
import unnamed.DatabaseException;
import unnamed.DbConnection;
import unnamed.CommitException;
import unnamed.NamedQueryHelper;
import unnamed.DataMap;
import unnamed.ResultCursor;
import unnamed.DataAccessException;
import unnamed.DataUtils;
import unnamed.ObjectId;
import unnamed.RowMapper;
import unnamed.DataRecord;
import unnamed.RecordList;
import unnamed.DbOperationException;
import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.VatRateKey;

class PosPremiumDbController implements DbController {

    ConcurrentHashMap<String, ObjectId> idCache = null;

    ConcurrentHashMap<String, String> stringCache = null;

    /**
     * Stock data source for product reads. On a cash-desk station it is created on the first
     * product read and refreshed on each later one. It goes to EntryPoint only when stock sync is
     * required; otherwise null is passed.
     */
    DataSource connection;
    /**
     * Passed to configureDataUpdater each time remote mode sets up synchronization.
     */
    private DbRequest config;
    private boolean busy = false;
    /**
     * Handed to the full synchronization job in runFullSynchronization.
     */
    private ObjectId currentDocumentId;
    /**
     * Passed with the product list read, the only product read that also receives the database
     * settings.
     */
    private ObjectId currentDocument = null;
    /**
     * Returned as it is by getPrimarySource, with no reconnect check.
     */
    private ConnectionHolder localSyncDb = null;
    /**
     * Target connection for unit name and VAT rate writes in remote mode. getLocalSource
     * reconnects it on demand.
     */
    private ConnectionHolder localSource = null;
    /**
     * Central database used to close shifts when central shift handling is on and the station is
     * online.
     */
    private ConnectionHolder masterSource = null;
    ConnectionHolder connectionSource = null;
    
    /**
     * Read only under the instance lock, in notifyListeners, getListenerCount and getListener.
     */
    private ArrayList<DbListener> listeners = new ArrayList<DbListener>();
    private ConnectionHolder mainDb = null;
    /**
     * Starts unversioned and is replaced each time getLocalSource sees the local source reconnect.
     */
    DbVersion dbVersion = DbVersion.UNVERSION;
    /**
     * Passed to every product read.
     */
    private boolean autoCommit = true;
    private boolean active = false;
    private String currentPosCode = "";
    /**
     * The same retry count goes to both the continuous sync job and the update job.
     */
    private int maxRetries = 15;
    /**
     * Update thread created in initialize. startSynchronization starts it in its outer finally if
     * it is not already running.
     */
    private Thread worker = null;
    private DbCallback errorHandler = null;
    /**
     * Continuous sync job. It is paused for the length of a full synchronization and flushed
     * before central shift and session reads.
     */
    private PendingJobHandler syncTask = null;
    private PendingTaskHandler loader = null;
    /**
     * Thread for the continuous sync job. Created in initialize when remote mode is on; otherwise
     * created in startSynchronization.
     */
    private Thread workerThread = null; 
    private StatusListener eventSink;
    private SyncListener callback;

    /**
     * Most recent error passed to setError. It is kept so that a callback registered later still
     * receives it.
     */
    private Exception lastError = null;

    private boolean updating = false;

	@Override
	public ObjectId[] findDocuments(String q,
                            String startDate, boolean withStartDate,
                            boolean onlyPosDocuments)
			throws ConfigException {
		try {
			// The trailing true is the same flag the other EntryPoint calls pass. On failure only
			// the message of the DatabaseException is carried over, not the exception itself.
			return EntryPoint.findDocuments(q, startDate,
                                            withStartDate, getMainConnection(),
                getDbSettings(), onlyPosDocuments, true);
		} catch (DatabaseException e) {
			throw new ConfigException(e.getMessage());
		}
	}
    @Override
	public ObjectId[] findDocumentsBetween(DateSource startDate,
                            DateSource endDate) throws ConfigException {
		try {
			return EntryPoint.findDocumentsBetween(startDate,
                                            endDate, getMainConnection(),
                getDbSettings(), true);
		} catch (DatabaseException e) {
			throw new ConfigException(e.getMessage());
		}
	}

    @Override
    public ObjectId[] findProductsByArticleId(Integer productId) throws ConfigException {
        try {
            // Unlike the other reads, a database failure is logged and turned into an empty array,
            // so callers see the same result for an error and for no match.
            return EntryPoint.findProductsByArticleId(productId,
                    getMainConnection(), getDbSettings());
        } catch (DatabaseException e) {
            getLogger().log(Level.SEVERE, "Błąd odczytu produktów po id artykułu " + e.getMessage(), e);
            return new ObjectId[]{};
        }
    }

    @Override
    public DataRecord[] getProducts(ObjectId[] productIds) throws ConfigException {
        // Cash-desk stations must have a current stock data source before the read: it is built on
        // the first call and refreshed on later ones. getProductList and getProduct repeat this
        // step.
        if (isCashDeskRole()) {
            if (connection == null) {
                connection = DataSource.create(getMainConnection(), getDbSettings(), true);
            } else {
                DataSource.refresh(getMainConnection(), connection, getDbSettings(), true);
            }
        }
        try {
            // The stock source is passed only when stock sync is required, and null otherwise.
            // Product options come from the application config at call time.
            return EntryPoint.getProducts(productIds, getMainConnection(), isStockSyncRequired() ? connection : null, autoCommit, isStockChangeEnabled(), PosApplication.getConfig().getProductOptions(), true);

        } catch (DatabaseException e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

    @Override
    public ArrayList<DataRecord> getProductList(ObjectId[] productsIds, boolean returnStocks, boolean uzupelnianieRecepta) throws ConfigException {
        if (isCashDeskRole()) {
            if (connection == null) {
                connection = DataSource.create(getMainConnection(), getDbSettings(), true);
            } else {
                DataSource.refresh(getMainConnection(), connection, getDbSettings(), true);
            }
        }
        try {
            // Also passes the current document, the returnStocks flag and the
            // prescription-completion flag through to EntryPoint.
            return EntryPoint.getProductList(productsIds, currentDocument, getDbSettings(), getMainConnection(), isStockSyncRequired() ? connection : null, autoCommit, isStockChangeEnabled(), returnStocks, uzupelnianieRecepta, true);
        } catch (DatabaseException e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

	@Override
	public DataRecord getProduct(ObjectId productId,
                            DateSource date) throws ConfigException {
        if (isCashDeskRole()) {
            if (connection == null) {
                connection = DataSource.create(getMainConnection(), getDbSettings(), true);
            } else {
                DataSource.refresh(getMainConnection(), connection, getDbSettings(), true);
            }
        }
		try {
			// Same as getProducts, but for a single product at the given date.
			return EntryPoint.getProduct(productId, getMainConnection(), isStockSyncRequired() ? connection : null,
                    date, autoCommit, isStockChangeEnabled(), PosApplication.getConfig().getProductOptions(), true);

		} catch (DatabaseException e) {
			throw new ConfigException(e.getMessage(), e);
		}
	}

	@Override
	public void logEvent(PosEventType type, ObjectId documentId,
			String eventParams) throws ConfigException,
			DbTransactionException {
		// eventDocId stays 0 when there is no document.
		int eventDocId = 0;
                String opisZdarzeniaExt = "";
                // Any failure while converting the document id is swallowed. eventDocId then stays
                // 0 and the description has no id prefix, so the event is still logged.
                try {
                    if(documentId != null){
                        eventDocId = getDbSettings().getIntId(documentId);
                        opisZdarzeniaExt = opisZdarzeniaExt + Integer.toString(eventDocId);
                    }
                } catch(Throwable th) {}

                // Builds the description as id, then ";", then the parameters. A document id of 42
                // with params "a=1" gives "42;a=1". No document gives ";a=1". Empty params give
                // just "42".
                if(eventParams != null && eventParams.length() > 0)
                    opisZdarzeniaExt = opisZdarzeniaExt + ";" + eventParams;

		// Written to the main connection together with the station id, the POS code and the
		// remote-mode flag.
		EventLogger.logEvent(getMainConnection(), type,
                getStationId(), eventDocId,
				opisZdarzeniaExt,
                getPosCode(), isRemoteEnabled(), true);
	}

    @Override
    public void openDrawer() throws ConfigException,
            DbTransactionException {
        // Only records an OpenDrawer event against the active document, with empty parameters.
        logEvent(PosEventType.OpenDrawer, getActiveDocumentId(), "");
    }

    @Override
    public int getDocumentNumber(ObjectId currentDocumentId) throws ConfigException {
        try {
            // A null argument falls back to the active document. Both database and commit failures
            // become ConfigException.
            return DocNumberFormats.getDocumentNumber(getPosCode(), getStationId(), getSessionId(), currentDocumentId != null ? currentDocumentId : getActiveDocumentId(), getMainConnection());
        } catch (DatabaseException e) {
            throw new ConfigException(e.getMessage(), e);
        } catch (CommitException e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

    @Override
    public void saveCashProperties(DataRecord cashPropertiesRec) throws ConfigException, DbTransactionException {
        try {
            // Writes the record for this station and POS code on the main connection. Database
            // failures are reported as DbTransactionException.
            TCashProperties.set(cashPropertiesRec, getStationId(), getMainConnection(), getPosCode(), true, getDbSettings());
        } catch (DatabaseException e) {
            throw new DbTransactionException(e.getMessage(), e);
        }
    }

    @Override
    public void setDataProvider(DataProvider dp) {
    }

    @Override
    public synchronized void setStatusListener(StatusListener listener) {
        this.eventSink = listener;
    }

    synchronized StatusListener getStatusListener() {
        return eventSink;
    }

    @Override
    public synchronized void setSyncListener(SyncListener dbSyncListener) {
        this.callback = dbSyncListener;
    }

    synchronized SyncListener getSyncListener() {
        return callback;
    }

    // Compares the local and the remote database clocks against the allowed difference in minutes.
    @Override
    public boolean isTimeSynchronized() throws ConfigException {
        DateSource source;
        boolean result = true;
        try {
            // With no remote database there is nothing to compare, so the clocks count as
            // synchronized.
            if(!isRemoteEnabled())
                return result;

            int maxDifference = getMaxTimeDifference();
            DataRecord rec = null;
            DataRecord remoteRec = null;
            // The same query runs on both connections, so both timestamps come from the database
            // servers and not from the JVM clock.
            final String query = "select getdate() as czas";
            ArrayList queryParams = NamedQueryHelper.newParams();

            // The main connection is the local database here. This matches the local flag in
            // getDbTime.
            rec = NamedQueryHelper.selectOne(getMainConnection(), query, queryParams, (RowMapper) null, true);
            if(rec == null || !rec.hasField("czas"))
                throw new Exception("Błąd odczytu czasu bazy lokalnej");
            else
                source = DateUtils.toDate(rec.getValue("czas"));

            remoteRec = NamedQueryHelper.selectOne(getDbConnection(), query, queryParams, (RowMapper) null, true);
            if(remoteRec == null || !remoteRec.hasField("czas"))
                throw new Exception("Błąd odczytu czasu bazy zdalnej");

            DateSource remoteSource = DateUtils.toDate(remoteRec.getValue("czas"));

            // Minutes become milliseconds as a long. With a limit of 5 the threshold is 300000 ms:
            // clocks 4 minutes apart give true and 6 minutes apart give false.
            if(Math.abs(source.toJavaDate().getTime() - remoteSource.toJavaDate().getTime()) > maxDifference * 60L * 1000L)
                result = false;
            return result;
        } catch (Throwable e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

    @Override
    public DateSource getDbTime(boolean local) throws ConfigException {
        try {
            final String query = "select getdate() as czas";
            ArrayList queryParams = NamedQueryHelper.newParams();
            // local selects the main connection; otherwise getDbConnection is used. Both use the
            // same getdate() query.
            DbConnection con = local ? getMainConnection() : getDbConnection();
            DataRecord rec = NamedQueryHelper.selectOne(con, query, queryParams, (RowMapper) null, true);
            if(rec == null || !rec.hasField("czas"))
                throw new Exception("Błąd odczytu czasu bazy lokalnej");
            else
                return DateUtils.toDate(rec.getValue("czas"));
        } catch (Throwable e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

    @Override
    public void startSynchronization(DbSettings sessionParams) throws ConfigException {
        try {
            // With remote mode off, only the outer finally runs, and it starts the update worker.
            if (isRemoteEnabled()) {
                try {
                    // A configuration failure is printed and replaced by a message about loading
                    // warehouse information, which suggests turning warehouse handling off.
                    configureDataUpdater(config);
                } catch(ConfigException ce) {
                    ce.printStackTrace();
                    throw new ConfigException("Wystąpił problem z wczytywaniem informacji o magazynie z bazy. Spróbuj wyłączyć obsługę magazynów.");
                }

                try {
                    if (sessionParams != null) {
                        // The first synchronization runs on its own thread at below-normal
                        // priority.
                        PendingJobHandler init = PendingJobHandler.createFirstSync(this, false, sessionParams, getStationId());

                        Thread initThread = new Thread(init, "Pierwsza synchronizacja danych");
                        initThread.setPriority(Thread.NORM_PRIORITY - 1);
                        initThread.start();

                        // The calling thread blocks here until the job signals completion through
                        // sessionParams. An error recorded by the job is then rethrown on this
                        // thread.
                        sessionParams.waitForCompletion();
                        if (init.error != null) {
                            throw init.error;
                        }

                        try {
                            // A failure while refreshing the application after synchronization is
                            // only logged and does not fail the start.
                            PosApplication.controller.refreshAfterSynchronization();
                        } catch (Throwable e) {
                            getLogger().log(Level.SEVERE, "[TRunPosPremiumSynchronized.firstSynchronization] " + e.getMessage(), e);
                        }
                    }

                } catch (OperationCancelledException e) {
                    // Cancellation becomes a ConfigException saying the operation was interrupted.
                    throw new ConfigException("Operacja przerwana");
                } finally {
                    // The continuous sync thread is created here only if initialize did not create
                    // it. It is started in this finally, so it runs even when the first
                    // synchronization fails.
                    if (workerThread == null) {
                        syncTask = PendingJobHandler.createContinuousSync(this, maxRetries, getStationId());
                        workerThread = new Thread(syncTask, "Ciągła synchronzacja danych");
                    }
                    workerThread.start();
                }
            }
        } finally {
            // worker is created only in initialize, so initialize must be called before this
            // method.
            if (!worker.isAlive()) {
                worker.start();
            }
        }
    }

    /**
     * In remote mode, a configuration failure is only printed here. The continuous sync thread is
     * built but not started until startSynchronization.
     */
    @Override
    public void initialize(StartMode mode, UpdateCallback dbCallback) {
        if (isRemoteEnabled()) {
            try {
                configureDataUpdater(config);
            } catch (ConfigException e) {
                e.printStackTrace();
            }
            syncTask = PendingJobHandler.createContinuousSync(this, maxRetries, getStationId());
            workerThread = new Thread(syncTask, "Ciągła synchronzacja danych");
            workerThread.setPriority(Thread.NORM_PRIORITY - 1);
        }

        // The update job gets the caller's callback and the shared retry count.
        loader = new PendingTaskHandler(this, maxRetries, dbCallback);
        worker = new Thread(loader, "Aktualizacja");
        worker.setPriority(Thread.NORM_PRIORITY - 1);

        // Without remote mode, updates start at once. With remote mode, they wait for
        // startSynchronization.
        if (!isRemoteEnabled())
            worker.start();
    }

	@Override
    public boolean runFullSynchronization(DbSettings sessionParams) throws ConfigException {
        if (isRemoteEnabled()) {
            try {
                configureDataUpdater(config);
            } catch (ConfigException e) {
                e.printStackTrace();
                throw new ConfigException("Wystąpił problem z wczytywaniem informacji o magazynie z bazy. Spróbuj wyłączyć obsługę magazynów.");
            }

            try {
                // Continuous sync is paused so it does not run alongside the full synchronization.
                // The finally resumes it after success, failure or cancellation. syncTask must
                // already exist, which initialize guarantees in remote mode.
                syncTask.pause();
                if (sessionParams != null) {
                    PendingJobHandler restart = PendingJobHandler.createFullSync(this, sessionParams, currentDocumentId);
                    Thread restartThread = new Thread(restart, "Pe\u0147\u0101na synchronizacja danych");
                    restartThread.setPriority(Thread.NORM_PRIORITY - 1);
                    restartThread.start();

                    // Blocks until the full-sync job signals completion, then rethrows any error
                    // it recorded.
                    sessionParams.waitForCompletion();
                    if (restart.error != null) {
                        throw restart.error;
                    }
                }
            } catch (OperationCancelledException e) {
                throw new ConfigException("Operacja przerwana");
            } finally {
                syncTask.resume();
            }
            return true;
        }
        return false;
    }

	@Override
	public DataRecord deleteUnitName(ObjectId recordId)
			throws ConfigException, DbTransactionException {
		DataRecord rec = null;
        if (isRemoteEnabled()) {
            // Remote mode refuses the delete while offline and otherwise deletes through the local
            // source.
            if (DocumentCopier.isOffline()) {
                throw new ConfigException("Nie można usunąć jednostki miary gdy praca w trybie offline");
            }
            try {
                rec = UnitNameDbLib.delete(recordId, getLocalSource().getConnection(), true);
            } catch (DatabaseException e) {
                throw new ConfigException(e.getLocalizedMessage(), e);
            } catch (CommitException e) {
                // In this branch a commit failure becomes ConfigException. In the standalone
                // branch below it becomes DbTransactionException.
                throw new ConfigException(e.getLocalizedMessage(), e);
            }
        } else {
            try {
                rec = UnitNameDbLib.delete(recordId, getMainConnection(), true);
            } catch (DatabaseException e) {
                throw new ConfigException(e.getLocalizedMessage(), e);
            } catch (CommitException e) {
                throw new DbTransactionException(e.getLocalizedMessage(), e);
            }
        }
        // Listeners registered for UNIT_NAME get the deleted record as a cursor, with the
        // operation flag false. If none is registered, notifyListeners closes the cursor.
        notifyListeners(DataUtils.toCursor(rec), DbChangeType.UNIT_NAME, false);

        return rec;
	}

    @Override
    public DataRecord getUnitName(ObjectId recordId)
            throws ConfigException {
        try {
            return UnitNameDbLib.get(recordId, getMainConnection(), getDbSettings(), true);
        } catch (DatabaseException e) {
            throw new ConfigException(e.getLocalizedMessage(), e);
        }
    }

	public ResultCursor loadUnitNames()
			throws ConfigException {
		try {
			// Loads every unit name from the main connection as a cursor.
			return UnitNameDbLib.loadAll(getMainConnection(), getDbSettings());
		} catch (DatabaseException e) {
			throw new ConfigException(e.getLocalizedMessage(), e);
		}
	}

    ResultCursor loadUnitNamesSince(DateSource fromDate) throws ConfigException {
        try {
            // Loads only the unit names changed since fromDate. The false flag is fixed here and
            // in loadVatRatesSince.
            return UnitNameDbLib.loadChanged(getMainConnection(), getDbSettings(), false, fromDate);
        } catch (DatabaseException e) {
            throw new ConfigException(e.getLocalizedMessage(), e);
        }
    }

	@Override
    public DataRecord saveUnitName(DataRecord productRec) throws ConfigException, DbTransactionException {
        DataRecord rec = null;
        if (isRemoteEnabled()) {
            if (DocumentCopier.isOffline()) {
                throw new ConfigException("Nie można zapisać jednostki miary gdy praca w trybie offline");
            }
            try {
                // Saves through the local source using the POS code and the current write mode.
                // Commit failures become DbTransactionException in both branches.
                rec = UnitNameDbLib.save(productRec, getLocalSource().getConnection(), getPosCode(), getWriteMode(), false, true);
            } catch (DatabaseException e) {
                throw new ConfigException(e.getLocalizedMessage(), e);
            } catch (CommitException e) {
                throw new DbTransactionException(e.getLocalizedMessage(), e);
            }
        } else {
            try {
                rec = UnitNameDbLib.save(productRec, getMainConnection(), getPosCode(), getWriteMode(), false, true);
            } catch (DatabaseException e) {
                throw new ConfigException(e.getLocalizedMessage(), e);
            } catch (CommitException e) {
                throw new DbTransactionException(e.getLocalizedMessage(), e);
            }
        }
        // Notifies UNIT_NAME listeners with the saved record, as deleteUnitName does.
        notifyListeners(DataUtils.toCursor(rec), DbChangeType.UNIT_NAME, false);
        return rec;
    }

	@Override
	public void saveRecord(ObjectId productId,
                            DataRecord productRec) throws ConfigException {
		try {
			// Saves through DocNumberFormats on the main connection. Database and commit failures
			// both become ConfigException.
			DocNumberFormats.save(productId, productRec, getMainConnection(), true);
		} catch (DatabaseException e) {
			throw new ConfigException(e.getMessage(), e);
		} catch (CommitException e) {
			throw new ConfigException(e.getMessage(), e);
		}
	}

	@Override public DataRecord deleteVatRate(ObjectId rateId) throws ConfigException, DbTransactionException {
        DataRecord rec = null;
        // Same routing as deleteUnitName: local source in remote mode (refused offline), main
        // connection otherwise. Here commit failures become DbTransactionException in both
        // branches.
        if (isRemoteEnabled()) {
            if (DocumentCopier.isOffline()) {
                throw new ConfigException("Nie można usunąć stawki vat gdy praca w trybie offline");
            }
            try {
                rec = VatRateDao.delete(rateId, getLocalSource().getConnection());
            } catch (DatabaseException e) {
                throw new ConfigException(e.getLocalizedMessage(), e);
            } catch (CommitException e) {
                throw new DbTransactionException(e.getLocalizedMessage(), e);
            }
        } else {
            try {
                rec = VatRateDao.delete(rateId, getMainConnection());
            } catch (DatabaseException e) {
                throw new ConfigException(e.getLocalizedMessage(), e);
            } catch (CommitException e) {
                throw new DbTransactionException(e.getLocalizedMessage(), e);
            }
        }
        // VAT_RATE listeners get the deleted rate, and the cursor is closed when none is
        // registered.
        notifyListeners(DataUtils.toCursor(rec), DbChangeType.VAT_RATE, false);
        return rec;
	}

    @Override
    public DataRecord getVatRate(ObjectId rateId) throws ConfigException {
        try {
            // VAT rate lookups by id, symbol and key all read the main connection with the current
            // settings.
            return VatRateDao.get(rateId, getMainConnection(), getDbSettings(), true);
        } catch (DatabaseException e) {
            throw new ConfigException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public DataRecord getVatRateBySymbol(String rateSymbol) throws ConfigException {
        try {
            return VatRateDao.getBySymbol(rateSymbol, getMainConnection(), getDbSettings(), true);
        } catch (DatabaseException e) {
            throw new ConfigException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public DataRecord getVatRateByKey(VatRateKey date) throws ConfigException {
        try {
            return VatRateDao.getByKey(date, getMainConnection(), getDbSettings(), true);
        } catch (DatabaseException e) {
            throw new ConfigException(e.getLocalizedMessage(), e);
        }
    }

	public ResultCursor loadVatRates()
			throws ConfigException {
		try {
			return VatRateDao.loadAll(getMainConnection(), getDbSettings());
		} catch (DatabaseException e) {
			throw new ConfigException(e.getLocalizedMessage(), e);
		}
	}

    ResultCursor loadVatRatesSince(DateSource fromDate) throws ConfigException {
        try {
            // Loads only the rates changed since fromDate, with the same fixed false flag as the
            // unit-name variant.
            return VatRateDao.loadChanged(getMainConnection(), getDbSettings(), false, fromDate);
        } catch (DatabaseException e) {
            throw new ConfigException(e.getLocalizedMessage(), e);
        }
    }

	@Override
    public DataRecord saveVatRate(DataRecord rate) throws ConfigException, DbTransactionException {
        DataRecord rec = null;
        if (isRemoteEnabled()) {
            if (DocumentCopier.isOffline()) {
                throw new ConfigException("Nie można zapisać stawki vat gdy praca w trybie offline");
            }
            try {
                rec = VatRateDao.save(rate, getLocalSource().getConnection(), getPosCode(), getWriteMode(), false, true);
            } catch (DatabaseException e) {
                throw new ConfigException(e.getLocalizedMessage(), e);
            } catch (CommitException e) {
                throw new DbTransactionException(e.getLocalizedMessage(), e);
            }
        } else {
            try {
                rec = VatRateDao.save(rate, getMainConnection(), getPosCode(), getWriteMode(), false, true);
            } catch (DatabaseException e) {
                throw new ConfigException(e.getLocalizedMessage(), e);
            } catch (CommitException e) {
                throw new DbTransactionException(e.getLocalizedMessage(), e);
            }
        }
        // Notifies VAT_RATE listeners with the saved rate.
        notifyListeners(DataUtils.toCursor(rec), DbChangeType.VAT_RATE, false);
        return rec;
    }

    @Override
    public boolean checkPassword(ObjectId operatorId, String password, String login, String operatorsRole) throws OperatorAuthException {
        String pass = password;
        String log = login;
        // Password checks are case-insensitive unless the config says otherwise.
        boolean matchCase = false;

        DbConnection conn = null;
        try {
            conn = getMainConnection();
            // Any non-zero integer turns case-sensitive matching on: "1" gives true and "0" gives
            // false. A missing or empty value, an unparsable one such as "abc", or a failed read
            // leaves it false.
            String val = PosConfigDb.getValue(conn, ConfigParamName.PasswordCaseSensitive, "_pcm", false);
            if(val != null && val.length() > 0)
                matchCase = Integer.parseInt(val) != 0;
        } catch(Throwable th) {
        } finally {
            // The connection fetched for this single read is released here, whether or not the
            // read succeeded.
            if(conn != null)
                conn.release();
        }
        // The credential check itself is delegated, using the case-sensitivity found above.
        return DocumentCopier.checkPassword(operatorId, pass, log, operatorsRole, matchCase);
    }

    @Override
    public void setProcessStatus(String processName, ProcessStatus status) {

    }

    /**
     * Each listener whose change type matches gets the same cursor; this runs under the instance
     * lock, so callbacks execute while the lock is held.
     */
    synchronized void notifyListeners(ResultCursor result, DbChangeType objectType, boolean operation) {
        Boolean found = false;
        for (int i = 0; i < listeners.size(); i++) {
            DbListener listener = listeners.get(i);
            if (listener.getChangeType() == objectType) {
                found = true;
                listener.onChange(result, operation);
            }
        }
        // When no listener matches, the cursor is closed here. When one or more match, they take
        // over closing it.
        if (!found) {
            // nikt nie zainteresowany wynikami...
            result.close();
        }
    }

    /**
     * Stores the error before calling the handler, so a handler set later through setErrorCallback
     * still receives it.
     */
    synchronized void setError(Exception error) {
        this.lastError = error;
        if (errorHandler != null) {
            errorHandler.onError(error);
        }
    }

    @Override
    public synchronized void setErrorCallback(DbCallback callback) {
        this.errorHandler = callback;
        // A newly set callback is given the last stored error straight away.
        if (errorHandler != null && lastError != null) {
            errorHandler.onError(lastError);
        }
    }

    synchronized int getListenerCount() {
        return listeners.size();
    }

    synchronized DbListener getListener(int index) throws Exception {
        // Rejects negative indexes and indexes at or past the list size with a generic Exception.
        if (index < 0 || index >= listeners.size()) {
            throw new Exception("Indeks listenera spoza zakresu");
        }
        return listeners.get(index);
    }

    /**
     * Both accessors for the updating flag share the instance lock, so its value is consistent
     * across threads.
     */
    synchronized boolean isUpdating() {
        return updating;
    }

    synchronized void setUpdating(boolean updating) {
        this.updating = updating;
    }

    ConnectionHolder getPrimarySource() {
        return localSyncDb;
    }

    // Reconnects the local source if needed and re-reads the database version after a fresh connection.
    ConnectionHolder getLocalSource() {
        if (localSource != null) {
            // The connection state is sampled before and after the reconnect attempt to detect a
            // fresh connection.
            boolean before = localSource.isConnected();
            reconnectIfNecessary(localSource);
            boolean after = localSource.isConnected();
            // Only a false-to-true change triggers a re-read of the version. A failed re-read is
            // ignored and keeps the previous version.
            if (!before && after) {
                try {
                    dbVersion = DbVersionResolver.resolve(localSource.getConnection(), true);
                } catch (Throwable th) {
                }
            }
        }
        return localSource;
    }

    ConnectionHolder getMasterSource() {
        // Reconnects the master source on demand before returning it.
        reconnectIfNecessary(masterSource);
        return masterSource;
    }

    ConnectionHolder getSecondarySource() {
        // Reconnects the secondary source on demand, as getMasterSource does.
        reconnectIfNecessary(connectionSource);
        return connectionSource;
    }

    ConnectionHolder getTertiarySource() {
        return mainDb;
    }

    @Override
    public ObjectId closeShift(DataRecord shiftRec,
                                       boolean closeDay) throws ConfigException {
        DataRecord rec = null;


        // Adds PosId, taken from this station's configured POS number, to the caller's shift
        // record before closing.
        DataMap posDef = new DataMap();
        int posId = PosApplication.getPosConfig().getPosNumber();
        posDef.put("PosId", getDbSettings().getObjectId(posId));
        rec = DataUtils.merge(shiftRec, posDef);
        ObjectId result = null;
        // closeDay selects SHIFT_STATUS_DAY_CLOSED; otherwise SHIFT_STATUS_CLEARED is used.
        ShiftStatus status = closeDay ? ShiftStatus.SHIFT_STATUS_DAY_CLOSED: ShiftStatus.SHIFT_STATUS_CLEARED;
        // With central shifts on and the station online, the shift is closed on the master
        // database. The status is then written to both master and main, so the local copy matches.
        if (isCentralShiftEnabled() && !DocumentCopier.isOffline()) {
            // uruchom na danych centralnych
            try {
                result = ShiftDbLib.closeShift(getMasterSource().getConnection(), rec, closeDay, getPosCode(), getDbSettings(), true, true);
                DocumentCopier.setShiftStatus(getMasterSource().getConnection(), rec.getId("shiftid"), DocumentCopier.toStatusCode(status), true);
                DocumentCopier.setShiftStatus(getMainConnection(), rec.getId("shiftid"), DocumentCopier.toStatusCode(status), true);
                return result;
            } catch (DataAccessException e) {
                throw new ConfigException(e.getMessage(), e);
            } catch (DatabaseException e) {
                throw new ConfigException(e.getMessage(), e);
            }
        } else {
            try {
                // Otherwise the shift is closed and its status written on the main connection
                // only.
                result = ShiftDbLib.closeShift(getMainConnection(), rec, closeDay, getPosCode(), getDbSettings(), true, true);
                DocumentCopier.setShiftStatus(getMainConnection(), rec.getId("shiftid"), DocumentCopier.toStatusCode(status), true);
                return result;
            } catch (DataAccessException e) {
                throw new ConfigException(e.getMessage(), e);
            } catch (DatabaseException e) {
                throw new ConfigException(e.getMessage(), e);
            }
        }
    }

    @Override
    public RecordList getShiftOpeningPayments(DateSource shiftStartDate,
			int openingDocType, LoadCallback callback)
			throws ConfigException {
		DbConnection conn = null;
		// With central shifts on and the station online, continuous sync is flushed before reading
		// the remote connection; otherwise the main connection is read.
		if (isCentralShiftEnabled() && !DocumentCopier.isOffline()) {
			syncTask.flush();
			conn = getDbConnection();
		} else {
			conn = getMainConnection();
		}
		try {
			return PaymentDocumentDbLib.getOpeningPayments(shiftStartDate, openingDocType,
                    conn, false);
		} catch (DatabaseException e) {
			e.printStackTrace();
			throw new ConfigException(
					"Błąd podczas odczytu dokumentu płatności otwarcia zmiany",
					e);
		} catch (DbOperationException e) {
			e.printStackTrace();
			throw new ConfigException(
					"Błąd podczas odczytu dokumentu płatności otwarcia zmiany",
					e);
		} catch (DataAccessException e) {
			e.printStackTrace();
			throw new ConfigException(
					"Błąd podczas odczytu dokumentu płatności otwarcia zmiany",
					e);
		} finally {
			// The chosen connection is released on every path.
			conn.release();
		}
	}

    @Override
    public DataRecord getSessionInfo(ObjectId sessionId, LoadCallback callback,
                        boolean isClosedOrCurrent) throws SessionException, ConfigException {
        DbConnection conn = null;
        // Chooses the connection the same way as getShiftOpeningPayments, flushing continuous sync
        // first when reading remotely.
        if (isCentralShiftEnabled() && !DocumentCopier.isOffline()) {
            syncTask.flush();
            conn = getDbConnection();
        } else {
            conn = getMainConnection();
        }
        try {
            return ShiftDbLib.getSession(conn, sessionId, false, isClosedOrCurrent);
        } catch (SessionException e) {
            // A session error is rethrown as a new SessionException without the original message
            // or cause.
            throw new SessionException();
	} catch (DatabaseException e) {
			e.printStackTrace();
			throw new ConfigException(
					"Błąd podczas odczytu informacji o sesji", e);
		} finally {
			// Releases the connection after success or failure.
			conn.release();
		}
	}

}
