/*
 * Implements DbController for a back-office application over one primary connection source and,
 * with the three-argument constructor, a second one. The INI constructors read the driver class,
 * connect string, user name, serial number, cursor limit and timeout from a section, open a
 * DataSource2, then initialise DocumentRepository with the id converter. Most public methods take
 * a connection from acquireConnection, hand it to a static DAO or repository call, and rethrow
 * that call's checked exceptions as ConfigException with the message and cause kept. Listing
 * methods drain a cursor into a DataList or array and close it in a finally block, while the open*
 * methods return the cursor still open. The accessors at the end give DataCopier and
 * PendingJobHandler both sources, the signing user name and the POS of the newest session.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.pcpos7.application.main.MainApplication;
import unnamed.DataAccessException;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataUtils;
import unnamed.DateSource;
import unnamed.DbConnection;
import unnamed.DbException;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.LoadCallback;
import unnamed.ConfigException;
import unnamed.ObjectId;
import unnamed.RecordList;
import unnamed.ResultCursor;
import unnamed.InvoiceDao;
import unnamed.DocumentException;
import unnamed.PosConverter;
import unnamed.UnsupportedDocumentTypeException;
import unnamed.DataMapper;
import unnamed.ConversionException;
import unnamed.DocumentType;
import unnamed.ShiftStatus;
import unnamed.DbController;
import unnamed.IniReadException;
import unnamed.IniReader;
import unnamed.PosInfo;
import unnamed.PosGroupInfo;
import unnamed.PosValidationException;
import unnamed.QueryException;
import pl.com.galnolix.pos72db.DocNumberFormats;
import pl.com.galnolix.pos72db.DocumentDao;
import pl.com.galnolix.pos72db.DocumentRepository;
import pl.com.galnolix.pos72db.PosDao;
import pl.com.galnolix.pos72db.PosGroupDao;
import pl.com.galnolix.pos72db.PosRepository;
import pl.com.galnolix.pos72db.ReceiptDao;
import pl.com.galnolix.pos72db.VatRateDao;

/**
 * Uproszczony kontroler bazy danych PosPremium dla aplikacji PosAdmin.
 */
class PosPremiumDbController implements DbController {

    /**
     * The primary source that every query here runs on. It stays null only with the no-argument
     * constructor. listSessions, readSession and readOperator check for null and throw a
     * ConfigException. The other methods go straight to acquireConnection, which dereferences it
     * without a check.
     */
    private DataSource2 dataSource = null;
    /**
     * Passed to DataSource2.create when a source is opened. The INI constructor overwrites it from
     * NewDbResourceTimeout before opening the primary source. The three-argument constructor runs
     * that constructor first, so the secondary source is created with the primary section's
     * timeout, and the secondary section's timeout key is never read.
     */
    private int resourceTimeout = 10000;

    /**
     * Leaves both sources and whomp null. On such an instance release does nothing, and the
     * null-checking methods report that the controller was not initialised.
     */
    PosPremiumDbController() {
    }

    /**
     * Reads the keys of iniSection in a fixed order. Each read helper turns a failed read into a
     * DbException, so a missing required key ends construction before any connection is opened.
     * Only NewDbResourceTimeout may be absent.
     */
    PosPremiumDbController(IniReader ini, String iniSection) throws DbException {
        String drivers = readDrivers(ini, iniSection);
        String connectString = readConnectString(ini, iniSection);
        String userName = readUserName(ini, iniSection);
        String serialNo = readSerialNo(ini, iniSection);
        int maxCursors = readMaxCursors(ini, iniSection);
        // Must come before openConnection, because DataSource2.create takes the value of this
        // field rather than a parameter.
        resourceTimeout = readTimeout(ini, iniSection);
        // The first flag turns integrated security off. The last flag, true, makes openConnection
        // swallow a failed connect, so construction still succeeds with an unconnected source when
        // the server cannot be reached.
        this.dataSource = openConnection(false, maxCursors, connectString, userName, serialNo, drivers, "[PosAdmin-DB_REMOTE]", true);
        // Runs once per INI construction, after the primary source exists, and gives
        // DocumentRepository the same converter that the sources use.
        DocumentRepository.init(getIdConverter());
    }

    /** The database the data is copied and synchronised into (see getSecondarySource); null without one. */
    private DataSource2 secondarySource = null;
    /**
     * Set only by the three-argument constructor, from the UserName of the primary section, so it
     * holds the same name the primary source logs in with. It stays null with the other
     * constructors.
     */
    private String whomp = null;

