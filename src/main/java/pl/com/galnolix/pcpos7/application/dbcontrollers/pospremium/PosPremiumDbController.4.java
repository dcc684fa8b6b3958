/*
 * Routes point-of-sale database work to static helpers (CurrencyDb, CustomerDbFactory, DocumentDb,
 * DiscountLevelDb and CustomerCardFormatDb), which each take a connection from getMainConnection()
 * or, for some writes, from getLocalSource(). Every read shown uses the main connection and
 * rethrows QueryException or DataAccessException as ConfigException, so callers handle one failure
 * type. Dictionary writes share one pattern: in remote mode they refuse to run offline and
 * otherwise write through the local source, and without remote mode they write to the main
 * connection. Some of those writes then wrap the saved record and pass it to notifyChange with a
 * change type. Document saves first run DocumentDb.prepareDocument and then call DocumentDb or the
 * config2 updater; most of them call configureDataUpdater(config) before using config2.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import pl.com.galnolix.pcpos7.application.main.Application;
import pl.com.galnolix.pos72db.CurrencyDb;
import pl.com.galnolix.pos72db.CustomerDbFactory;
import pl.com.galnolix.pos72db.DbVersion;
import pl.com.galnolix.pos72db.DictionaryEntry;
import pl.com.galnolix.pos72db.DocumentDb;
import pl.com.galnolix.pos72db.DocumentKind;
import pl.com.galnolix.pos72db.StockChange;
import pl.com.galnolix.pos72db.ZReportDetail;
import unnamed.TransferDetail;
import unnamed.TransferDate;
import unnamed.ConfigException;
import unnamed.DbController;
import unnamed.DbChangeType;
import unnamed.SyncDirection;
import unnamed.DbListener;
import unnamed.DbCallback;
import unnamed.DbRequest;
import unnamed.CustomerException;
import unnamed.DocumentNumber;
import unnamed.ProductType;
import unnamed.ProductTypeCodes;
import unnamed.QueryException;
import unnamed.DbConnection;
import unnamed.CommitException;
import unnamed.DataMap;
import unnamed.ResultCursor;
import unnamed.DataAccessException;
import unnamed.DataUtils;
import unnamed.ObjectId;
import unnamed.DataRecord;
import unnamed.RecordList;
import unnamed.CalendarDate;
import unnamed.DateUtils;
import unnamed.Amount;
import unnamed.AmountFactory;

/**
 * Keeps the state that all controller calls share: connection sources, POS identity strings,
 * registered listeners, the updater config2 and session flags; most fields start null, empty or at
 * a fixed default.
 */
class PosPremiumDbController implements DbController {
	/**
	 * Both string-keyed caches start null, so any use must create them first.
	 */
	ConcurrentHashMap<String,ObjectId> idCache = null;
	ConcurrentHashMap<String,String> stringCache = null;
	DataSource connection ;
	private DbRequest config;
	private boolean started = false;
	private ObjectId currentPosId;
	private ObjectId currentDocument = null;
	private DataSource2 localSyncDb = null;
	private DataSource2 localSource = null;
	private DataSource2 masterSource = null;
	DataSource2 connectionSource = null;
	private ArrayList<DbListener> listeners = new ArrayList<DbListener>();
	DbVersion dbVersion = DbVersion.UNVERSION;
	/**
	 * Updater that transfers, kgo, stock, releases and JR, DR, SR and OZ saves delegate to; it
	 * starts null, and methods that read it before or without calling configureDataUpdater(config)
	 * depend on it already being non-null.
	 */
	DataUpdaterInterface config2  = null;
	private boolean autoCommit = true;
	private boolean active = false;
	private String currentPosName = "";
	private String currentPosCode = "";
	private String customerName = "";
	private int defaultPrecision = 1;
	private int maxRetries = 15;
	private DbCallback callback = null;
	private boolean closed = false;
	private Thread workerThread = null;
	private SyncRunnable sessionState = null;
	/**
	 * Passed unchanged to DocumentDb.importDocument; it starts null.
	 */
	private Integer cachedNumber = null;

	/**
	 * Looks up one currency by id on the main connection in the current DbContext; a
	 * QueryException is rethrown as ConfigException with the same message and cause.
	 */
	@Override
	public DataRecord getCurrency(ObjectId parNipId) throws ConfigException {
		try {
			return CurrencyDb.getCurrency(DbContext.current(), parNipId, getMainConnection());
		} catch (QueryException e) {
			throw new ConfigException(e.getMessage(), e);
		}
	}

	/**
	 * Unlike the neighbouring readers, it lets QueryException reach the caller unwrapped.
	 */
	@Override
	public ArrayList<DictionaryEntry> getDictionaryEntries() throws ConfigException, QueryException {
		return DictionaryEntry.loadAll(getMainConnection(), true);
	}

