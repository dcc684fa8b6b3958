/*
 * Implements PosDbController over a main data source, with some reads and writes sent to a local
 * source connection when isRemoteEnabled() is true. selectCashRegister stores the printer and
 * loads the workstation's PosId and number into fields that later receipt searches and
 * receipt-description lookups use. Most methods take a connection from getMainConnection(), hand
 * it to a static helper (PosConfigDb, ConfigValues, DocumentSearch, DocumentValues and others),
 * and rethrow checked failures as DbException. Document values pass through stringCache when both
 * caches exist, and snapshot writing pauses the sync task and loader around the write.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import pl.com.galnolix.pos72db.ConfigValues;
import pl.com.galnolix.pos72db.DbVersion;
import pl.com.galnolix.pos72db.DocNumberFormats;
import pl.com.galnolix.pos72db.DocumentCounter;
import pl.com.galnolix.pos72db.DocumentKind;
import pl.com.galnolix.pos72db.DocumentSearch;
import pl.com.galnolix.pos72db.Pos72ReceiptDescription;
import pl.com.galnolix.pos72db.PosConfigDb;
import pl.com.galnolix.pos72db.PosRepository;
import pl.com.galnolix.pos72db.ProductBatches;

import unnamed.Amount;
import unnamed.Amounts;
import unnamed.ConfigException;
import unnamed.ConnectionException;
import unnamed.CursorException;
import unnamed.DataList;
import unnamed.DataRecord;
import unnamed.DataStruct;
import unnamed.DataType;
import unnamed.DataValue;
import unnamed.DataValues;
import unnamed.DatabaseType;
import unnamed.DateException;
import unnamed.DateTime;
import unnamed.DateTimes;
import unnamed.DbConnection;
import unnamed.DbConstraintException;
import unnamed.DbException;
import unnamed.DbInitException;
import unnamed.DbListener;
import unnamed.DocumentChange;
import unnamed.DocumentChangeWriter;
import unnamed.DocumentFilter;
import unnamed.DocumentListItem;
import unnamed.DocumentNode;
import unnamed.DocumentTreeNode;
import unnamed.DocumentType;
import unnamed.ErrorHandler;
import unnamed.ObjectId;
import unnamed.PasswordCodec;
import unnamed.PosDbController;
import unnamed.RecordCursor;
import unnamed.SnapshotKind;
import unnamed.SqlParam;
import unnamed.SqlQuery;
import unnamed.StorageException;
import unnamed.TransactionException;

/**
 * Controller state below is filled by selectCashRegister and by code outside this listing, then
 * read by the query methods.
 */
class PosPremiumDbController implements PosDbController {

	// cache obsługi opisów dokumentów
	ConcurrentHashMap<String, ObjectId> swaCache = null;
	/**
	 * Keyed by buildKey(documentId, componentId, elementName); used only when both this map and
	 * swaCache are non-null, and kept in step by the get, set and remove document-value methods.
	 */
	ConcurrentHashMap<String, String> stringCache = null;

	RemoteSession connection;

	private boolean busy = false;

	/**
	 * PosId of the workstation found by selectCashRegister; used as the default selectedDocId in
	 * receipt searches and to resolve the pos number in getReceiptDescription.
	 */
	private ObjectId currentDocumentId;
	private ObjectId currentDocument = null;
	/**
	 * Stays 0 until selectCashRegister finds the pos code; getPosNumberText prints it as is.
	 */
	private int posNumber = 0;
	/**
	 * PosId of pos code "999" when its PosPremiumType is 1; otherwise null.
	 */
	private ObjectId fallbackPosId = null;

	private ArrayList<DbListener> listeners = new ArrayList<DbListener>();

	private DataSource mainDb = null;
	private DbVersion localDbVersion = DbVersion.ZERO;
	/**
	 * prepareReceiptUdr and loadDocumentList read its operator flag without a null check, so it
	 * must be assigned before those calls.
	 */
	ReceiptConfig config2 = null;

