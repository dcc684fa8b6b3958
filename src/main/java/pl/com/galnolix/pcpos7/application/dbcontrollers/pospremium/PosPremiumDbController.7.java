/*
 * Implements the POS database controller: it opens and closes operator sessions and shifts,
 * numbers and reads receipts, builds invoices with an optional linked packaging document, and
 * searches cash and payment documents. Each method picks a connection, either the main connection
 * or the local source, delegates the database work to helpers such as DbHelper, DocNumberFormats,
 * DocumentReader and ConfigDataSync, and wraps failures into ConfigException or LoginException.
 * When the local database is enabled and offline mode is off, session, shift and close operations
 * go to both databases. login stores the opened session in currentItem and sets busy, and
 * closeSession reads that session id and clears busy, so a successful login must come before
 * closeSession. The login fallback path switches the shared offline flag on, and from then on the
 * later session and shift calls use only the main connection.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import pl.com.galnolix.pos72db.DbTableCopier;
import pl.com.galnolix.pos72db.DocNumberFormats;
import pl.com.galnolix.pos72db.DocumentKind;
import pl.com.galnolix.pos72db.DocumentReader;
import pl.com.galnolix.pos72db.Pos72ReceiptDescription;
import pl.com.galnolix.pos72db.PosRepository;
import pl.com.galnolix.pos72db.ReceiptHeader;
import unnamed.ConfigException;
import unnamed.DbTransactionException;
import unnamed.LoginException;
import unnamed.LoginError;
import unnamed.DbController;
import unnamed.DbListener;
import unnamed.ReceiptInfo;
import unnamed.ShiftDialog;
import unnamed.ShiftDialogResult;
import unnamed.ShiftDialogAction;
import unnamed.ControllerCallback;
import unnamed.SessionData;
import unnamed.LoadCallback;
import unnamed.BarcodeType;
import unnamed.Barcode;
import unnamed.DatabaseException;
import unnamed.DatabaseType;
import unnamed.DbConnection;
import unnamed.CommitException;
import unnamed.DataMap;
import unnamed.ResultCursor;
import unnamed.DataAccessException;
import unnamed.DataUtils;
import unnamed.ObjectId;
import unnamed.DataRecord;
import unnamed.RecordList;
import unnamed.DateSource;
import unnamed.Amount;
import unnamed.AmountFactory;

class PosPremiumDbController implements DbController {

	ConcurrentHashMap<String, ObjectId> swaCache=null;
	ConcurrentHashMap<String, String> stringCache = null;
	DataSource connection;
	/**
	 * Set to true by login once a session is opened, and reset to false only at the end of a
	 * closeSession that succeeds.
	 */
	private boolean busy = false;
	/**
	 * createExternalRelease uses this as the search value whenever the caller passes a null
	 * operator id.
	 */
	private ObjectId currentDocumentId;
	/**
	 * Passed to DocNumberFormats.setCurrentDocument each time setPosId runs.
	 */
	private ObjectId currentDocument = null;
	private DataSource2 localSource = null;
	
	DataSource2 connectionSource = null;
	
	
	private ArrayList<DbListener> listeners = new ArrayList<DbListener>();
	
	/**
	 * Supplies the document settings that buildReceiptInfo and prepareInvoice merge into the
	 * posted data, so it must be set before those methods are called.
	 */
	DataUpdaterInterface config2 = null;
	private boolean autoCommit = true;
	private boolean active = false;
	/**
	 * POS code used to filter shifts in getShifts and in the local shift read during login; it
	 * starts empty.
	 */
	private String currentPosCode = "";
	private String customerCode = "";
	private int newDbResourceTimeout = 10000;
	
		
	private Thread worker = null;
	private PendingJobHandler syncTask = null;
	/**
	 * Session record from the last successful login; closeSession reads its sessionId, so closing
	 * without a prior login fails on null.
	 */
	private DataRecord currentItem;
	private ControllerCallback callback;	
	private Boolean installed = null;
	
	/**
	 * Boxed copy of the last id given to setPosId.
	 */
	private Integer cachedNumber = null;
	



	@Override
	public DataRecord readSessionInfo(ObjectId sessionId, DateSource duration, LoadCallback callback2) throws ConfigException{
		DbConnection conn = null;

		// The local database is read only when it is enabled and offline mode is off, and any
		// pending sync jobs are processed first so the local copy is up to date. In every other
		// case the main connection is used.
		if (isLocalDbEnabled() && DbHelper.isOfflineMode() == false) {
			if (syncTask != null)
				syncTask.processPending();
			conn = getDbConnection();
		} else {
			conn = getMainConnection();
		}
		try {
			return DbHelper.readSessionInfo(conn, sessionId, duration, callback2);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ConfigException("Błąd podczas odczytu informacji o sesji", e);
		}
		finally{
			// Whichever connection was chosen is closed on both success and failure; a
			// ConfigException raised in the catch still propagates after the close.
			conn.close();
		}
	}



	@Override
	public SessionData loadDocument(ObjectId documentId)
			throws ConfigException {
		// The local source is tried first, and any exception there is printed and answered by
		// reading from the main connection. Errors from that fallback read are not caught here.
		if(isLocalDbEnabled()){
			try {
				return DbHelper.loadSessionData(getLocalSource().getConnection(), documentId, true);
			} catch (Exception e) {
				e.printStackTrace();
				return DbHelper.loadSessionData(getMainConnection(), documentId, true);
			}
		}
		return DbHelper.loadSessionData(getMainConnection(), documentId, true);
	}



	@Override
	public ReceiptInfo buildReceiptInfo(DataRecord post) throws ConfigException{
		ReceiptBarcodeInfo r = null;
		try{
			// The receipt is registered from the copy merged with the document settings, not from
			// the caller's record.
			DataRecord post2 = DocNumberFormats.applyDocumentSettings(post, config2.getDocumentSettings());
			DataRecord nr = DocNumberFormats.registerReceipt(getPosCode(), getPosId(), post2, getMainConnection(), true, true);
			// When registration returns no record, the method returns null rather than an empty
			// info object.
			if(nr!=null){
				r = new ReceiptBarcodeInfo(this);
				int posId = nr.getInteger("PosId");
				int receiptId = nr.getInteger("ReceiptId");
				// The document id packs the POS id and receipt id, in that order; readReceipt
				// later splits it back into the same two parts.
				r.documentId = getDbSettings().toObjectId(new int[]{posId, receiptId});
				//Kod EAN-13: 991 + numer kasy (3 cyfry) + numer paragonu (6 cyfr)
				r.barcode = String.format("991%03d%06d", posId, receiptId);
				// Example: posId 7 and receiptId 1234 format to 991007001234, and Barcode.create
				// turns this into the stored code. %03d and %06d only set minimum widths, so a
				// posId of 1000 or more, or a receiptId of 1000000 or more, makes the string
				// longer than its fixed layout.
				r.barcode = Barcode.create(BarcodeType.ID_EAN_13, r.barcode).getCode();
				r.docNumber = nr.getString("DocNumber");
				r.docCounter = nr.getInteger("DocCounter");
			}
		}
		catch(Throwable e){
			// Any Throwable, runtime errors included, is wrapped in a ConfigException that keeps
			// the original message.
			throw new ConfigException(e.getMessage(), e);
		}
		return r;
	}



	@Override
	public ReceiptInfo parseReceiptBarcode(String barcode) {
		// This object is returned even when nothing matches, so callers must check whether
		// documentId and total were filled in.
		ReceiptBarcodeInfo r = new ReceiptBarcodeInfo(this);
		try{
			// Only 13-character codes starting with 991 are decoded: characters 3 to 5 give the
			// POS id and characters 6 to 11 the receipt id, and the last character is not read.
			// For example, 9910070012345 gives posId 7 and receiptId 1234.
			if(barcode.startsWith("991") && barcode.length()==13){	
				String posIdString = barcode.substring(3, 6);
				String receiptIdString = barcode.substring(6, 12);
				int posId = Integer.parseInt(posIdString);
				int receiptId = Integer.parseInt(receiptIdString);
				
				
				ReceiptHeader receipt = ReceiptHeader.read(getMainConnection(), posId, receiptId, true);
				
				// The receipt is accepted only when its document status equals 20 and its status
				// flag equals 1. Otherwise the still-empty result is returned.
				if(!(receipt.getDocumentStatus().equals(20) && receipt.getStatusFlag().equals(1))) return r;
								
				r.documentId = getDbSettings().createDocumentId(posId, receiptId);
				r.barcode = barcode;
				r.total = receipt.getTotal();
			}
		}
		catch(Exception e){
			// Number parsing errors, a missing receipt and database errors are all printed and
			// swallowed, so the caller gets the partly filled result.
			e.printStackTrace();
		}
		return r;
	}



	@Override
	public void cancelDocument(ObjectId documentId) throws ConfigException{
		try {
			// Cancels the document on the main connection under the current POS id; database and
			// commit failures both become ConfigException.
			DocNumberFormats.cancelDocument(getMainConnection(), getPosId(), documentId, true, true);
		} catch (DatabaseException e) {
			throw new ConfigException(e.getMessage(), e);
		} catch (CommitException e) {
			throw new ConfigException(e.getMessage(), e);
		}			
	}



	@Override
	public DataRecord readReceipt(ObjectId wzId, boolean isOffline) throws ConfigException{
		try{
			// ids[0] is passed as the POS id and ids[1] as the receipt id.
			int []ids = getDbSettings().splitId(wzId);
			return DocNumberFormats.readReceipt(getMainConnection(), true, ids[0], ids[1], isOffline);
		}
		catch(Throwable e){
			throw new ConfigException(e.getMessage(), e);
		}
	}
	

	@Override
	public DataRecord prepareInvoice(DataRecord receiptInfo) throws ConfigException {
		try {
			DataMap r =  null;
			
			// The invoice for the receipt is created on the main connection from the
			// settings-merged data. The result is then turned into a map so that the packaging
			// document can be added to it.
			DataRecord post = DocNumberFormats.applyDocumentSettings(receiptInfo, config2.getDocumentSettings());
			r = DataUtils.toDataMap(
					DocNumberFormats.createDocument(
						post, 									
						getMainConnection(), 
						getPosCode(), 
						getPosId(), 
						getWarehouseId(), 
						getShopId(), 
						true, 
						DocumentKind.INVOICEFORRECEIPT, 
						true));	

			
					
			//Obsluga paczkowania
			if(receiptInfo.containsKey("DocPackageItems")){
			
				
				// Any failure while building the packaging document is printed and ignored, so the
				// invoice is still returned, just without an obrotOpakowaniami entry.
				try{
					DataMap returnDocumentMap = DataUtils.toDataMap(post);						
					// The packaging items replace DocItems in the map built from the posted data,
					// so the linked document carries only packaging lines.
					returnDocumentMap.put("DocItems", returnDocumentMap.getList("DocPackageItems"));		
					
					RecordList l = returnDocumentMap.getList("DocItems");		
					
					Amount totalNetto =  AmountFactory.fromInt(0);
					// Adds up TotalNetto over the items, subtracting those whose isReturn is 1.
					// For example, items of 10.00 and 5.00 plus a return of 3.00 give 12.00.
					for(int i=0; i<l.size(); i++){
						DataRecord item = (DataRecord) l.get(i);
						Amount itemNetto =  AmountFactory.fromNumber(item.getNumber("TotalNetto"));
						if(item.containsKey("isReturn") && item.getInteger("isReturn")==1)
							totalNetto = totalNetto.subtract(itemNetto);
						else
							totalNetto = totalNetto.add(itemNetto);
					}
					
					// The one net total is written into the retail and plain gross and net fields,
					// while retail VAT and the amount to pay are set to zero.
					returnDocumentMap.put("TotalRetailBrutto", totalNetto.getValue());
					returnDocumentMap.put("TotalBrutto", totalNetto.getValue());
					returnDocumentMap.put("TotalRetailNetto", totalNetto.getValue());
					returnDocumentMap.put("TotalNetto", totalNetto.getValue());
					returnDocumentMap.put("TotalRetailVat", AmountFactory.ZERO.getValue());
					returnDocumentMap.put("TotalToPay", AmountFactory.ZERO.getValue());
					
					returnDocumentMap.put("NotChangeStockOnPcmSynchronization", true);				
					
					// The packaging document is linked to the invoice through the invoice's docId,
					// which is why the invoice has to be created first.
					DataRecord returnDocument = DocNumberFormats.createLinkedDocument(
					returnDocumentMap, 									
					getMainConnection(),
					getPosCode(), 
					getPosId(), 
					getWarehouseId(), 
					getShopId(), 
					true, 
					DocumentKind.OBROT_OPAKOWANIAMI, 
					true,
					r.getId("docId"));				
					r.put("obrotOpakowaniami", returnDocument);
				}catch (Exception e){
					e.printStackTrace();
				}
						
			}
			
			return r;
		}
		catch(DatabaseException e) {
			// Only database and commit failures from creating the invoice reach these handlers;
			// packaging failures were already absorbed above.
			throw new ConfigException(e.getMessage(), e);
		}
		catch(CommitException e) {
			throw new ConfigException(e.getMessage(), e);
		}
		
	}



	@Override
	public DataRecord readShop(boolean prilimitaryOpen) throws ConfigException{
		// Always reads from the main connection, whatever the local database setting is.
		return ConfigDataSync.readShop(getMainConnection(), prilimitaryOpen);
	}



	@Override
	public String getReceiptDescription(int posId, int receiptNumber)
			throws ConfigException {
		try {
			// Requests description kind 34 for the receipt. A missing description or either kind
			// of database error returns an empty string instead of throwing.
			Pos72ReceiptDescription descr = Pos72ReceiptDescription.read(getMainConnection(), posId, receiptNumber, 34, true);
			if(descr == null)
				return "";
			return descr.getText();
		} catch (DatabaseException e) {
			e.printStackTrace();
			return "";
		} catch (DataAccessException e) {
			e.printStackTrace();
			return "";
		}
	}



	@Override
	public void setPosId(int id) {
		
		  // The id is boxed and kept in cachedNumber, then passed to DocNumberFormats together
		  // with currentDocument.
		  cachedNumber = new Integer(id);
		  
		  DocNumberFormats.setPosId(((Integer) cachedNumber).intValue());
		  DocNumberFormats.setCurrentDocument(currentDocument);
		  
	}



	@Override
	public void saveShop(DataRecord shop) throws ConfigException {
		// With the remote option on, the shop is saved through the local source, and this is
		// refused with a ConfigException while in offline mode. Otherwise the isShop field chooses
		// between saveShop and saveNonShop on the main connection. If that field is absent or
		// null, nothing is saved and no error is raised.
		if(isRemoteEnabled()){
			if(DbHelper.isOfflineMode())
				throw new ConfigException("Nie można zapisać informacji o sklepie gdy praca w trybie offline");
			ConfigDataSync.saveShop(getLocalSource().getConnection(), shop);
		}
		else{
			try {
				if(shop.hasField("isShop") && shop.getValue("isShop")!=null){
					if(shop.getBoolean("isShop"))
						ConfigDataSync.saveShop(getMainConnection(), shop);
					else
						ConfigDataSync.saveNonShop(getMainConnection(), shop);
				}
			} catch (DataAccessException e) {
				// On the main-connection path, data access errors are only printed, so the caller
				// sees a normal return.
				e.printStackTrace();
			}		
		}
	}



	@Override
	public RecordList getShifts() throws ConfigException {		
		// Uses the same routing as readSessionInfo but without processing pending jobs. A failure
		// on the local source falls back to the main connection, and errors from that read
		// propagate.
		if (isLocalDbEnabled() && DbHelper.isOfflineMode() == false) {
			try {
				return DbHelper.readShifts(getLocalSource().getConnection(), currentPosCode, getDbSettings(), true);
			} catch (Exception e) {				
				return DbHelper.readShifts(getMainConnection(), currentPosCode, getDbSettings(), true);
			}
		} else {
			return DbHelper.readShifts(getMainConnection(), currentPosCode, getDbSettings(), true);
		}		
	}
	


	@Override
	public DataRecord login(ObjectId operatorId, ShiftDialog shiftDialog, DataRecord initialCash, boolean reportCash)
			throws LoginException {
			
		// Both maps stay empty and are passed to saveCashDocument on every path that reports cash.
		DataMap externalDocument = new DataMap();
		DataMap nonCancelReceipt = new DataMap();
			
		// Login takes one of three paths: a mirrored session in the local and main databases; a
		// main-only session with offline mode when the local path fails and the local source is
		// disconnected; or a plain main-database session when the local database is disabled.
		if (isLocalDbEnabled()) {
			try {
				// An open session found in the local database is first written to the main
				// database, so both hold it before the shift dialog runs.
				ObjectId currentSessionId = DbHelper.findOpenSessionId(getLocalSource().getConnection(), operatorId, true);
				if (currentSessionId != null && !currentSessionId.isEmpty()) {
					SessionData currentSession = DbHelper.readSessionData(getLocalSource().getConnection(), operatorId,currentSessionId, true);
					try {
						DbHelper.storeSessionData(getMainConnection(), operatorId, currentSessionId, currentSession, true);
					} catch (DatabaseException e) {
						throw new LoginException(LoginError.OTHER_ERROR, e.getMessage(),e);	
					}				
				}
	
				RecordList shifts = DbHelper.readShifts(getLocalSource().getConnection(), currentPosCode, getDbSettings(), true);
				DataRecord operator = PremiumOperatorDb.readOperator(getLocalSource().getConnection(), operatorId, true);																												
				
				// The shift dialog gets the role level derived from the operator's RoleKey; an
				// AbortLogin result ends login and includes the dialog's message.
				final ShiftDialogResult dialogResult = shiftDialog.show(operatorId, OperatorRoles.roleLevel(operator.getString("RoleKey")), shifts);
				
				if(dialogResult.getAction()== ShiftDialogAction.AbortLogin)
					throw new LoginException(LoginError.OTHER_ERROR, "Nie można się zalogować... \n" + dialogResult.getMessage());
				
				boolean supportsProcedures = false;
				
				// Stored procedures are enabled only when the local database is MS SQL Server.
				if(getLocalSource().getDatabaseType()==DatabaseType.MS_SQL_SERVER)
					supportsProcedures = true;
				
				// The session is opened in both databases and recorded, and busy is set, before
				// synchronization runs, so a later failure leaves busy set to true.
				DataRecord session = DbHelper.openMirroredSession(getLocalSource().getConnection(), getMainConnection(), operator, dialogResult, getPosId(), getPosCode(), supportsProcedures, reportCash, true);
				currentItem = session;
				busy = true;

				LocalDbSynchronizer.synchronize(getLocalSource().getConnection(), getMainConnection(), getPosId(), getPosCode(), supportsProcedures, true);

				if (reportCash) {
					try {
						boolean sendReceipt = pl.com.galnolix.pcpos7.application.main.PosApplication.getInstance().getDeviceSettings().isReceiptSendingEnabled();
						DocNumberFormats.saveCashDocument(initialCash, pl.com.galnolix.pos72db.DocumentKind.DOCUMENT_ON_OPEN, externalDocument, 
								operatorId, nonCancelReceipt, getPosCode(), getPosId(), getShopId(), getMainConnection(), true, true, sendReceipt);
					} catch (DatabaseException e) {
						// Cash errors are rethrown as ConfigException and handled by the catch
						// below like any other local failure: they lead to the main-only retry or
						// to an OFFLINE_OPERATOR_CANOT_LOGIN error.
						throw new ConfigException(e.getMessage(), e);					
					} catch (CommitException e) {
						throw new ConfigException(e.getMessage(), e);
					}
				}
				return session;
				
			} catch (ConfigException e) {
				e.printStackTrace();				
				// The main-only retry runs only when the local source is no longer connected. If
				// it is still connected, the original error becomes OFFLINE_OPERATOR_CANOT_LOGIN.
				if (!getLocalSource().isConnected()) {				
					
					try {
						// getShifts checks the local database and offline flags on its own and
						// falls back to the main connection if the local read fails.
						RecordList shifts = getShifts();
						DataRecord operator = PremiumOperatorDb.readOperator(getMainConnection(), operatorId, true);									
						
						boolean operatorOfflineRight = operator.getBoolean("IsOffline");
						final boolean onlineOperator = OperatorRoles.roleLevel(operator.getString("RoleKey"))==0?true:false;
						
						// Here the dialog is shown with a fixed role level of 1, not the
						// operator's own level.
						final ShiftDialogResult dialogResult = shiftDialog.show(operatorId, 1, shifts);
						
						if(dialogResult.getAction()== ShiftDialogAction.AbortLogin)
							throw new LoginException(LoginError.ONLINE_OPERATOR_CANOT_LOGIN, "Nie można się zalogować...");
						
						// Only operators with IsOffline set may continue. The check comes after
						// the dialog, so a refused operator still sees the dialog.
						if(!operatorOfflineRight)
							throw new LoginException(LoginError.ONLINE_OPERATOR_CANOT_LOGIN, e.getMessage());	
												
						DataRecord session = DbHelper.openSession(getMainConnection(), operator, dialogResult, getPosId(), getPosCode(), true, reportCash, true);
								
						//Kopiowanie odpowiednich tabel						
						DbTableCopier.copyShiftTables(getMainConnection(), operatorId, session.getId("ShiftId"));
						// The session tables are copied using both the shift id and the session id
						// taken from the newly opened session record.
						DbTableCopier.copySessionTables(getMainConnection(), operatorId, session.getId("ShiftId"), session.getId("SessionId"));								
						currentItem = session;		
						
						busy = true;
						// Offline mode is switched on only after the session is opened and the
						// tables are copied. From then on readSessionInfo, getShifts and
						// closeSession skip the local database.
						DbHelper.setOfflineMode(true);
			
						if (reportCash) {	
							try {
								boolean sendReceipt = pl.com.galnolix.pcpos7.application.main.PosApplication.getInstance().getDeviceSettings().isReceiptSendingEnabled();
								DocNumberFormats.saveCashDocument(initialCash, pl.com.galnolix.pos72db.DocumentKind.DOCUMENT_ON_OPEN, externalDocument, 
										operatorId, nonCancelReceipt, getPosCode(), getPosId(), getShopId(), getMainConnection(), true, true, sendReceipt);
							} catch (CommitException se) {
								throw new ConfigException(se.getMessage(), se);
							}
						}
						
						return session;
					} catch (LoginException e1) {
						e1.printStackTrace();
						throw e1;
					} catch (ConfigException e1) {
						e1.printStackTrace();
						throw new LoginException(LoginError.OTHER_ERROR, e1.getMessage());
					} catch (DataAccessException e1) {
						e1.printStackTrace();
						throw new LoginException(LoginError.OTHER_ERROR, e1.getMessage());
					} catch (DatabaseException e1) {
						throw new LoginException(LoginError.OTHER_ERROR, e1.getMessage());
					}						
				} else {
					throw new LoginException(LoginError.OFFLINE_OPERATOR_CANOT_LOGIN, e.getMessage());
				}
			} catch (DbTransactionException e) {
				throw new LoginException(LoginError.CASH_IN_ERROR, e.getMessage());
			} catch (DataAccessException e) {	
				e.printStackTrace();	
				throw new LoginException(LoginError.CASH_IN_ERROR,e.getMessage());
			}
		} else {
			try {				
				RecordList shifts;
				DataRecord operator;
																
				// Each lookup wraps its ConfigException in a LoginException with its own message,
				// so the step that failed can be told apart.
				try {
					shifts = getShifts();
				} catch (ConfigException e1) {							
					throw new LoginException(LoginError.OTHER_ERROR, "Wystąpił błąd podczas pobierania informacji o zmianie dla operatora");
				}
				
				try {
					operator= PremiumOperatorDb.readOperator(getMainConnection(), operatorId, true);
									
				} catch (ConfigException e1) {														
					throw new LoginException(LoginError.OTHER_ERROR, "Wystąpił błąd podczas pobierania informacji o operatorze");				
				}			
											
				final ShiftDialogResult dialogResult = shiftDialog.show(operatorId, OperatorRoles.roleLevel(operator.getString("RoleKey")), shifts);								
				
				if(dialogResult.getAction()== ShiftDialogAction.AbortLogin)
					throw new LoginException(LoginError.LOGIN_IMPOSSIBLE, "Logowanie nie powiodło się " + dialogResult.getMessage());
								
				DataRecord session;
				
				try {
					// The session is opened on the main connection only.
					session = DbHelper.openSession(getMainConnection(), operator, dialogResult, getPosId(), getPosCode(), false, reportCash, true);
				} catch (ConfigException e1) {															
					throw new LoginException(LoginError.OTHER_ERROR, "Błąd wystąpił przy logowaniu. Nie można pobrać zasobu bazodanowego");
				}
				currentItem = session;
				busy = true;	
				
				// Even when the local database option is off, a remote-enabled setup with a
				// connected local source is synchronized. Any Throwable here aborts login with
				// OTHER_ERROR after the session has already been opened.
				if (isRemoteEnabled() && getLocalSource().isConnected()) {
					try {							
						boolean supportsProcedures = false;
						
						if(getLocalSource().getDatabaseType()==DatabaseType.MS_SQL_SERVER)
							supportsProcedures = true;
						
						LocalDbSynchronizer.synchronize(getLocalSource().getConnection(), getMainConnection(), getPosId(), getPosCode(), supportsProcedures, true);
					} catch (Throwable e) {
						e.printStackTrace();
						throw new LoginException(LoginError.OTHER_ERROR, e.getMessage());
					}
				}					
							
				// Cash failures are told apart by cause: database errors give CASH_IN_ERROR,
				// commit errors give OPEN_TRANZACTION_ERROR, and connection problems give
				// OTHER_ERROR.
				if (reportCash) {	
					try {
						boolean sendReceipt = pl.com.galnolix.pcpos7.application.main.PosApplication.getInstance().getDeviceSettings().isReceiptSendingEnabled();
						DocNumberFormats.saveCashDocument(initialCash, pl.com.galnolix.pos72db.DocumentKind.DOCUMENT_ON_OPEN, externalDocument, 
								operatorId, nonCancelReceipt, getPosCode(), getPosId(), getShopId(), getMainConnection(), true, true, sendReceipt);												
					} catch (DatabaseException e) {
						throw new LoginException(LoginError.CASH_IN_ERROR, e.getDescription(), e);					
					} catch (CommitException ce) {
						throw new LoginException(LoginError.OPEN_TRANZACTION_ERROR, "Błąd wystąpił przy zapisie wpłat" + ce.getLocalizedMessage(), ce);
					} catch (ConfigException e1) {
						throw new LoginException(LoginError.OTHER_ERROR, "Błąd wystąpił przy zapisie wpłat. Nie można pobrać zasobu bazodanowego", e1);
					}
				} 									
				
				return session;
							
			} catch (DataAccessException e1) {
				e1.printStackTrace();
				throw new LoginException(LoginError.OTHER_ERROR, e1.getMessage());
			}
		}
	}	


	
	
	@Override
	public ResultCursor createNonCancelReceipt(DateSource timestamp, DateSource period, String type, String cashName, ObjectId amount, ObjectId note) throws ConfigException{
		ResultCursor cursor = null;		
							
		try {				
			pl.com.galnolix.pos72db.DocumentKind documentType = pl.com.galnolix.pos72db.DocumentKind.NON_CANCEL_RECEIPT;
			
			// With the remote option on, the search runs on the local source; otherwise it runs on
			// the main connection. Both use the same search values.
			if (isRemoteEnabled()) {									
					cursor = DocumentReader.findDocuments(getLocalSource().getConnection(), documentType, timestamp, period, type, cashName, amount, note);
			} else {								
				cursor = DocumentReader.findDocuments(getMainConnection(), documentType, timestamp, period, type, cashName, amount, note);					
			}					
		} catch (DatabaseException e) {
			throw new ConfigException(e.getMessage(), e);
		}		
		return cursor;
	}




	@Override
	public ResultCursor createExternalRelease(DateSource timestamp,
			DateSource period, String type, String cashName, ObjectId operatorId) throws ConfigException {
		ResultCursor cursor = null;		
		
		
			
		try {
			
			pl.com.galnolix.pos72db.DocumentKind documentType = pl.com.galnolix.pos72db.DocumentKind.EXTERNALRELEASE;
			
			ObjectId amount;
			
			// When operatorId is null, currentDocumentId takes its place as the search value; the
			// last search argument is always null here.
			if(operatorId==null)
				amount = currentDocumentId;								
			else
				amount = operatorId;
				
			
			if (isRemoteEnabled()) {							
				cursor = DocumentReader.findDocuments(getLocalSource().getConnection(), documentType, timestamp, period, type,
						cashName, amount, null);					
			} else {										
				cursor = DocumentReader.findDocuments(getMainConnection(), documentType, timestamp, period, type, cashName, amount, null);
			}					
		} catch (DatabaseException e) {
			throw new ConfigException(e.getMessage(), e);
		}
			
		return cursor;
	}



	@Override
	public DataRecord readDocument(ObjectId documentId, boolean printReceipt) throws ConfigException {
		try{
			// Reads from the main connection, and any Throwable becomes a ConfigException.
			return DocumentReader.readDocument(documentId, printReceipt, getMainConnection(), true);						
		}
		catch(Throwable e){
			throw new ConfigException(e.getMessage(), e);
		}
	}



	@Override
	public ObjectId findDocumentId(int posId, int documentNumber) throws ConfigException{
		try{
			return DocumentReader.findDocumentId(posId, documentNumber, getMainConnection(), true);						
		}
		catch(Throwable e){
			throw new ConfigException(e.getMessage(), e);
		}
	}



	@Override
	public ResultCursor createPayment(String documentNumber, Amount amount) throws ConfigException {	
		ResultCursor cursor = null;	
		DbConnection conn = null;
		
		// The connection is chosen by isRemoteEnabled, and the payment search also gets the
		// database settings.
		if (isRemoteEnabled()) {									
			conn = getLocalSource().getConnection();
		} else {
			conn = getMainConnection();
		}
		try {
			cursor = DocumentReader.findPayments(conn, documentNumber, amount, getDbSettings());
		} catch (DatabaseException e) {
			throw new ConfigException(e.getMessage(), e);
		}
			
		return cursor;
	}



	@Override
	public DataRecord openReceipt(int posId, int receiptNumber) throws ConfigException {
		DbConnection conn2 = null;
		if(isRemoteEnabled()){
			conn2 = getLocalSource().getConnection();
		}
		else{
			conn2 = getMainConnection();
		}
		try{
							
			// The POS is looked up on the main connection by its number as text (posId 3 is
			// searched as "3"), then mapped to the internal POS number used in document ids.
			ObjectId posId2 = PosRepository.findPos(getDbSettings(), getMainConnection(), Integer.toString(posId), true).getId("PosId");
			
			int internalId = getDbSettings().getPosNumber(posId2);
					
			ObjectId id = getDbSettings().createDocumentId(internalId, receiptNumber);
			
			// The document kind is read from the chosen connection, but the document itself is
			// read from the main connection. Any kind other than a non-cancel receipt is rejected,
			// and that ConfigException is wrapped again by the catch.
			pl.com.galnolix.pos72db.DocumentKind documentKind = DocNumberFormats.readDocumentKind(conn2, id, false);
			if(!documentKind.equals(pl.com.galnolix.pos72db.DocumentKind.NON_CANCEL_RECEIPT)) throw new ConfigException("Dokument odczytany nie jest paragonem");
			
			return DocumentReader.readDocument(id, false, getMainConnection(), true);
		}
		catch(Throwable e){
			throw new ConfigException(e.getLocalizedMessage(), e);
		}
		finally{
			// conn2 is closed on every exit; when the remote option is off, it is the main
			// connection.
			conn2.close();
		}
	}



	@Override
	public boolean checkConnection() throws ConfigException {
		try {
			return DocNumberFormats.testConnection(getMainConnection(), true);
		} catch (DatabaseException e) {
			throw new ConfigException(e.getMessage(), e);
		}
	}





	@Override
	public DataRecord closeSession(ObjectId operatorId, boolean save, DataRecord cash) throws ConfigException {
		// Collects the cash document number and id when present, then the shift status and
		// shiftId.
		DataMap r = new DataMap();
		
		try{
			// The closing cash document is saved only when cash data is given, and the currency
			// record is read only when CurrencyId is not empty.
			if (cash != null) {
				ObjectId currencyId = cash.getId("CurrencyId");
				
				
				DataRecord ciWalutowe = null; 
				if (!currencyId.isEmpty()) {
					ciWalutowe = readCurrency(currencyId);
				} 
				
				DataRecord currentUser = null;
				ResultCursor users = readUsers();
				boolean foundUser = false;
				// Picks the first user whose type is 0. If none matches, currentUser ends as the
				// last user read, or stays null when the list is empty.
				while (!foundUser && users.hasNext()) {
					currentUser = users.next();
					if (currentUser.getInteger("type") == 0){
						foundUser = true;
					}
				}
				
				final boolean priliminary = true;
				boolean sendReceipt = pl.com.galnolix.pcpos7.application.main.PosApplication.getInstance().getDeviceSettings().isReceiptSendingEnabled();
				// The currency record and the chosen user go into the argument positions that
				// login fills with empty maps.
				DataRecord nr  = DocNumberFormats.saveCashDocument(cash, pl.com.galnolix.pos72db.DocumentKind.DOCUMENT_ON_CLOSE, ciWalutowe, operatorId,
								currentUser, getPosCode(), getPosId(), getShopId(), getMainConnection(), true, priliminary, sendReceipt);				
				if(nr.containsKey("DocNumber")) r.put("DocNumber", nr.getString("DocNumber"));				
				if(nr.containsKey("DocId")) r.put("DocId", nr.getId("DocId"));
			}		
		} catch (DataAccessException e) {
			throw new ConfigException(e.getMessage());
		} catch (DatabaseException e){
			throw new ConfigException(e.getMessage(), e);
		} catch (CommitException e) {
			throw new ConfigException(e.getMessage(), e);
		}
			
		// Uses the same routing as readSessionInfo: both databases when the local one is enabled
		// and offline mode is off, otherwise only the main one. In each case the main database is
		// updated before the local one.
		if (isLocalDbEnabled() && DbHelper.isOfflineMode() == false) {
			try {

				ObjectId shiftId = DbHelper.getCurrentShiftId();						
				// Both branches close the operator session in the same way; save only affects how
				// the shift is closed below.
				if (save) {
					DbHelper.closeOperatorSession(getMainConnection(), operatorId, currentItem.getId("sessionId"), shiftId, true);
					DbHelper.closeOperatorSession(getLocalSource().getConnection(), operatorId, currentItem.getId("sessionId"), shiftId, true);						
				} else {													
					DbHelper.closeOperatorSession(getMainConnection(), operatorId, currentItem.getId("sessionId"), shiftId, true);
					DbHelper.closeOperatorSession(getLocalSource().getConnection(), operatorId, currentItem.getId("sessionId"), shiftId, true);						
				}												
				// When save is true the shift is closed with code 1 and ShiftStatus 2 is reported;
				// otherwise code 2 is used and ShiftStatus 3 is reported.
				if(save){
					DbHelper.closeShift(getMainConnection(), operatorId, shiftId, 1 , false, null, true);	
					DbHelper.closeShift(getLocalSource().getConnection(), operatorId, shiftId, 1 , false, null, true);	
					r.put("ShiftStatus", 2);
				}
				else{
					DbHelper.closeShift(getMainConnection(), operatorId, shiftId, 2 , false, null, true);	
					DbHelper.closeShift(getLocalSource().getConnection(), operatorId, shiftId, 2 , false, null, true);
					r.put("ShiftStatus", 3);
				}
				
				r.put("shiftId", shiftId);
			} catch (DatabaseException e) {
				throw new ConfigException(e.getMessage());
			} catch (DataAccessException e) {
				throw new ConfigException(e.getMessage());
			}
		} else {
			try {
				
				ObjectId shiftId = DbHelper.getCurrentShiftId();								
				
				DbHelper.closeOperatorSession(getMainConnection(), operatorId, currentItem.getId("sessionId"), shiftId, true);

				if(save){
					DbHelper.closeShift(getMainConnection(), operatorId, shiftId, 1 , false, null, true);
					r.put("ShiftStatus", 2);
				}
				else{
					DbHelper.closeShift(getMainConnection(), operatorId, shiftId, 2 , false, null, true);
					r.put("ShiftStatus", 3);
				}				
				r.put("shiftId", shiftId);
			} catch (DatabaseException e) {
				throw new ConfigException(e.getMessage());
			} catch (DataAccessException e) {
				throw new ConfigException(e.getMessage());
			}
		}
		// busy is cleared only after every close step has succeeded, so any exception above leaves
		// it true.
		busy = false;
		return r;				
	}

}