	/**
	 * Same currency lookup, keyed by a string instead of an ObjectId, with a trailing true flag
	 * passed through to CurrencyDb.
	 */
	@Override
	public DataRecord getCurrencyByCode(String partuuid) throws ConfigException {
		try {
			return CurrencyDb.getCurrency(DbContext.current(),partuuid,getMainConnection(),true);
		} catch (QueryException e) {
			throw new ConfigException(e.getMessage(),e);
		}
	}

	/**
	 * Returns a cursor from CurrencyDb.getCurrencies with the flag true; findDocumentsSince makes
	 * the same call with false and a date.
	 */
	public ResultCursor getDocumentTotals()
			throws ConfigException {
		try {
			return CurrencyDb.getCurrencies(DbContext.current(), getMainConnection(),true);
		} catch (QueryException e) {
			throw new ConfigException(e.getMessage(),e);
		}
	}

	ResultCursor findDocumentsSince(CalendarDate pDate)
			throws ConfigException {
		try {
			return CurrencyDb.getCurrencies(DbContext.current(), getMainConnection(),false, pDate);
		} catch (QueryException e) {
			throw new ConfigException(e.getMessage(),e);
		}
	}

	/**
	 * The two document list readers both pass true to DocumentDb.getDocuments and differ only in
	 * the date: null here, the caller's date in getDocumentListSince.
	 */
	public ResultCursor getDocumentList()
			throws ConfigException {
		try {
			return DocumentDb.getDocuments(getMainConnection(),true, null);
		} catch (QueryException e) {
			throw new ConfigException(e.getMessage(),e);
		}
	}

	ResultCursor getDocumentListSince(
			CalendarDate pDateSince) throws ConfigException {
		try {
			return DocumentDb.getDocuments(getMainConnection(),true, pDateSince);
		} catch (QueryException e) {
			throw new ConfigException(e.getMessage(),e);
		}
	}

	/**
	 * In remote mode the write is refused with ConfigException when DbHelper reports offline;
	 * otherwise it goes to the local source's connection. Without remote mode it goes to the main
	 * connection. Any exception leaves before notifyChange, so listeners hear only about saves
	 * that succeeded.
	 */
	@Override
	public DataRecord saveCurrency(DataRecord parCurrency) throws ConfigException {
		DataRecord lrcdCurrency = null;
		if (isRemoteEnabled()) {
			if (DbHelper.isOffline()) {
				throw new ConfigException("Nie mo\u017cna zapisa\u0107 waluty gdy praca w trybie offline");
			} else {
				try {
					lrcdCurrency = CurrencyDb.saveCurrency(parCurrency, getLocalSource().getConnection(), getPosCode(), getDatabase(),false,true);
				} catch (QueryException e) {
					throw new ConfigException(e.getMessage(), e);
				}
			}
		} else {
			try {
				lrcdCurrency = CurrencyDb.saveCurrency(parCurrency, getMainConnection(), getPosCode(), getDatabase(), false,true);
			} catch (QueryException e) {
				throw new ConfigException(e.getMessage(), e);
			}

		}
		// The record CurrencyDb returned, not the argument, is wrapped and broadcast, so listeners
		// see the stored state.
		notifyChange(DataUtils.wrap(lrcdCurrency), DbChangeType.CURRENCY, false);
		return lrcdCurrency;
	}

	/**
	 * Uses the same remote and offline routing as saveCurrency, but sends no change notification
	 * after the delete.
	 */
	@Override
	public DataRecord deleteCardFormat(ObjectId id) throws ConfigException {
		if (isRemoteEnabled()) {
			if (DbHelper.isOffline()) {
				throw new ConfigException("Nie mo\u017cna usun\u0105\u0107 formatu kart gdy praca w trybie offline");
			} else {
				return CustomerCardFormatDb.deleteFormat(getLocalSource().getConnection(), id);
			}
		} else {
			return CustomerCardFormatDb.deleteFormat(getMainConnection(), id);
		}
	}

	/**
	 * Card formats are read from the main connection even in remote mode; the Since variant adds a
	 * date bound.
	 */
	public ResultCursor getItemList()	throws ConfigException {
		return CustomerCardFormatDb.getFormats(getMainConnection(),true, DbContext.current());
	}

	ResultCursor getItemListSince(
			CalendarDate lastSyncDate) throws ConfigException {
		return CustomerCardFormatDb.getFormats(getMainConnection(), lastSyncDate, DbContext.current(),true);
	}