	private boolean enabled = true;

	private boolean active = false;

	private String currentPosName = "";

	/**
	 * When true, deleteDocumentItem restarts synchronization after the delete.
	 */
	private boolean fromLocalConfig;

	private String currentPosCode = "";

	String connectString = "";

	private String posDescription = "";
	private String storeCode = "";

	private ErrorHandler errorHandler = null;

	private boolean closed = false;

	/**
	 * Both background workers are paused while saveDocumentSnapshot writes; a null field is simply
	 * skipped.
	 */
	private SyncTask syncTask = null;
	private DataLoader loader = null;

	private Integer cachedPosNumber = null;

	@Override
	public void selectCashRegister(String serialNumber, String posCode, int posType) throws DbException {
		boolean isPostgres = false;
		// The database-type flag comes from the tertiary source and is passed to savePrinter,
		// while the pos lookups use mainDb.
		if (getTertiarySource().getDatabaseType() == DatabaseType.POSTGRESQL) {
			isPostgres = true;
		}
		try {
			// The printer is saved before the pos lookup, so the save is attempted even when the
			// pos definition is then rejected.
			PosRepository.savePrinter(getMainConnection(), serialNumber, posCode, posType,
					getWorkstationName(), isPostgres, true);

			DataRecord posDef = mainDb.findPos(posCode);
			// If the pos code is not found, currentDocumentId, posNumber and currentPosCode keep
			// their previous values.
			if (posDef != null) {
				// Type 2 is refused; the ConfigException is caught by the outer handler and
				// reaches the caller as a DbException with the same message.
				if (posDef.getInteger("PosPremiumType").intValue() == 2)
					throw new ConfigException("Nieprawidłowo skonfigurowane stanowisko kasowe");
				currentDocumentId = posDef.getId("PosId");
				posNumber = posDef.getInteger("Number");
				currentPosCode = posCode;
			}
			// The "999" lookup has its own catch, so any failure there leaves fallbackPosId
			// unchanged and does not abort the selection.
			try {
				posDef = mainDb.findPos("999");
				if (posDef != null &&
						posDef.getInteger("PosPremiumType").intValue() == 1) {
					fallbackPosId =	posDef.getId("PosId");
				}
			} catch (Throwable e) {
			}
		} catch (Throwable e) {
			throw new DbException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public DataRecord readDocumentDescriptions(DocumentType docKind)
			throws DbException {
		try {
			return PosConfigDb.readDocumentParams(getMainConnection(), docKind.toString(), true);
		} catch (CursorException e) {
			throw new DbException("Błąd przy odczycie opisów dokumentu ", e);
		} catch (StorageException e) {
			throw new DbException("Błąd przy odczycie opisów dokumentu ", e);
		}
	}

	@Override
	public void writeDocumentDescriptions(DocumentType docKind,
			boolean state, String[] desc) throws DbException {
		try {
			// Example: remote enabled and online writes to the local source; remote enabled but
			// offline, or remote disabled, writes to the main connection.
			if (isRemoteEnabled() && !DocumentCopier.isOffline())
				PosConfigDb.saveDocumentParams(getLocalSource().getConnection(), docKind.toString(), state, desc, true, true);
			else
				PosConfigDb.saveDocumentParams(getMainConnection(), docKind.toString(), state, desc, true, true);
		} catch (StorageException e) {
			throw new DbException("Błąd przy zapisie opisów dokumentu ", e);
		}
	}

	@Override
	public DataRecord prepareReceiptUdr(DataRecord udrParams) throws DbException {

		// The customer-account switch is passed to createUdr as the shift flag.
		boolean enableShift = pl.com.galnolix.pcpos7.application.main.PosApplication.getSettings()
				.getCustomerAccountSettings().isEnabled();
		// Params are normalised with the operator flag first; the result is converted to a struct
		// so the related UDR can be attached by field name.
		DataRecord preparedParams = DocNumberFormats.prepareParams(udrParams, config2.isOperatorEnabled());
		DataStruct udr = DataValues.toStruct(config2.createUdr(preparedParams, 
				getPosId(),
				getOperatorId(),
				enableShift));
		try {
			// A packaging-turnover UDR is created only when the input carries
			// udrObrotOpakowaniami, and it is linked through the new receipt's docId. The inner
			// catch only prints, so the receipt UDR is still returned without that field.
			if (udrParams.isSet("udrObrotOpakowaniami")) {
				try {
					udr.set("obrotOpakowaniami",
							DocNumberFormats.createRelatedUdr(udrParams
									.getRecord("udrObrotOpakowaniami"), 
									getMainConnection(), 
									getWorkstationName(),
									getPosId(),
									getShopId(),
									getOperatorId(),
									true, 
									DocumentKind.OBROT_OPAKOWANIAMI,
									true,
									udr.getId("docId")));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			pl.com.galnolix.pcpos7.application.main.PosApplication.getLog().log(Level.WARNING,
					e.getMessage(), e);
		}

		return udr;
	}

	@Override
	public pl.com.galnolix.pcpos7.application.main.DataView createMainView()
			throws DbException, DbInitException {
		DbConnection db = null;
		try {
			db = getMainConnection();
			return new PremiumDataView(db, 
					getLogger()
					);
		} finally {
			if (db != null)
				db.release();
		}
	}

	@Override
	public void saveDocumentsChanges(DocumentChange[] changelist)
			throws DbException {
		DbConnection db = null;
		try {
			db = getMainConnection();
			new DocumentChangeWriter().save(db, changelist);
		} catch (Throwable e) {
			throw new DbException(e.getMessage(), e);
		} finally {
			if (db != null)
				db.release();
		}
	}
	
	@Override
	public void setExchangePassword(String password) throws DbException {
		DbConnection db = null;
		try {
			db = getMainConnection();
			// Stored in the CMarket section through PasswordCodec; getExchangePassword decodes it,
			// and the account name uses the same scheme.
			ConfigValues.write(
					db,
					"CMarket",
					"ExchangePassword",
					PasswordCodec.encode(password),
					false);
		} catch (Throwable e) {
			throw new DbException(e.getMessage(), e);
		} finally {
			if (db != null)
				db.release();
		}
	}

	@Override
	public String getExchangePassword() throws DbException {
		String result = ""; 
		DbConnection db = null;
		try {
			db = getMainConnection();
			String value = ConfigValues.read(
					db,
					"CMarket",
					"ExchangePassword", false);
			// A missing entry yields an empty string, not null.
			if (value != null)
				result = PasswordCodec.decode(value);
		} catch (Throwable e) {
			throw new DbException(e.getMessage(), e);
		} finally {
			if (db != null)
				db.release();
		}
		return result;
	}

	@Override
	public void setAccountName(String value) throws DbException {
		DbConnection db = null;
		try {
			db = getMainConnection();
			ConfigValues.write(
					db,
					"CMarket",
					"NazwaKonta",
					PasswordCodec.encode(value),
					false);
		} catch (Throwable e) {
			throw new DbException(e.getMessage(), e);
		} finally {
			if (db != null)
				db.release();
		}
	}

	@Override
	public String getAccountName() throws DbException {
		String result = "";
		DbConnection db = null;
		try {
			db = getMainConnection();
			String value = ConfigValues.read(
					db,
					"CMarket",
					"NazwaKonta", 
					false);
			if (value != null)
				result = PasswordCodec.decode(value);
		} catch (Throwable e) {
			throw new DbException(e.getMessage(), e);
		} finally {
			if (db != null)
				db.release();
		}
		return result;
	}

	@Override
	public void setLastServerTime(DateTime value) throws DbException {
		DbConnection db = null;
		try {
			db = getMainConnection();
			ConfigValues.write(
					db,
					"CMarket",
					"LastServerTime",
					value.toText(),
					false);
		} catch (Throwable e) {
			throw new DbException(e.getMessage(), e);
		} finally {
			if (db != null)
				db.release();
		}
	}

	@Override
	public DateTime getLastServerTime() throws DbException {
		DateTime result = null;
		DbConnection db = null;
		try {
			db = getMainConnection();
			String value = ConfigValues.read(
					db,
					"CMarket",
					"LastServerTime",
					false);
			// A missing entry returns null; otherwise a current DateTime is overwritten by parsing
			// the text written by setLastServerTime.
			if (value != null) {
				result = DateTimes.now();
				result.parse(value);
			}
		} catch (Throwable e) {
			throw new DbException(e.getMessage(), e);
		} finally {
			if (db != null)
				db.release();
		}
		return result;
	}

	@Override
	public String getReceiptDescription() throws DbException {
		String result = null;
		DbConnection db = null;
		try {
			db = getMainConnection();
			// The pos number is resolved from currentDocumentId and concatenated into the SQL; the
			// query takes the newest Type 1 receipt by OperationDate and its DescType 99
			// description.
			int posNumber = getDbSettings().getPosNumber(currentDocumentId);
			String sql = "select top 1 PosId, ReceiptId, (select Description from ReceiptDescription rd where rd.PosId=r.PosId and rd.ReceiptId=r.ReceiptId and rd.DescType=99" +
					") as Description from Receipt r where r.PosId=" + Integer.toString(posNumber) +
					" and r.Type=1 order by r.OperationDate desc";
			// PostgreSQL and MySQL lack TOP, so the same query ends in LIMIT 1 instead.
			if (db.getDatabaseType() == DatabaseType.POSTGRESQL ||
					db.getDatabaseType() == DatabaseType.MYSQL) {
				sql = "select PosId, ReceiptId, (select Description from ReceiptDescription rd where rd.PosId=r.PosId and rd.ReceiptId=r.ReceiptId and rd.DescType=99" +
						") as Description from Receipt r where r.PosId=" + Integer.toString(posNumber) +
						" and r.Type=1 order by r.OperationDate desc limit 1";
			}			
			DataRecord description = SqlQuery.selectOne(
					db,
					sql,
					SqlQuery.newParams(), (SqlParam) null, false);
			// Returns null when there is no receipt or its description column is null.
			if (description != null && 
					description.hasField("Description") && description.getValue("Description") != null)
				result = description.getString("Description");
		} catch (Throwable e) {
			throw new DbException(e.getMessage(), e);
		} finally {
			if (db != null)
				db.release();
		}
		return result;
	}

	@Override
	public RecordCursor createInvoiceForReceipt(DateTime periodFrom,
			DateTime periodTo, String customerCode, String customerName,
			ObjectId selectedDocId) throws DbException {

		try {
			// Outside PosAdmin mode a null selection defaults to this workstation's id; in
			// PosAdmin mode null is passed on unchanged.
			if (selectedDocId == null &&
					pl.com.galnolix.pcpos7.application.main.PosApplication.getApplicationMode()
					!= pl.com.galnolix.pcpos7.application.main.ApplicationMode.PosAdmin)
				selectedDocId = currentDocumentId;

			// With remote enabled the search runs on the local source connection, otherwise on the
			// main connection.
			if (isRemoteEnabled()) {
				return DocumentSearch.find(
						getLocalSource().getConnection(),
						DocumentKind.INVOICEFORRECEIPT,
						periodFrom,
						periodTo,
						customerCode,
						customerName,
						selectedDocId,
						null);
			} else {
				return DocumentSearch.find(
						getMainConnection(),
						DocumentKind.INVOICEFORRECEIPT,
						periodFrom,
						periodTo,
						customerCode,
						customerName,
						selectedDocId,
						null);
			}
		} catch (StorageException e) {
			throw new DbException(e.getMessage(), e);
		}
	}

	@Override
	public RecordCursor createRefund(DateTime periodFrom,
			DateTime periodTo, String customerCode, String customerName,
			ObjectId selectedDocId) throws DbException {

		try {
			// Same defaulting rule as createInvoiceForReceipt: only non-PosAdmin modes substitute
			// currentDocumentId.
			if (selectedDocId == null &&
					pl.com.galnolix.pcpos7.application.main.PosApplication.getApplicationMode()
					!= pl.com.galnolix.pcpos7.application.main.ApplicationMode.PosAdmin) 
				selectedDocId = currentDocumentId;

			if (isRemoteEnabled()) {
				return DocumentSearch.find(
						getLocalSource().getConnection(),
						DocumentKind.RECEIPTREFUND,
						periodFrom,
						periodTo,
						customerCode,
						customerName,
						selectedDocId, null);
			} else {
				return DocumentSearch.find(
						getMainConnection(),
						DocumentKind.RECEIPTREFUND,
						periodFrom,
						periodTo,
						customerCode,
						customerName,
						selectedDocId, null);
			}
		} catch (StorageException e) {
			throw new DbException(e.getMessage(), e);
		}

	}

	@Override
	public DataRecord loadReceipt(ObjectId docId) throws DbException {
		return ReceiptLoader.load(docId, getMainConnection(), true);
	}

	@Override
	public DataRecord loadReceiptData(ObjectId docId) throws DbException {
		try {
			return DocNumberFormats.readReceipt(getMainConnection(), docId, true, true);
		} catch (Throwable e) {
			throw new DbException(e.getMessage(), e);
		}
	}

	@Override
	public Pos72ReceiptDescription getReceiptDescriptionItem(int posId,
			int receiptId, int descType) throws DbException {
		try {
			return Pos72ReceiptDescription.load(getMainConnection(),
					posId, receiptId, descType, true);
		} catch (Throwable e) {
			throw new DbException(e.getMessage(), e);
		}
	}

	@Override
	public List<Pos72ReceiptDescription> getReceiptDescriptions(int posId,
			String docType) throws DbException {
		try {
			return Pos72ReceiptDescription.loadForPos(getMainConnection(), posId, docType);
		} catch (Throwable e) {
			throw new DbException(e.getMessage(), e);
		}
	}

	@Override
	public DocumentCounter getCounter(int posId, int docKind, int year, int posType,
			int counterId) throws DbException {
		DbConnection db = null;
		try {
			db = getMainConnection();
			// Example: posId 3, docKind 1 loads that exact counter for the year and returns null
			// if it is not stored; posId 0 instead searches by counterId, posType and year.
			if (posId > 0 && docKind > 0) {
				DocumentCounter counter = new DocumentCounter();
				counter.setPosId(posId);
				counter.setDocumentKind(docKind);
				counter.setYear(year);
				if (counter.load(db, false)) {
					return counter;
				} else
					return null;
			} else
				return DocumentCounter.find(counterId, posType, year, db);

		} catch (Throwable e) {
			throw new DbException(e.getMessage(), e);
		} finally {
			if (db != null)
				db.release();
		}
	}

	@Override
	public void saveDocumentSnapshot(SnapshotKind kind,
			DateTime period) throws DbException {
		try {
			// Sync task and loader are paused before the snapshot write; finally resumes them in
			// reverse order, also when the write throws.
			if (syncTask != null)
				syncTask.suspend();
			if (loader != null)
				loader.suspend();
			SnapshotWriter.save(getMainConnection(), kind, period, true);
		} catch (Exception e) {
			throw new DbException(e.getMessage(), e);
		} finally {
			if (loader != null)
				loader.resume();
			if (syncTask != null)
				syncTask.resume();
		}
	}

	@Override
	public String getPosNumberText() {
		return Integer.toString(posNumber);
	}

	@Override
	public List<DocumentNode> getChildDocuments(ObjectId docId, boolean deep) throws DbException {
		DbConnection db = getMainConnection();

		ArrayList<DocumentNode> result = new ArrayList<DocumentNode>();
		try {
			result = ChildDocuments.load(docId, db);
			if (deep) {
				// With deep set, every returned node is cast to DocumentTreeNode, so
				// ChildDocuments.load must return that type for nested loading to work.
				for (DocumentNode doc : result) {
					List<DocumentNode> list =
							getChildDocuments(doc.getHeader().getId(), deep);
					((DocumentTreeNode) doc).setChildren(list);
				}
			}
		} finally {
			if (db != null)
				db.release();
		}
		return result;
	}

	@Override
	public ArrayList<DocumentListItem> loadDocumentList(DocumentFilter options, DocumentType docType)
			throws DbException {
		DbConnection db = null;
		try {

			boolean enableOperator = config2.isOperatorEnabled();

			db = getMainConnection();
			// The list query runs in a transaction committed on success; each checked failure type
			// rolls back only if a transaction is still open, then rethrows as DbException.
			db.beginTransaction();
			ArrayList<DocumentListItem> result = DocumentListQuery.load(options, enableOperator, 
					db, getPosId(), getWorkstationName());
			db.commit();
			return result;
		} catch (StorageException e) {
			if (db.isInTransaction())
				rollbackQuietly(db);
			throw new DbException(e.getMessage(), e);
		} catch (TransactionException e) {
			if (db.isInTransaction())
				rollbackQuietly(db);
			throw new DbException(e.getMessage(), e);
		} catch (ConnectionException e) {
			if (db.isInTransaction())
				rollbackQuietly(db);
			throw new DbException(e.getMessage(), e);
		} catch (SQLException e) {
			if (db.isInTransaction())
				rollbackQuietly(db);
			throw new DbException(e.getMessage(), e);
		} catch (CursorException e) {
			if (db.isInTransaction())
				rollbackQuietly(db);
			throw new DbException(e.getMessage(), e);
		} finally {
			if (db != null)
				db.release();
		}
	}

	/**
	 * Rollback errors are printed rather than thrown, so the original failure is the one the
	 * caller sees.
	 */
	private static void rollbackQuietly(DbConnection db) {
		try {
			db.rollback();
		} catch (SQLException e1) {
			e1.printStackTrace();
		} catch (ConnectionException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public DataValue readStatusRows(boolean flipped) throws DbException {
		RecordCursor rows = null;
		DataList result = null;
		try {
			// A failure to open the cursor is rethrown before any list is built.
			rows = PosRepository.listPosGroups(flipped, getMainConnection(), true);
		} catch (StorageException e) {
			throw new DbException(e.getMessage(), e);
		} 

		result = new DataList(DataType.STRUCT);
		try {
			// All rows are copied into a STRUCT list; on a cursor error the cursor is closed with
			// close errors ignored, then the error is rethrown.
			while (rows.next()) {
				result.add(rows.current());
			}
			rows.close();
		} catch (CursorException e) {
			try {
				rows.close();
			} catch (Exception e1) {
			}
			throw new DbException(e.getMessage(), e);
		}
		return result;
	}


	@Override
	public String getDocumentValue(ObjectId documentId, String componentId, String elementName)
			throws DbException {
		String result = null;
		// A cached value returns without touching the database; a miss reads DocumentValues and
		// does not add the result to the cache.
		if (stringCache != null && swaCache != null) {

			String key = buildKey(documentId, componentId, elementName);
			result =
					stringCache.get(key);
			if (result != null)
				return result;

		}
		result = DocumentValues.getValue(getMainConnection(), documentId,
				componentId, elementName, true);

		return result;
	}

	@Override
	public void removeDocumentValue(ObjectId documentId, String componentId, String elementName)
			throws DbException {
		if (stringCache != null && swaCache != null) {
			// The cache entry is dropped before the database row is removed, so a later read goes
			// to the database.
			String key = buildKey(documentId, componentId, elementName);
			stringCache.remove(key);
		}
		DocumentValues.removeValue(getMainConnection(), documentId,
				componentId, elementName, 
				true);
	}


	@Override
	public void deleteDocumentItem(ObjectId itemId, String itemType, String uid)
			throws DbException {
		DocumentValues.deleteItem(getMainConnection(), 
				itemId, itemType, uid, 
				true);
		// Only deletions made under local configuration trigger restartSync.
		if (fromLocalConfig)
			restartSync();
	}

	@Override
	public void setDocumentValue(ObjectId documentId, String componentId, String elementName, String value) throws DbException, DbConstraintException {
		if (stringCache != null && swaCache != null) {
			// The cache is written before the database, so getDocumentValue returns the new value
			// right away.
			String key = buildKey(documentId, componentId, elementName);
			stringCache.put(key, value);
		}
		DocumentValues.setValue(getMainConnection(), documentId,
				componentId, elementName, value, true);
	}

	protected ObjectId getSelectedDocument() {
		return currentDocument;
	}

	/**
	 * Closes the remote session if one was opened; nothing happens when it is null.
	 */
	void releaseSession() {
		if (connection != null)
			connection.close();
	}

	@Override	
	public RecordCursor getOperatorChanges(DateTime periodFrom, DateTime periodTo,
			ObjectId operator) throws DbException {

		try {
			// Shifts are loaded with the current database settings; both failure types get the
			// same message.
			return DocumentCopier.loadOperatorShifts(getMainConnection(), 
					periodFrom, periodTo,
					operator, getDbSettings(), true);
		} catch (StorageException e) {
			throw new DbException("Błąd podczas wczytywania listy zmian operatorów ", e);
		} catch (CursorException e) {
			throw new DbException("Błąd podczas wczytywania listy zmian operatorów ", e);
		}
	}

	Amount getCustomerBalance(String cardCode) throws DbException {
		try {
			// Numeric codes are normalised through BigInteger, e.g. "000123" becomes "123"; text
			// BigInteger rejects (a RuntimeException) is kept unchanged.
			cardCode = new BigInteger(cardCode).toString();
		} catch (RuntimeException e) {

		}
		// With customer accounts enabled the account balance is returned, otherwise the customer's
		// loyalty points.
		if (pl.com.galnolix.pcpos7.application.main.PosApplication.getSettings()
				.getCustomerAccountSettings().isEnabled())
			return getBalanceByCard(cardCode);
		else
			return getLoyaltyPointsByCard(cardCode);
	}

	private Amount getBalanceByCard(String cardCode) throws DbException {
		DbConnection db = mainDb.getConnection();
		try {
			// Selects the balance of an active Type 1 account tied to an active, unsuspended card
			// with this code, not invalidated before now, valid from before now and valid until
			// today or later, and owned by an active customer holding that card.
			String sql = 
					" select Balance from CustomerAccount " + 
							"WHERE " +
							"  CustomerAccount.IsActive=1 " +
							"AND " +
							"  CustomerAccount.Type=1 " +
							"  AND AccountId IN (SELECT AccountId from CustomerCard cc " +
							"WHERE cc.IsActive=1 " +
							"AND cc.CardCode=:dCardCode1 " +
							"    AND cc.IsSuspended=0" +
							" AND ((cc.Invalidated is NULL) OR (cc.Invalidated IS NOT NULL AND cc.Invalidated>:dInvalidated1 )) " +
							"    AND ((cc.ValidFrom is NULL) OR (cc.ValidFrom IS NOT NULL AND cc.ValidFrom < :dvalidFrom1 )) " +
							"    AND ((cc.ValidUntil is NULL) OR (cc.ValidUntil IS NOT NULL AND :dvalidUntil1 <= cc.ValidUntil  )))" +
							"    AND CustomerId IN (SELECT CustomerId from Customer " +
							"  WHERE customerId IN (SELECT CustomerId from CustomerCard cc " +
							"WHERE cc.IsActive=1 " +
							"     AND cc.CardCode=:dCardCode2" +
							" AND cc.IsSuspended=0" +
							"     AND ((cc.Invalidated is NULL) OR (cc.Invalidated IS NOT NULL AND cc.Invalidated>:dInvalidated2 )) " +
							"    AND ((cc.ValidFrom is NULL) OR (cc.ValidFrom IS NOT NULL AND cc.ValidFrom < :dvalidFrom2 )) " +
							"     AND ((cc.ValidUntil is NULL) OR (cc.ValidUntil IS NOT NULL AND  :dvalidUntil2 <= cc.ValidUntil )))" +
							"    AND Customer.IsActive=1 ) ";
			ArrayList<SqlParam> params = SqlQuery.newParams();
			DateTime now = DateTimes.now();
			// Each named parameter is bound once, so the card code and dates are added twice with
			// numbered names; ValidUntil is compared with today's date only.
			params.add(SqlQuery.param("dCardCode1", cardCode));
			params.add(SqlQuery.param("dCardCode2", cardCode));
			params.add(SqlQuery.param("dvalidFrom1", now));
			params.add(SqlQuery.param("dvalidFrom2", now));
			params.add(SqlQuery.param("dInvalidated1", now));
			params.add(SqlQuery.param("dInvalidated2", now));
			params.add(SqlQuery.param("dvalidUntil1", now.toDateOnly()));
			params.add(SqlQuery.param("dvalidUntil2", now.toDateOnly())); 
			DataRecord result = SqlQuery.selectOne(db, sql,
					params, (SqlParam) null, true);
			// No matching account or a null balance gives zero; cursor, storage and date errors
			// are printed and also give zero.
			if (result == null)
				return Amounts.ZERO;
			BigDecimal balance = result.getDecimal("Balance");
			if (balance == null)
				return Amounts.ZERO;
			return Amounts.of(balance);
		} catch (CursorException e) {
			e.printStackTrace();
		} catch (StorageException e) {
			e.printStackTrace();
		} catch (DateException e) {
			e.printStackTrace();
		} 
		return Amounts.ZERO;
	}

	private Amount getLoyaltyPointsByCard(String cardCode)
			throws DbException {
		DbConnection db = mainDb.getConnection();
		// Points come from the active customer with the lowest CustomerId among active cards with
		// this code; a missing row, null points or a query error all give zero.
		String sql = "select LoyaltyPoints from Customer "
				+ "Where IsActive=1 and CustomerId = " + "(select min(CustomerId) from CustomerCard cc where cc.IsActive=1 and cc.CardCode="
				+ ":dCardCode)";
		ArrayList<SqlParam> params = SqlQuery
				.singleParam("dCardCode", cardCode);
		try {
			DataRecord result = SqlQuery.selectOne(db, sql,
					params, (SqlParam) null, true);
			if (result == null)
				return Amounts.ZERO;
			BigDecimal points = result.getDecimal("LoyaltyPoints");
			if (points == null)
				return Amounts.ZERO;
			return Amounts.of(points);
		} catch (CursorException e) {
			e.printStackTrace();
		} catch (StorageException e) {
			e.printStackTrace();
		}
		return Amounts.ZERO;
	}

	@Override
	public HashMap<String, DataValue> getBatchInfo(ObjectId[] documentsList)
			throws DbException {
		try {
			// With remote enabled, offline mode refuses the request and online mode reads from the
			// local source; otherwise the main connection is used.
			if (isRemoteEnabled()) {
				if (DocumentCopier.isOffline())
					throw new DbException("Nie można odczytać informacji o partiach towarów gdy praca w trybie offline");
				return ProductBatches.read(documentsList, getDbSettings(), getLocalSource().getConnection(),
						true);
			} else {
				return ProductBatches.read(documentsList, getDbSettings(), getMainConnection(), true);
			}
		} catch (StorageException e) {
			e.printStackTrace();
			throw new DbException(e.getErrorMessage(), e);
		} catch (CursorException e) {
			e.printStackTrace();
			throw new DbException(e.getLocalizedMessage(), e);
		}
	}
}