    /**
     * As the INI constructor, with a second database: the one secondarySection of the same file
     * names (the same keys), which DataCopier and PendingJobHandler bring level with this
     * controller's; the UserName of iniSection signs what is copied.
     */
    PosPremiumDbController(IniReader ini, String iniSection, String secondarySection) throws DbException {
        // Opens the primary source and sets resourceTimeout first. If this throws, there is
        // nothing opened yet to release.
        this(ini, iniSection);
        try {
            // Read again from the primary section, not from secondarySection, so the copied data
            // is signed with the primary user.
            whomp = readUserName(ini, iniSection);
            // Every connection key, the cursor limit and the driver class come from
            // secondarySection. The timeout is the one already taken from the primary section, and
            // connect failures are swallowed here as well.
            secondarySource = openConnection(false, readMaxCursors(ini, secondarySection),
                    readConnectString(ini, secondarySection), readUserName(ini, secondarySection),
                    readSerialNo(ini, secondarySection), readDrivers(ini, secondarySection), "[PosAdmin-DB_SECONDARY]", true);
        } catch (RuntimeException e) {
            // A runtime exception while opening the second source would otherwise leave the
            // primary source open in a half-built object. release closes that primary source
            // before the exception is rethrown.
            release();
            throw e;
        }
    }

    /**
     * Constant tag placed after the method tag in every DbException message built here.
     */
    final private String logPrefix() {
        return "[PosAdmin]";
    }

    /**
     * Delegates to ApplicationContext. Several methods below call
     * ApplicationContext.getIdConverter() directly, which reaches the same converter.
     */
    IdConverter getIdConverter() {
        return ApplicationContext.getIdConverter();
    }