	/**
	 * Uses the same routing as the other saves and returns the helper's result directly, with no
	 * notifyChange call.
	 */
	@Override
	public DataRecord saveCardFormat(DataRecord rcdCardFormat) throws ConfigException {
		if (isRemoteEnabled()) {
			if (DbHelper.isOffline()) {
				throw new ConfigException("Nie mo\u017cna zapisa\u0107 formatu kart gdy praca w trybie offline");
			} else {
				return CustomerCardFormatDb.saveFormat(getLocalSource().getConnection(), rcdCardFormat, getDatabase(), true, DbContext.current());
			}
		} else {
			return CustomerCardFormatDb.saveFormat(getMainConnection(), rcdCardFormat, getDatabase(), true, DbContext.current());
		}
	}

	/**
	 * The record returned by the delete is broadcast as DISCOUNT_LEVEL with false as the last
	 * argument, the same as the other saves except saveCustomer.
	 */
	@Override
	public DataRecord deleteDiscountLevel(ObjectId parRateId) throws ConfigException {
		DataRecord lrcdRate = null;
		if (isRemoteEnabled()) {
			if (DbHelper.isOffline()) {
				throw new ConfigException("Nie mo\u017cna usun\u0105\u0107 poziomu rabatu gdy praca w trybie offline");
			} else {
				lrcdRate = DiscountLevelDb.deleteLevel(getLocalSource().getConnection(), parRateId, DbContext.current());
			}
		} else {
			lrcdRate = DiscountLevelDb.deleteLevel(getMainConnection(), parRateId, DbContext.current());
		}
		notifyChange(DataUtils.wrap(lrcdRate), DbChangeType.DISCOUNT_LEVEL, false);
		return lrcdRate;
	}

	@Override
	public DataRecord getDiscountLevel(ObjectId parRateId) throws ConfigException {
		return DiscountLevelDb.getLevel(getMainConnection(), parRateId,true,DbContext.current());
	}

	public ResultCursor getDiscountLevels() throws ConfigException {
		return DiscountLevelDb.getLevels(getMainConnection(),DbContext.current());
	}

	ResultCursor getDiscountLevelsSince(CalendarDate lastSync) throws ConfigException {
		return DiscountLevelDb.getLevels(getMainConnection(),lastSync,true,DbContext.current());
	}

	/**
	 * Only levels numbered below 10 are stored. For LevelNumber 3 the record is saved through the
	 * usual routing and broadcast. For LevelNumber 10 or 12, nothing is written, no listener is
	 * told and null is returned.
	 */
	@Override
	public DataRecord saveDiscountLevel(DataRecord parRate) throws ConfigException {
		DataRecord rate;
		try {
			if (parRate.getInteger("LevelNumber") < 10) {
				if (isRemoteEnabled()) {
					if (DbHelper.isOffline()) {
						throw new ConfigException("Nie mo\u017cna zapisa\u0107 poziomu rabatu gdy praca w trybie offline");
					} else {
						rate = DiscountLevelDb.saveLevel(getLocalSource().getConnection(), parRate, getDatabase(), true, DbContext.current());
					}
				} else {
					rate = DiscountLevelDb.saveLevel(getMainConnection(), parRate, getDatabase(), true, DbContext.current());
				}
				notifyChange(DataUtils.wrap(rate), DbChangeType.DISCOUNT_LEVEL, false);
			} else {
				rate = null;
			}
			return rate;
		} catch (DataAccessException e) {
			throw new ConfigException(e.getMessage(), e);
		}
	}

	/**
	 * The routing matches the other writes; the deleted customer record is broadcast as CUSTOMER
	 * after a successful delete.
	 */
	@Override
	public DataRecord deleteCustomer(ObjectId id) throws ConfigException {
		try {
			DataRecord rcdCustomer;
			if (isRemoteEnabled()) {
				if (DbHelper.isOffline()) {
					throw new ConfigException("Nie mo\u017cna usun\u0105\u0107 kontrahenta gdy praca w trybie offline");
				} else {
					rcdCustomer = CustomerDbFactory.deleteCustomer(id, getLocalSource().getConnection(), true, DbContext.current());
				}
			} else {
				rcdCustomer = CustomerDbFactory.deleteCustomer(id, getMainConnection(), true, DbContext.current());
			}
			notifyChange(DataUtils.wrap(rcdCustomer), DbChangeType.CUSTOMER, false);
			return rcdCustomer;
		} catch (QueryException e) {
			throw new ConfigException(e.getMessage(),e);
		}
	}

	/**
	 * isDeleted is forwarded unchanged to the factory lookup, together with the current DbContext.
	 */
	@Override
	public DataRecord getCustomer(ObjectId currentCustomerId,boolean isDeleted) throws ConfigException {
		try {
			return CustomerDbFactory.getCustomer(currentCustomerId, getMainConnection(), DbContext.current(),isDeleted, true);
		} catch (QueryException e) {
			throw new ConfigException(e.getMessage(),e);
		}
	}

	/**
	 * Both failure kinds from the factory are mapped to ConfigException, keeping message and
	 * cause.
	 */
	@Override
	public List<DataRecord> getCustomerRecords(boolean isdeleted) throws ConfigException {
		try {
			return CustomerDbFactory.getCustomers(getMainConnection(),DbContext.current(), isdeleted, true);
		} catch (QueryException e) {
			throw new ConfigException(e.getMessage(),e);
		} catch (DataAccessException e) {
			throw new ConfigException(e.getMessage(),e);
		}
	}
	
	/**
	 * Reads the checkLater setting on every call, so a change in application settings takes effect
	 * at once; CustomerException from the lookup reaches the caller unwrapped.
	 */
	@Override
	public DataRecord findCustomerByInternalNumber(String internalNumber,boolean checkExistence) throws ConfigException, CustomerException{
		try {
			boolean checkLater = Application.getInstance().getSettings().isCheckLater();
			return CustomerDbFactory.findByInternalNumber(getMainConnection(), internalNumber, getDbSettings(), checkExistence, checkLater, true);
		} catch (QueryException e) {
			throw new ConfigException(e.getMessage(), e);
		}
	}

	/**
	 * checkExistence chooses between the active-only lookup and the plain one; both search by tax
	 * number with the current database settings.
	 */
	@Override
	public DataRecord[] findCustomersByTaxNumber(String taxNumer, boolean checkExistence) throws ConfigException {
		try {
			if (checkExistence) {
				return CustomerDbFactory.findActiveByTaxNumber(getMainConnection(), taxNumer, getDbSettings(), true);
			} else {
				return CustomerDbFactory.findByTaxNumber(getMainConnection(), taxNumer, getDbSettings(), true);
			}
		} catch (QueryException e) {
			throw new ConfigException(e.getMessage(),e);
		}
	}

	@Override
	public DataRecord[] findCustomersByNip(String nip) throws ConfigException {
		try {
			return CustomerDbFactory.findByNip(getMainConnection(), nip, getDbSettings(), true);
		} catch (QueryException e) {
			throw new ConfigException(e.getMessage(),e);
		}
	}

	@Override
	public DataRecord[] findCustomers(String firstName,String secondName,String street,String building,String city) throws ConfigException {
		try {
			return CustomerDbFactory.findByNameAndAddress(getMainConnection(), firstName, secondName, street, building, city, getDbSettings(), true);
		} catch (QueryException e) {
			throw new ConfigException(e.getMessage(),e);
		}
	}

	@Override
	public DataRecord findCustomerByName(String name) throws ConfigException {
		try {
			return CustomerDbFactory.findByName(getMainConnection(), getDbSettings(), name, true);
		} catch (QueryException e) {
			throw new ConfigException(e.getMessage(),e);
		}
	}

	/**
	 * checkLater is read from application settings at call time and forwarded to the existence
	 * check.
	 */
	@Override
	public boolean customerExistsByNip(String nip) throws ConfigException {
		try {
			boolean checkLater = Application.getInstance().getSettings().isCheckLater();
			return CustomerDbFactory.existsByNip(getMainConnection(),nip,getDbSettings(),checkLater, true);
		} catch (QueryException e) {
			throw new ConfigException(e.getMessage(),e);
		}
	}
	
	/**
	 * Returns null without touching the database when checkLater is off, so past the guard the
	 * forwarded checkLater is always true.
	 */
	@Override
	public CalendarDate getCustomerDate(String number) throws ConfigException{
		try {
			boolean checkLater = Application.getInstance().getSettings().isCheckLater();
			if(!checkLater) return null;
			return CustomerDbFactory.getCustomerDate(getMainConnection(),number,getDbSettings(),checkLater,true);
		} catch (QueryException e) {
			throw new ConfigException(e.getMessage(),e);
		}
	}

	/**
	 * Follows the same rule as getCustomerDate: with checkLater off the result is null and no
	 * query runs.
	 */
	@Override
	public ObjectId findCustomerIdByPesel(String peselNo) throws ConfigException {
		try {
			if (!Application.getInstance().getSettings().isCheckLater()) return null;
			return CustomerDbFactory.findIdByPesel(getMainConnection(),peselNo, getDbSettings(), true);
		} catch (QueryException e) {
			throw new ConfigException(e.getMessage(),e);
		}
	}
	