    @Override
    public DataRecord readFormula(ObjectId formulaId) throws ConfigException {
        // Maps a QueryException to a ConfigException with the same message and cause. Most methods
        // below repeat this mapping for their own checked exceptions.
        try {
            return DocumentDao.readFormula(formulaId, acquireConnection(), true);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public void copyDocument(ObjectId fromDocumentId, ObjectId toDocumentId) throws ConfigException {
        try {
            // Delegates the whole copy, from one document id to another, to DocumentRepository on
            // a connection taken from the primary source.
            DocumentRepository.copyDocument(fromDocumentId, toDocumentId, getIdConverter(), acquireConnection(), true);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    // Wczytuje klasę sterownika i tworzy źródło połączeń z bazą.
    private DataSource2 openConnection(
            boolean IntegratedSecurity, int MaxCursors, String connectString, String userName, String SerialNo,
            String drivers, String userFrom, boolean ignoreInitException) throws DbException {


        try {
            // Loads the class named by the Drivers key so that the driver is available before the
            // source connects. A missing class gives an HTML-formatted DbException that names the
            // library through ApplicationContext.libraryName.
            Class.forName(drivers);
        } catch (ClassNotFoundException e) {
            throw new DbException(
                    "<HTML>[TPosPremiumDbController:getDbConnection]"
                    + logPrefix()
                    + "Błąd podczas łączenia się z bazą PosPremium.<br>"
                    + "Nie można było wczytać biblioteki: " + ApplicationContext.libraryName(drivers) + ".<br> Sprawdź czy jest w katalogu", e);
        }


        // Fixed here and not read from the INI file.
        int testNetworkTimeout = 2; // czas oczekiwania na test połączenia


        // The source is built with the controller's converter, the cursor limit, the security
        // flag, the log tag in userFrom, and the current resourceTimeout.
        DataSource2 dataSource2
                = DataSource2.create(getIdConverter(), MaxCursors, IntegratedSecurity, userFrom, resourceTimeout);

        dataSource2.setTestTimeout(testNetworkTimeout);

        // The provider gets this controller and the credentials. It must be set before connect(),
        // which is the first step that uses it.
        dataSource2.setConnectionProvider(new ConnectionProvider(this, connectString, userName, SerialNo));
        try {
            // Any exception from connect is caught here. When ignoreInitException is true, which
            // both call sites pass, it is dropped and the unconnected source is still returned.
            // When it is false, the exception is wrapped in a DbException.
            dataSource2.connect();
        } catch (Exception e) {
            if (!ignoreInitException) {
                throw new DbException("[TPosPremiumDbController:<init>]"
                        + logPrefix()
                        + " Błąd podczas łączenia z bazą PosPremium: " + e.getMessage(), e);
            }
        }

        return dataSource2;
    }

    /**
     * Both IniReadException and any other exception from getInt become the same DbException naming
     * MaxCursors, so the caller sees a single error type.
     */
    private int readMaxCursors(IniReader ini, String iniSection) throws DbException {
        try {
            return ini.getInt(iniSection, "MaxCursors");
        } catch (IniReadException e) {
            throw new DbException("[TPosPremiumDbController:<init>]"
                    + logPrefix()
                    + " Błąd odczytu parametru konfiguracyjnego <MaxCursors>", e);
        } catch (Exception e) {
            throw new DbException("[TPosPremiumDbController:<init>]"
                    + logPrefix()
                    + " Błąd odczytu parametru konfiguracyjnego <MaxCursors>", e);
        }
    }

    /**
     * Only IniReadException is mapped here. Any other exception from getString passes through
     * unchanged, and readUserName behaves the same way.
     */
    private String readSerialNo(IniReader ini, String iniSection) throws DbException {
        try {
            return ini.getString(iniSection, "SerialNo");
        } catch (IniReadException e) {
            throw new DbException("[TPosPremiumDbController:<init>]"
                    + logPrefix()
                    + "Baza zdalna - Błąd odczytu parametru konfiguracyjnego <SerialNo>", e);
        }
    }

    private String readUserName(IniReader ini, String iniSection) throws DbException {
        try {
            return ini.getString(iniSection, "UserName");
        } catch (IniReadException e) {
            throw new DbException("[TPosPremiumDbController:<init>]"
                    + logPrefix()
                    + " Błąd odczytu parametru konfiguracyjnego <UserName>", e);
        }
    }

    /**
     * Like readMaxCursors, any exception from the read becomes a DbException naming ConnectString.
     */
    private String readConnectString(IniReader ini, String iniSection) throws DbException {
        try {
            return ini.getString(iniSection, "ConnectString");
        } catch (IniReadException e) {
            throw new DbException("[TPosPremiumDbController:<init>]"
                    + logPrefix()
                    + " Błąd odczytu parametru konfiguracyjnego <ConnectString>", e);
        } catch (Exception e) {
            throw new DbException("[TPosPremiumDbController:<init>]"
                    + logPrefix()
                    + " Błąd odczytu parametru konfiguracyjnego <ConnectString>", e);
        }
    }

    /**
     * Any exception while reading Drivers becomes a DbException naming that key.
     */
    private String readDrivers(IniReader ini, String iniSection) throws DbException {
        try {
            return ini.getString(iniSection, "Drivers");
        } catch (IniReadException ex) {
            throw new DbException("[TPosPremiumDbController:<init>]"
                    + logPrefix()
                    + " Błąd odczytu parametru konfiguracyjnego <Drivers>", ex);
        } catch (Exception e) {
            throw new DbException("[TPosPremiumDbController:<init>]"
                    + logPrefix()
                    + "Błąd odczytu parametru konfiguracyjnego <Drivers>", e);
        }
    }

    /**
     * Never throws for a missing key. getIntOrDefault returns 10000, the same value as the field's
     * initial value.
     */
    private int readTimeout(IniReader ini, String iniSection) {
        String paramName = "NewDbResourceTimeout";
        int defValue = 10000;
        return ini.getIntOrDefault(iniSection, paramName, defValue);
    }

    @Override
	public DataRecord readReceipt(ObjectId receiptId) throws ConfigException {
		try {
			// The lookup goes through PosGroupDao.readPosGroup, so the record returned is whatever
			// that call finds for receiptId.
			return PosGroupDao.readPosGroup(
					ApplicationContext.getIdConverter(),
					receiptId, 
					acquireConnection()
			);
		} catch (QueryException ex) {
			throw new ConfigException(ex.getMessage(), ex);
		}
	}

    @Override
	public ResultCursor openReceiptCursor(ObjectId receiptId) throws ConfigException {
		try {
			// Returns the cursor open. The caller owns it and must close it. Both query and
			// data-access failures become a ConfigException.
			return PosGroupDao.openPosGroupCursor(
					ApplicationContext.getIdConverter(),
					receiptId, 
					acquireConnection()
			);
		} catch (QueryException ex) {
			throw new ConfigException(ex.getMessage(), ex);
		} catch (DataAccessException ex) {
			throw new ConfigException(ex.getMessage(), ex);
		}
	}

    @Override
	public DataRecord readCashDocument(ObjectId docId) throws ConfigException {
		try {
			// Reads through PosDao.readPos with the given id.
			return PosDao.readPos(
					ApplicationContext.getIdConverter(),
					docId, 
					acquireConnection()
			);
		} catch (QueryException ex) {
			throw new ConfigException(ex.getMessage(), ex);
		}
	}

    @Override
    public DataRecord readDocumentDefault(ObjectId documentId) throws ConfigException {
        try {
            // Catching Throwable means that even runtime exceptions and errors from the read reach
            // the caller as a ConfigException.
            return ReceiptDao.readReceipt(documentId, false, acquireConnection(), true);
        } catch (Throwable ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    /**
     * Synchronized, so concurrent callers take connections from the primary source one at a time.
     * Most methods pass the connection straight into a DAO call. Only readSession and
     * getDefaultDocument close the connection they take, and readSession gets its connection from
     * dataSource directly.
     */
    synchronized DbConnection acquireConnection() throws ConfigException {
        return dataSource.getConnection();
    }

    @Override
    public void release() {
        // Closes the primary source only. The null check lets release run on an instance built
        // with the no-argument constructor.
        if (dataSource != null) {
            dataSource.close();
        }
    }

    @Override
    public RecordList listSessions() throws ConfigException {
        if (dataSource == null) {
            throw new ConfigException("Kontroler bazodanowy dla PosAdmin nie został zainicjowany");
        } else {
            // Passes an empty string as the second argument to DbHelper.listSessions along with
            // the converter.
            return DbHelper.listSessions(acquireConnection(), "", ApplicationContext.getIdConverter(), true);
        }

    }

    @Override
    public DataRecord readSession(ObjectId sessionId, DateSource operDate, LoadCallback loadCallback) throws ConfigException {
        if (dataSource == null) {
            throw new ConfigException("Kontroler bazodanowy dla PosAdmin nie został zainicjowany");
        } else {
            // Taken from dataSource directly rather than through acquireConnection, and closed in
            // the finally block whatever happens.
            DbConnection connection = dataSource.getConnection();
            try {
                return DbHelper.readSession(connection, sessionId, operDate, loadCallback);
            } catch (Exception ex) {
                // Any failure is printed and replaced by a ConfigException with a fixed message
                // and no cause. The original exception is visible only in the printed trace.
                ex.printStackTrace();
                throw new ConfigException("Błąd podczas odczytu informacji o sesji");
            } finally {
                connection.close();
            }
        }

    }

    @Override
    public DataRecord readOperator(ObjectId operatorId) throws ConfigException {
        if (dataSource == null) {
            throw new ConfigException("Kontroler bazodanowy dla PosAdmin nie został zainicjowany");
        } else {
            // Same null guard as listSessions, then a direct delegation to PremiumOperatorDb.
            return PremiumOperatorDb.readOperator(acquireConnection(), operatorId, true);
        }
    }

    @Override
    public RecordList listReceiptsBetween(ObjectId posId, DateSource fd, DateSource td, List<ObjectId> codes) throws ConfigException {
        DbConnection dbConnection = acquireConnection();
        DataList list = new DataList(FieldType.STRUCT);
        // Opened outside the try, so a failure while opening is not converted here. Only failures
        // while reading rows become a ConfigException.
        ResultCursor rs = DbHelper.openReceipts(posId, fd, td, codes, dbConnection, true);
        try {
            // Copies every row into the DataList in cursor order. An empty result gives an empty
            // list rather than null.
            while (rs.next()) {
                list.add(rs.getRecord());
            }
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } finally {
            // Runs even when next or getRecord fails, so the cursor never outlives the method.
            rs.close();
        }

        return list;
    }

    @Override
    public RecordList listReceiptsInRange(ObjectId posId, DateSource fd, DateSource td) throws ConfigException {
        DbConnection dbConnection = acquireConnection();
        DataList list = new DataList(FieldType.STRUCT);
        ResultCursor rs = null;
        try {
            // Reads the rows from InvoiceDao.openInvoices. A failure to open the cursor is
            // converted before the reading loop starts.
            rs = InvoiceDao.openInvoices(posId, fd, td, dbConnection, true);
        } catch (QueryException ex1) {
            throw new ConfigException(ex1.getMessage(), ex1);
        }
        try {
            while (rs.next()) {
                list.add(rs.getRecord());
            }
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } finally {
            rs.close();
        }

        return list;
    }

    @Override
    public DataRecord readInvoice(ObjectId fakturaId) throws ConfigException {
        try {
            return InvoiceDao.readInvoice(fakturaId, acquireConnection(), true);
        } catch (QueryException ex) {
            // Prints the trace before wrapping, unlike the other readers.
            ex.printStackTrace();
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public RecordList listInvoices(ObjectId posId, DateSource fd, DateSource td, List<ObjectId> codes) throws ConfigException {
        DbConnection dbConnection = acquireConnection();
        DataList list = new DataList(FieldType.STRUCT);
        ResultCursor rs;
        try {
            // Unlike listReceiptsInRange, this passes the codes list to DocumentDao.openInvoices,
            // with the connection as the first argument.
            rs = DocumentDao.openInvoices(dbConnection, posId, fd, td, codes, true);
        } catch (QueryException ex1) {
            throw new ConfigException(ex1.getMessage(), ex1);
        }
        try {
            while (rs.next()) {
                list.add(rs.getRecord());
            }
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } finally {
            rs.close();
        }

        return list;
    }

    @Override
    public RecordList readDocumentRecords(ObjectId documentId, ShiftStatus type) throws ConfigException {
        // The ShiftStatus value is passed through to DbHelper.readRecords unchanged.
        return DbHelper.readRecords(acquireConnection(), documentId, type, true);
    }

    @Override
    public DataRecord readDocumentBasic(ObjectId documentId) throws ConfigException {
        try {
            return DocumentDao.readBasic(acquireConnection(), documentId, true);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }

    }

    @Override
    public ShiftStatus readShiftStatus(ObjectId documentId) throws ConfigException {
        try {
            // decode must return at least two parts. The second part is taken as the POS number,
            // so if decode returned {7, 3}, posId would be toObjectId(3).
            int[] idParts = ApplicationContext.getIdConverter().decode(documentId);
            ObjectId posId = ApplicationContext.getIdConverter().toObjectId(idParts[1]);
            ApplicationContext.getIdConverter().toObjectId(idParts[0]);
            // The status is looked up by both that POS id and the original documentId.
            return DbHelper.readShiftStatus(acquireConnection(), posId, documentId, true);
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public ResultCursor listVatRates() throws ConfigException {

        try {
            return VatRateDao.openVatRates(acquireConnection(), ApplicationContext.getIdConverter());
        } catch (QueryException ex) {
            // Wraps with the localized message, unlike the other methods.
            throw new ConfigException(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public DataRecord readCompanyData() throws ConfigException {
        // Delegates to ConfigDataSync with the flag set to false and adds no exception mapping.
        return ConfigDataSync.readCompanyData(acquireConnection(), false);
    }

    @Override
    public PosInfo[] listPos() throws ConfigException {
        try {
        	ArrayList<PosInfo> list = new ArrayList<>();
            DataRecord rec;
            ResultCursor cur = PosDao.listPos(
            		ApplicationContext.getIdConverter(),
                    acquireConnection(),
                    true);
            try {
                // Keeps only rows whose IsDeleted is false. Each kept row is turned into a PosInfo
                // by PosConverter, and a conversion failure becomes a ConfigException.
                while ((cur.next())) {
                    rec = cur.getRecord();
                    if(! rec.getBoolean("IsDeleted"))
                    	list.add(PosConverter.toPosInfo(rec));
                }
            } finally {
            	// Closes the cursor before the array is built, even if conversion fails partway
            	// through.
            	cur.close();
            }
            // When every row is deleted or none exist, the result is a zero-length array, never
            // null.
            return list.toArray(new PosInfo[list.size()]);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
		} catch (ConversionException ex) {
            throw new ConfigException(ex.getMessage(), ex);
		}
    }

    @Override
    public PosGroupInfo[] listPosGroups() throws ConfigException {
        try {
        	ArrayList<PosGroupInfo> list = new ArrayList<>();
            DataRecord rec;
            ResultCursor cur = PosGroupDao.listPosGroups(
            		ApplicationContext.getIdConverter(),
                    acquireConnection(),
                    true);
            try {
                while ((cur.next())) {
                    rec = cur.getRecord();
                    // Same filtering on IsDeleted as listPos. No conversion exception is caught
                    // for PosGroupInfo.
                    if(! rec.getBoolean("IsDeleted"))
                    	list.add(PosConverter.toPosGroupInfo(rec));
                }
            } finally {
                cur.close();
            }
            return list.toArray(new PosGroupInfo[list.size()]);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public RecordList listPosRecords(boolean onlyWithGroup, boolean onlyActive) throws ConfigException {
        ResultCursor cur;

        try {
            // Both filter flags go to PosRepository.openPos unchanged. The rows are copied without
            // any IsDeleted filtering.
            cur = PosRepository.openPos(acquireConnection(), onlyWithGroup, onlyActive, true);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
        DataList list = new DataList(FieldType.STRUCT);
        try {
            while (cur.next()) {
                list.add(cur.getRecord());
            }
            return list;
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } finally {
            cur.close();
        }
    }

    @Override
    public void deactivatePosGroup(ObjectId posGroupId) throws ConfigException {
        try {
            // Delegates to PosRepository on a connection from the primary source.
            PosRepository.deactivatePosGroup(acquireConnection(), posGroupId, true);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public void deletePos(ObjectId posId) throws ConfigException {
        try {
            // Delegates to PosRepository.deletePos on a connection from the primary source.
            PosRepository.deletePos(acquireConnection(), posId, true);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord readReceiptById(ObjectId docId) throws ConfigException {
        try {
            // Maps both query and document exceptions to a ConfigException.
            return DocumentDao.readReceipt(acquireConnection(), docId, true, true);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (DocumentException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord readDocumentById(ObjectId docId) throws ConfigException {
        return DbHelper.readDocument(docId, acquireConnection(), true);
    }

    @Override
    public DataRecord savePosGroupRecord(DataRecord record) throws ConfigException {
        try {
            // The primary source's name is passed with the record, so saves from this controller
            // carry that name.
            return PosRepository.savePosGroup(record, acquireConnection(), getSourceName(), true);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord savePosRecord(DataRecord record) throws ConfigException, PosValidationException {
        try {
            // A PosValidationException from savePos is not caught here and reaches the caller as
            // it is.
            DataRecord ret = PosRepository.savePos(record, acquireConnection(), getSourceName(), true);
            return ret;
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public ObjectId saveReceipt(DataRecord record) throws ConfigException {
        try {
            return DocumentDao.saveReceipt(record, acquireConnection(), getSourceName(), true);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    private String getSourceName() {
        // Always read from the primary source, so the secondary source's name never reaches a
        // save.
        return dataSource.getSourceName();
    }

    @Override
    public RecordList listPosGroupRecords(boolean onlyActive) throws ConfigException {
        ResultCursor cur;
        try {
            // The same repository call as listPosGroupsAll, but the rows are drained into a list
            // and the cursor is closed here.
            cur = PosRepository.openPosGroups(onlyActive, acquireConnection(), true);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
        DataList list = new DataList(FieldType.STRUCT);
        try {
            while (cur.next()) {
                list.add(cur.getRecord());
            }
            return list;
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } finally {
            cur.close();
        }
    }

    @Override
    public ResultCursor listDocumentRecords(ObjectId documentId) throws ConfigException {
        // Returns the DocumentLinkDb cursor for the document, left open.
        return DocumentLinkDb.openLinks(documentId, acquireConnection(), true);
    }

    @Override
    public ObjectId saveDocument(DataRecord record) throws ConfigException {
        try {
            return DocumentRepository.saveDocument(record, getIdConverter(), getSourceName(), acquireConnection(), true);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public ResultCursor openDocumentRecords(ObjectId documentId, DateSource dateTime) throws ConfigException {
        try {
            // With a date, the records are read as at that moment. With null, the current records
            // are opened instead.
            if (dateTime != null) {
                return DocumentRepository.openRecordsAt(documentId, dateTime, acquireConnection(), true);
            }
            return DocumentRepository.openRecords(documentId, acquireConnection(), true);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord readDocumentCopy(ObjectId docId) throws ConfigException {
        try {
            return DocumentDao.readCopy(docId, getIdConverter(), acquireConnection(), true);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord readDocumentAtDate(ObjectId docId, DateSource dateTime, LoadCallback loadCallback) throws ConfigException {
        try {
            return ReceiptDao.readAtDate(docId, dateTime, acquireConnection(), true);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public void linkDocuments(ObjectId docId, ObjectId sourceId) throws ConfigException {
        // Delegates to DocumentLinkDb with no exception mapping.
        DocumentLinkDb.link(docId, sourceId, acquireConnection(), true);
    }

    @Override
    public void unlinkDocuments(ObjectId docId, ObjectId sourceId) throws ConfigException {
        // The counterpart of linkDocuments, using the same argument order.
        DocumentLinkDb.unlink(docId, sourceId, acquireConnection(), true);
    }

    @Override
    public ObjectId saveDayClosure(DataRecord dayClosure) throws ConfigException {
        try {
            DataMap variables = new DataMap();
            // The PosId variable comes from the application's current POS, not from the dayClosure
            // record.
            int currentPosId = MainApplication.getInstance().getPosId();
            variables.put("PosId", getIdConverter().toObjectId(currentPosId));
            // DataUtils.withVariables combines the record with the PosId variable, and the save
            // and the status update below both use the result.
            DataRecord record = DataUtils.withVariables(dayClosure, variables);

            // The closure is written first. The shift status is updated afterwards on a connection
            // taken separately, so an exception from the update arrives after the closure has
            // already been saved.
            ObjectId dayClosureId = DocumentDao.saveDayClosure(acquireConnection(),
                    record,
                    false, getSourceName(),
                    getIdConverter(),
                    true, true);

            // aktualizuj status zmiany na zamknięty
            DbHelper.updateShiftStatus(
                    acquireConnection(),
                    record.getObjectId("shiftid"),
                    DbHelper.toStatusCode(ShiftStatus.SHIFT_STATUS_DAY_CLOSED),
                    true
            );
            return dayClosureId;
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public ResultCursor listAuditEntries(ObjectId docId, DateSource fromDate, DateSource toDate) throws ConfigException {
        try {
            // Runs on the application's audit DAO, not on this controller's connection source.
            return MainApplication.getInstance().getAuditDao().openEntries(docId, fromDate, toDate);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataMapper createPosDataMapper() {
        // The mapper gets this controller and so shares its sources.
        return new PosDataMapper(this);
    }

    @Override
    public DataMapper createDelegatingDataMapper() {
        // Wraps this controller in a ControllerDelegate before handing it to the delegating
        // mapper.
        return new DelegatingDataMapper(new ControllerDelegate(this));
    }

    @Override
    public DataMapper createDocumentDataMapper() {
        // Like createPosDataMapper, the mapper is bound to this controller.
        return new DocumentDataMapper(this);
    }

    @Override
    public DataRecord readDocumentByType(DocumentType receiptType, ObjectId docId) throws UnsupportedDocumentTypeException, ConfigException {
        try {
            // RECEIPT and FORMULA both read a receipt, PAY_IN and PAY_OUT share readCashOperation,
            // and both invoice-for-customer cases call readInvoice with the third flag true.
            // INVOICE_VAT differs only in passing false there.
            switch (receiptType) {
                case RECEIPT:
                	return ReceiptDao.readReceipt(
                			docId, 
                			false, 
                			acquireConnection(),
                			true);

                case DELETED_RECEIPT:
                	return ReceiptDao.readDeletedReceipt(
                			docId,
	                    acquireConnection(), 
	                    true);

                case RECEIPT_REFUND:
                	return ReceiptRefundDb.readRefund(
                			docId,
                			acquireConnection(), 
                			true);

                case RECEIPT_REFUND_INVOICE:
                    return DocNumberFormats.readInvoice(
                            acquireConnection(),
                            docId,
                            true,
							true);

                case INVOICE_FOR_CUSTUMER:
                    return DocNumberFormats.readInvoice(
                            acquireConnection(), docId,
							true,
							true);

				case FORMULA:
					return ReceiptDao.readReceipt(
							docId, 
							false, 
							acquireConnection(),
							true);

					
				case PAY_IN:
					return ReceiptDao.readCashOperation(
								docId,
								acquireConnection(), 
								true);
					
				case PAY_OUT:
					return ReceiptDao.readCashOperation(
								docId,
								acquireConnection(), 
								true);
					
                case INVOICE_VAT:
                    DataRecord rc = DocNumberFormats.readInvoice(
                            acquireConnection(),
                            docId,
                            false,
							true);
                    return rc;
                default:
                    // Any type without a case leaves the switch here and falls through to the
                    // throw after the try.
                    break;
            }
        } catch (Throwable ex) {
            // Catching Throwable turns every failure inside the switch into a ConfigException,
            // including runtime exceptions.
            throw new ConfigException(ex.getMessage(), ex);
        }
        // Placed outside the try so that the catch of Throwable does not turn it into a
        // ConfigException. The caller can therefore tell an unsupported type apart from a read
        // failure.
        throw new UnsupportedDocumentTypeException(" Nieobsługiwany typ dokumentu ");
    }

    @Override
    public ResultCursor openReceiptsForPos(DateSource startDate, DateSource endDate, List<ObjectId> posIds) throws ConfigException {
        try {
            // This and the following open* methods return the DAO cursor open for the caller to
            // close. Each maps data-access and query exceptions to a ConfigException.
            return ReceiptDao.openForPos(startDate, endDate, posIds, acquireConnection(), true);
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public ResultCursor openReceiptsForGroups(DateSource startDate, DateSource endDate, List<ObjectId> posGroupIds) throws ConfigException {
        try {
            return ReceiptDao.openForGroups(startDate, endDate, posGroupIds, acquireConnection(), true);
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public ResultCursor openReceiptsForStores(DateSource startDate, DateSource endDate, List<ObjectId> storeIds) throws ConfigException {
        try {
            return ReceiptDao.openForStores(startDate, endDate, storeIds, acquireConnection(), true);
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public ResultCursor listPosGroupsSimple() throws ConfigException {
        try {
            // Returns the simple group cursor straight from PosRepository.
            return PosRepository.openPosGroupsSimple(acquireConnection(), true);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public ResultCursor listPosGroupsAll() throws ConfigException {
        try {
            // Passes false for onlyActive, so the cursor covers inactive groups too.
            return PosRepository.openPosGroups(false, acquireConnection(), true);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public ResultCursor openReceiptsForPosIdAll(DateSource startDate, DateSource endDate, ObjectId posId) throws ConfigException {
        try {
            return ReceiptDao.openForPosIdAll(startDate, endDate, posId, acquireConnection(), true);
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public ResultCursor openReceiptsForPosId(DateSource startDate, DateSource endDate, ObjectId posId) throws ConfigException {
        try {
            return ReceiptDao.openForPosId(startDate, endDate, posId, acquireConnection(), true);
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public ResultCursor openAllReceipts() throws ConfigException {
        try {
            return ReceiptDao.openAll(acquireConnection(), true);
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public ResultCursor openReceiptsForPosIdRange(ObjectId posId, DateSource startDate, DateSource endDate) throws ConfigException {
        try {
            return ReceiptDao.openForPosIdRange(posId, startDate, endDate, acquireConnection(), true);
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public ResultCursor openReceiptsForList(List<ObjectId> receiptIds, DateSource startDate, DateSource endDate) throws ConfigException {
        try {
            return ReceiptDao.openForList(receiptIds, startDate, endDate, acquireConnection(), true);
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public ResultCursor openReceiptsForListAll(List<ObjectId> receiptIds, DateSource startDate, DateSource endDate) throws ConfigException {
        try {
            return ReceiptDao.openForListAll(receiptIds, startDate, endDate, acquireConnection(), true);
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public ResultCursor openReceiptsForGroup(ObjectId groupId, DateSource startDate, DateSource endDate) throws ConfigException {
        try {
            return ReceiptDao.openForGroup(groupId, startDate, endDate, acquireConnection(), true);
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public ResultCursor openReceiptsForGroupList(List<ObjectId> receiptIds, DateSource startDate, DateSource endDate) throws ConfigException {
        try {
            return ReceiptDao.openForGroupList(receiptIds, startDate, endDate, acquireConnection(), true);
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public ResultCursor openReceiptsForDayList(List<ObjectId> dayIds, DateSource startDate, DateSource endDate) throws ConfigException {
        try {
            return ReceiptDao.openForDayList(dayIds, startDate, endDate, acquireConnection(), true);
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public ResultCursor openReceiptsForDay(ObjectId dayReceiptId, DateSource startDate, DateSource endDate) throws ConfigException {
        try {
            return ReceiptDao.openForDay(dayReceiptId, startDate, endDate, acquireConnection(), true);
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public ResultCursor openReceiptsForRange(List<ObjectId> rangeIds, DateSource startDate, DateSource endDate) throws ConfigException {
        try {
            return ReceiptDao.openForRange(rangeIds, startDate, endDate, acquireConnection(), true);
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public ResultCursor openReceiptsForRangeAll(List<ObjectId> rangeIds, DateSource startDate, DateSource endDate) throws ConfigException {
        try {
            return ReceiptDao.openForRangeAll(rangeIds, startDate, endDate, acquireConnection(), true);
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public ResultCursor openDocumentsForPos(ObjectId posId, DateSource startDate, DateSource endDate) throws ConfigException {
        try {
            // A ConfigException from the DAO is wrapped in a new ConfigException, so the caller
            // sees the original as the cause, with the same message.
            return DocumentDao.openDocumentsForPos(posId, startDate, endDate, acquireConnection(), true);
        } catch (ConfigException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public ResultCursor openDocumentsForList(List<ObjectId> rangeIds, DateSource startDate, DateSource endDate) throws ConfigException {
        try {
            // Same triple mapping as openDocumentsForPos.
            return DocumentDao.openDocumentsForList(rangeIds, startDate, endDate, acquireConnection(), true);
        } catch (ConfigException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public ResultCursor openDocumentsForId(ObjectId docId) throws ConfigException {
        try {
            return ReceiptDao.openDocuments(docId, acquireConnection(), true);
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public ResultCursor openDocumentsForIdAll(ObjectId docId) throws ConfigException {
        try {
            return ReceiptDao.openDocumentsAll(docId, acquireConnection(), true);
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public ResultCursor openDocumentsForListAll(List<ObjectId> rangeIds, DateSource startDate, DateSource endDate) throws ConfigException {
        try {
            // Same triple mapping as openDocumentsForPos.
            return DocumentDao.openDocumentsForListAll(rangeIds, startDate, endDate, acquireConnection(), true);
        } catch (ConfigException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    @Override
    public RecordList listReceiptsFiltered(ObjectId posId, DateSource fd, DateSource td, 
    		String documentType, boolean notOnHold) throws ConfigException {
        try {
        	// Returns the DAO's RecordList directly, with no cursor to drain or close here.
        	return ReceiptDao.listFiltered(posId, fd, td, documentType, notOnHold, acquireConnection(), true);
        } catch (DataAccessException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (QueryException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    // the databases DataCopier and PendingJobHandler work with

    /** This controller's database: what is copied and synchronised from. */
    DataSource2 getPrimarySource() {
        // Returns the same object as getTertiarySource.
        return dataSource;
    }

    /** The second database: what is copied and synchronised into. */
    DataSource2 getSecondarySource() {
        // Null unless the three-argument constructor ran.
        return secondarySource;
    }

    /** The database whose server type decides the copies' SQL: this controller's. */
    DataSource2 getTertiarySource() {
        // Returns the same object as getPrimarySource.
        return dataSource;
    }

    /** Whether a document of the controller's own is in work: the back-office controller has none. */
    boolean getActive() {
        // Constant false, which matches getSelectedDocument always returning null.
        return false;
    }

    /** The document in work; none (see getActive). */
    ObjectId getSelectedDocument() {
        return null;
    }

    /** The POS whose session data is copied by default: that of the newest session; null without sessions. */
    ObjectId getDefaultDocument() throws ConfigException {
        // The connection is closed in the finally block, even when the query throws.
        DbConnection c = acquireConnection();
        try {
            // Ordering by SessionId descending makes the first row the newest session. For
            // sessions 5 on POS 2 and 9 on POS 4, the row for session 9 is returned.
            DataRecord last = unnamed.DbSessionFactory.findFirst(c,
                    "SELECT PosId FROM PosSession ORDER BY SessionId DESC", null, null, false);
            // With no sessions the result is null. Otherwise the integer PosId is converted
            // through toId, so the example above yields the id for 4.
            return last == null ? null : getIdConverter().toId(last.getInt("PosId"));
        } finally {
            c.close();
        }
    }

    /** Who signs the copied data: the user name of the settings. */
    String getWhomp() {
        // Null unless the three-argument constructor ran.
        return whomp;
    }
}