	/**
	 * Unlike most readers, it closes the connection it obtained and never throws. On
	 * QueryException, DataAccessException or ConfigException it prints the stack trace and returns
	 * null, so callers must handle a null map.
	 */
	@Override
	public HashMap<Integer, ZReportDetail> getZReportDetails(int nrZk) {
		DbConnection conn = null; 
		HashMap<Integer,ZReportDetail> details = null;
		try {
			conn = getMainConnection();
			details = ZReportDetail.load(conn, nrZk,false);
		} catch (QueryException | DataAccessException | ConfigException e) {
			e.printStackTrace();
		}finally {
			// conn stays null when getMainConnection itself failed; the guard skips close in that
			// case.
			if(conn!=null) conn.close();
		} 
		return details;
	}

	@Override
	public Integer countCustomersByNip(String nip) throws ConfigException {
		try {
			boolean checkLater = Application.getInstance().getSettings().isCheckLater();
			return CustomerDbFactory.countByNip(getMainConnection(),nip,getDbSettings(),checkLater, true);
		} catch (QueryException e) {
			throw new ConfigException(e.getMessage(),e);
		}
	}

	/**
	 * checkLater is passed first and checkDeleted second, which is the order getCustomerList
	 * expects in this overload.
	 */
	public ResultCursor getCustomers(boolean checkDeleted)
			throws ConfigException {
		try {
			boolean checkLater = Application.getInstance().getSettings().isCheckLater();
			return CustomerDbFactory.getCustomerList(checkLater, checkDeleted, getMainConnection(),DbContext.current());
		} catch (QueryException e) {
			throw new ConfigException(e.getMessage(),e);
		}
	}

	/**
	 * The incremental list uses a different overload with fixed flags (false, false, true) around
	 * checkLater and the date bound.
	 */
	ResultCursor getCustomersSince(CalendarDate pDate) throws ConfigException {
		try {
			boolean checkLater = Application.getInstance().getSettings().isCheckLater();
			return CustomerDbFactory.getCustomerList(getMainConnection(),false, checkLater, false, true, pDate, DbContext.current());
		} catch (QueryException e) {
			throw new ConfigException(e.getMessage(),e);
		}
	}

	/**
	 * Both branches read checkLater and the current operator at call time. This is the only method
	 * here that calls notifyChange with true as the last argument.
	 */
	@Override
	public DataRecord saveCustomer(DataRecord rcdCust) throws ConfigException {
		DataRecord lrcdCustomer = null; 
		if (isRemoteEnabled()) {
			if (DbHelper.isOffline()) {
				throw new ConfigException("Nie mo\u017cna zapisa\u0107 kontrahenta gdy praca w trybie offline");
			} else {
				try {
					boolean checkLater = Application.getInstance().getSettings().isCheckLater();
					lrcdCustomer = CustomerDbFactory.saveCustomer(rcdCust, getLocalSource().getConnection(), getPosCode(), false,true,DbContext.current(),checkLater,Application.getInstance().getOperator());
				} catch (QueryException e) {
					throw new ConfigException(e.getMessage(), e);
				}
			}
		} else {
			try {
				boolean checkLater = Application.getInstance().getSettings().isCheckLater();
				lrcdCustomer = CustomerDbFactory.saveCustomer(rcdCust, getMainConnection(), getPosCode(), false,true,DbContext.current(),checkLater,Application.getInstance().getOperator());
			} catch (QueryException e) {
				throw new ConfigException(e.getMessage(), e);
			}
		}
		notifyChange(DataUtils.wrap(lrcdCustomer), DbChangeType.CUSTOMER, true);
		return lrcdCustomer;
	}

	/**
	 * configureDataUpdater(config) runs before each delegated call here, so config2 is prepared
	 * from the current config before the transfer is saved.
	 */
	@Override
	public void saveTransfer(TransferDate mittedDate, TransferDate receivedDate, ArrayList<TransferDetail> details) throws ConfigException {
		configureDataUpdater(config);
		config2.saveTransfer(mittedDate, receivedDate, details);
	}

	@Override
	public void updateKgo(ObjectId kgoId) throws ConfigException {
		configureDataUpdater(config);
		config2.updateKgo(kgoId, false);
	}

	/**
	 * Unlike updateKgo and saveTransfer, this method does not call configureDataUpdater, so
	 * config2 must already be non-null.
	 */
	@Override
	public int synchronizeKgo(SyncDirection direction, int kgoType,
			CalendarDate syncDate) throws ConfigException {
		return config2.synchronizeKgo(direction, kgoType, syncDate);
	}

	/**
	 * The steps run in this order: prepare the document, drop any OrderFromCustomerDocumentId,
	 * save through DocumentDb with a DocumentSaveCallback, configure the updater, deduct stock,
	 * then reserve lot quantities. config2.isUpdateEnabled() is read before configureDataUpdater
	 * is called, so config2 must already be non-null on entry.
	 */
	@Override
	public DataRecord saveReceipt(DataRecord rcdDocument, boolean sendUpdate) throws ConfigException {
		DataRecord document = null;
		try {
			boolean checkLater = Application.getInstance().getSettings().isCheckLater();
			DataRecord lrcdDocument = DocumentDb.prepareDocument(rcdDocument, config2.isUpdateEnabled());
			if(lrcdDocument.hasValue("OrderFromCustomerDocumentId")) {
				// The cast assumes prepareDocument returned a DataMap. Removing the key keeps the
				// customer-order link out of the saved receipt.
				DataMap dm = (DataMap) lrcdDocument;
				dm.remove("OrderFromCustomerDocumentId");
				lrcdDocument = dm;
			}
			
			document = DocumentDb.saveReceipt(lrcdDocument, getMainConnection(), getPosCode(), getPosId(), getStoreId(), new DocumentSaveCallback(this),checkLater);
			configureDataUpdater(config);
			
			// zdejmij stany magazynowe:
			boolean updateStock = true;
			// Stock and reservations read the items from the caller's original record, not from
			// the prepared copy.
			RecordList list = rcdDocument.getList("DocItems");

			// A true BlockChangeStockWhenCancelReceipt skips the stock deduction; if the flag is
			// absent or false, stock is updated.
			if(rcdDocument.hasValue("BlockChangeStockWhenCancelReceipt")) {
				updateStock = !rcdDocument.getBoolean("BlockChangeStockWhenCancelReceipt");
			}
			if(updateStock) {
				// sendUpdate decides whether lines with ingredient lists are deducted as their
				// ingredients; see collectProducts.
				ArrayList<StockChange> defList = collectProducts(list, sendUpdate);
				config2.updateStock(defList);
			} 

			// Utworzenie rezerwacji na dostawach:
			for (int i = 0; i < list.size(); i++) {
				DataRecord rcdItem = (DataRecord)list.get(i);

				// Je\u017celi pozycja by\u0142a stornowana, to pomi\u0144:
				if (rcdItem.hasField("Storno")) {
					if (rcdItem.getInteger("Storno") == 1) continue;
				}

				if (rcdItem.hasField("LotTab")) {
					RecordList lotList = rcdItem.getList("LotTab");
					for (int j = 0; j < lotList.size(); j++) {
						DataRecord rcdLot = (DataRecord) lotList.get(j);
						ObjectId lotId = rcdLot.getId("LotId");
						if (!lotId.isEmpty()) {
							Amount q = AmountFactory.of(rcdLot.getNumber("Quantity"));
							reserveQuantity(lotId, q);
						}
					}
				}
			}
			
		} catch (QueryException e) {
			throw new ConfigException(e.getMessage(), e);
		} catch (CommitException e) {
			throw new ConfigException(e.getMessage(),e);
		} catch (DataAccessException e) {
			throw new ConfigException(e.getMessage(),e);
		}
		return document;
	}

	/**
	 * Builds the stock deductions for a receipt: return lines (isReturn 1), prepaid and service
	 * items are skipped. When sendUpdate is true and a line has a non-empty SubIngredientsLeaf
	 * list, its ingredients replace it: a dish with ingredients B qty 2 and C qty 0.5 yields B:2
	 * and C:0.5. With sendUpdate false, the same dish yields one entry with its own quantity. Any
	 * exception ends the loop, and the entries gathered so far are returned.
	 */
	private ArrayList<StockChange> collectProducts(RecordList list,boolean sendUpdate) {
		ArrayList<StockChange> defList = new ArrayList<>();
		try {
			RecordList sitems;
			DataRecord rcdItem;
			ObjectId productId;
			Amount qty;
			int productType;
			String subIngredientMethod = "SubIngredientsLeaf";
			for (int i = 0; i < list.size(); i++) {
				rcdItem = (DataRecord) list.get(i);
				if (rcdItem.getInteger("isReturn") == 1) continue;
				productType = rcdItem.getInteger("ProductType");
				// pomi\u0144 us\u0142ugi i do\u0142adowania
				if (productType == ProductTypeCodes.toCode(ProductType.PREPAID) ||
						productType == ProductTypeCodes.toCode(ProductType.SERVICE)) continue;

				if (sendUpdate && rcdItem.hasField(subIngredientMethod) && rcdItem.getList(subIngredientMethod).size() > 0) {
					sitems = rcdItem.getList(subIngredientMethod);
					for(int j = 0; j < sitems.size(); j++){
						// rcdItem is reused for each ingredient; the outer loop reloads it from
						// list at the next index, so later lines are unaffected.
						rcdItem = (DataRecord) sitems.get(j);
						productId = rcdItem.getId("ProductId");
						qty = AmountFactory.of(rcdItem.getNumber("Quantity"));
						defList.add(new StockChange(productId, qty));
					} 
				}else {
					productId = rcdItem.getId("ProductId");
					qty = AmountFactory.of(rcdItem.getNumber("Quantity"));
					defList.add(new StockChange(productId, qty));
				}
			}
		}
		catch(Exception e) { e.printStackTrace(); }
		return defList;
	}

	/**
	 * Both trailing flags are fixed to true; QueryException becomes ConfigException.
	 */
	@Override
	public void updateDocumentNumber(DocumentNumber rcdNumer, ObjectId posId)	throws ConfigException {
		try {
			DocumentDb.updateDocumentNumber(rcdNumer, posId, getMainConnection(), true, true);
		} catch (QueryException e) {
			throw new ConfigException(e.getMessage(),e);
		}
	}
 
	/**
	 * Only DataAccessException is mapped here, since that is the checked failure this lookup
	 * declares.
	 */
	@Override
	public CalendarDate getZReportDate(int nrZk)	throws ConfigException {
		try {
			return DocumentDb.getZReportDate(nrZk, getMainConnection(),true);
		} catch (DataAccessException e) {
			throw new ConfigException(e.getMessage(),e);
		}
	}

	@Override
	public int getSellerDocumentCount(ObjectId sellerId) throws ConfigException {
		try {
			return DocumentDb.getSellerDocumentCount(sellerId, getMainConnection(),true);
		}catch(QueryException sms){
			throw new ConfigException(sms.getMessage(),sms);
		}catch (DataAccessException dae) {
			throw new ConfigException(dae.getMessage(), dae);
		}
	}

	@Override
	public CalendarDate getSellerLastDate(ObjectId sellerId) throws ConfigException {
		try {
			return DocumentDb.getSellerLastDate(sellerId,getMainConnection(), true);
		}catch(QueryException sms){
			throw new ConfigException(sms.getMessage(),sms);
		}catch (DataAccessException dae) {
			throw new ConfigException(dae.getMessage(), dae);
		}
	}

	/**
	 * Unlike saveReceipt, configureDataUpdater is called before config2 is read. The prepared
	 * document and aSettings go to saveRelease as EXTERNALRELEASE with the POS and store ids.
	 */
	@Override
	public DataRecord saveExternalRelease(DataRecord rcdSellerDocument, DataRecord aSettings) throws ConfigException {
		DataRecord rcdSettlement = null;
		try {
			configureDataUpdater(config);
			DataRecord lrcdDocument = null;
			boolean checkLater = Application.getInstance().getSettings().isCheckLater();
			lrcdDocument = DocumentDb.prepareDocument(rcdSellerDocument, config2.isUpdateEnabled());
			rcdSettlement = config2.saveRelease(lrcdDocument, aSettings, DocumentKind.EXTERNALRELEASE, getPosId(), getStoreId(),checkLater);
		} catch (QueryException e) {
			throw new ConfigException(e.getMessage(), e);
		} catch (CommitException e) {
			throw new ConfigException(e.getMessage(),e);
		}
		return rcdSettlement;
	}

	/**
	 * Same flow as saveExternalRelease, with null settings and the RECEIPTEXTERNALRELEASE kind.
	 */
	@Override
	public DataRecord saveReceiptExternalRelease(DataRecord parRcdDocument) throws ConfigException {
		DataRecord rcdSettlement = null;
		try {
			configureDataUpdater(config);
			DataRecord lrcdDocument = null;
			boolean checkLater = Application.getInstance().getSettings().isCheckLater();
			lrcdDocument = DocumentDb.prepareDocument(parRcdDocument, config2.isUpdateEnabled());
			rcdSettlement = config2.saveRelease(lrcdDocument, null , DocumentKind.RECEIPTEXTERNALRELEASE, getPosId(), getStoreId(), checkLater);
		} catch (QueryException e) {
			throw new ConfigException(e.getMessage(), e);
		} catch (CommitException e) {
			throw new ConfigException(e.getMessage(),e);
		}
		return rcdSettlement;
	}

	/**
	 * The JR, DR, SR and OZ saves prepare the document and delegate to config2 without calling
	 * configureDataUpdater, so config2 must already be non-null. None of them wraps exceptions:
	 * whatever config2 throws reaches the caller.
	 */
	@Override
	public DataRecord saveJrDocument(DataRecord rcdDoc) throws ConfigException {
		boolean checkLater = Application.getInstance().getSettings().isCheckLater();
		DataRecord recJR = DocumentDb.prepareDocument(rcdDoc, config2.isUpdateEnabled());
		return config2.saveJrDocument(recJR, getPosId(), getStoreId(), checkLater);
	}

	/**
	 * The plain variant passes false to prepareDocument instead of the updater's isUpdateEnabled
	 * value and calls saveJrDocumentPlain.
	 */
	@Override
	public DataRecord saveJrDocumentPlain(DataRecord rcdDoc) throws ConfigException {
		boolean checkLater = Application.getInstance().getSettings().isCheckLater();
		DataRecord recJR = DocumentDb.prepareDocument(rcdDoc, false);
		return config2.saveJrDocumentPlain(recJR, getPosId(), getStoreId(), checkLater);
	}

	@Override
	public DataRecord saveDrDocument(DataRecord rcdOffer) throws ConfigException {
		boolean checkLater = Application.getInstance().getSettings().isCheckLater();
		DataRecord recDR = DocumentDb.prepareDocument(rcdOffer, config2.isUpdateEnabled());
		return config2.saveDrDocument(recDR, getPosId(), getStoreId(), checkLater);
	}

	@Override
	public DataRecord saveSrDocument(DataRecord rcdOffer) throws ConfigException {
		boolean checkLater = Application.getInstance().getSettings().isCheckLater();
		DataRecord recSR = DocumentDb.prepareDocument(rcdOffer, config2.isUpdateEnabled());
		return config2.saveSrDocument(recSR, getPosId(), getStoreId(), checkLater);
	}

	@Override
	public DataRecord saveOzDocument(DataRecord rcdPlan) throws ConfigException {
		boolean checkLater = Application.getInstance().getSettings().isCheckLater();
		DataRecord recOZ = DocumentDb.prepareDocument(rcdPlan, config2.isUpdateEnabled());
		return config2.saveOzDocument(recOZ, getPosId(), getStoreId(), checkLater);
	}

	/**
	 * Logs DateTime at SEVERE level before and after prepareDocument, so any change made by
	 * preparation shows in the log; a missing or null value is logged as such. Every Throwable,
	 * errors included, is wrapped in ConfigException.
	 */
	@Override
	public DataRecord importDocument(DataRecord parRcdDoc) throws ConfigException {
		try {
			if(parRcdDoc.hasField("DateTime") && parRcdDoc.getValue("DateTime") != null) {
				CalendarDate dt1 = DateUtils.toDate(parRcdDoc.getDateValue("DateTime"));
				getLogger().log(Level.SEVERE,"DateTime1 = " + dt1.format("dd.MM.yyyy HH:mm:ss"));
			}else {
				getLogger().log(Level.SEVERE,"DateTime1 jest null lub nie istnieje");
			}
			boolean checkLater = Application.getInstance().getSettings().isCheckLater();
			DataRecord rcdDocument = DocumentDb.prepareDocument(parRcdDoc, config2.isUpdateEnabled());
			
			if(rcdDocument.hasField("DateTime") && rcdDocument.getValue("DateTime") != null) {
				CalendarDate dt2 = DateUtils.toDate(rcdDocument.getDateValue("DateTime"));
				getLogger().log(Level.SEVERE,"DateTime2 = " + dt2.format("dd.MM.yyyy HH:mm:ss"));
			}else {
				getLogger().log(Level.SEVERE,"DateTime2 jest null lub nie istnieje");
			}
			// The import passes three fixed true flags, checkLater, the POS number as an Integer,
			// cachedNumber (which starts null), the logger and a DocumentImportCallback bound to
			// this controller.
			return DocumentDb.importDocument(rcdDocument,getMainConnection(),getPosCode(),getPosId(),getStoreId(),new DocumentImportCallback(this),true,true,true,checkLater,Integer.valueOf(getPosNumber()),cachedNumber,getLogger());
		} catch (Throwable e) {
			throw new ConfigException(e.getMessage(), e);
		}
	}

	/**
	 * Saves the return, then sets its note to an empty string on the same connection, keyed by the
	 * new record's DocId. The connection is closed in finally whether or not either step fails,
	 * and any Exception becomes ConfigException.
	 */
	@Override
	public DataRecord saveReturnDocument(DataRecord rcdDocument) throws ConfigException {
		DbConnection conn = null;
		try {
			conn = getMainConnection();
			boolean checkLater = Application.getInstance().getSettings().isCheckLater();
			DataRecord returnDocument = DocumentDb.saveReturnDocument(rcdDocument, conn, getPosCode(), getPosId(), getStoreId(),checkLater);
			DocumentDb.setDocumentNote(returnDocument.getId("DocId"), "", conn);
			return returnDocument;
		} catch (Exception e) {
			throw new ConfigException(e.getMessage(), e);
		} finally{
			if(conn!=null) {
				conn.close();
			}
		}
	}
}
