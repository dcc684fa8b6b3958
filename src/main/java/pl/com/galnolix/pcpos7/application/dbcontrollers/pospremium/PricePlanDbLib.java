/*
 * Reads and writes price plans, meaning PricePlan rows together with their PricePlanProduct items.
 * It does this through the DbSessionFactory (positional ?) and NamedQueryHelper (:name) helpers.
 * Private methods only build SQL text; the package-level methods bind parameters, run the
 * statements and map rows with PricePlanMapper, CurrentPlanMapper, PlanIdMapper or
 * LastUpdateDateMapper. Write methods open a transaction with beginTransaction and end it with
 * commitTransaction or rollbackTransaction. Every write replaces a plan's items by deleting them
 * all and inserting them again. Most entry methods take a closeConnection flag and close dc in a
 * finally block when it is set, so nested calls pass false to keep the connection open.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import pl.com.galnolix.pos72db.ExchangeLog;
import pl.com.galnolix.pos72db.OwnedNameList;
import pl.com.galnolix.pos72db.WriteMode;
import unnamed.ConfigException;
import unnamed.DbTransactionException;
import unnamed.DataExchangeException;
import unnamed.DbSqlException;
import unnamed.DbConnection;
import unnamed.SqlParameter;
import unnamed.CommitException;
import unnamed.DbConnectException;
import unnamed.DbSessionFactory;
import unnamed.NamedQueryHelper;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.ResultCursor;
import unnamed.DataAccessException;
import unnamed.DataUtils;
import unnamed.ObjectId;
import unnamed.DataRecord;
import unnamed.FieldType;
import unnamed.RecordList;
import unnamed.IdConverter;
import unnamed.DateSource;
import unnamed.DateUtils;

class PricePlanDbLib {
	// wspólna część zapytań o plany cen wraz z pozycjami i danymi produktów
	private static String baseSelectSql() {
		// Testing Barcode.isDefault=1 in WHERE drops rows where the LEFT JOINs found nothing, so a
		// plan with no items, or items without a default barcode, yields no rows. The result has
		// one row per plan item, and the trailing WHERE lets callers append further conditions
		// with AND.
		return "SELECT PricePlan.* ,Product.Price1, Product.Price2, Product.Price3, Product.Price4, "
				+ "PricePlanProduct.ProductId, PricePlanProduct.PriceLevel, PricePlanProduct.Price, PricePlanProduct.LowestPrice , "
				+ "Product.Name as ProductName ,Product.AbbrevName, Product.pkwiu , Barcode.Code , VatRate.Value AS VatRate"
				+ " FROM PricePlan "
				+ "LEFT JOIN PricePlanProduct ON (PricePlan.PlanId=PricePlanProduct.PlanId)"
				+ "LEFT JOIN Product ON (PricePlanProduct.ProductId=Product.ProductId) "
				+ " LEFT JOIN VatRate ON (Product.VatRateId=VatRate.VatRateId) "
				+ "LEFT JOIN Barcode ON (Product.ProductId=Barcode.ProductId) "
				+ "WHERE Barcode.isDefault=1 ";
	}

	private static String selectPlanByIdSql() {
		// The single ? is bound to the plan's integer database id by readPlanById.
		return baseSelectSql() + " AND PricePlan.PlanId = ?";
	}

	// odczyt aktywnych planów cen
	// gdy activeOnly = false, pobierane są tylko plany typu 1 i 2
	private static String selectActivePlansSql(final boolean activeOnly,
			final boolean validOnly) {
		// When the first flag is true, all active plans of every type are returned and validOnly
		// is ignored. openActivePlans passes its allPlanTypes argument here as the first flag.
		if (activeOnly)
			return baseSelectSql() + " AND PricePlan.isActive=1 ORDER BY PricePlan.PlanId";

		String s = baseSelectSql()
				+ " AND PricePlan.isActive=1 "
				// nie pobieramy wszystkich planów
				+ " AND  (PricePlan.PlanType = 2 " + "OR PricePlan.PlanType = "
				+ 1 + " ) ";

		// ValidUntil is compared with the database server's getDate().
		if (validOnly) {
			s = s + " AND PricePlan.ValidUntil > getDate() ";
		}

		s = s + " ORDER BY PricePlan.PlanId";

		return s;
	}

	private static String insertPlanPrefixSql() {
		// The VALUES list is left open after five placeholders (ValidFrom, ValidUntil, PlanType,
		// IsActive, ExternalId). The two methods below close it with the Creation and LastUpdate
		// values.
		return "INSERT INTO PricePlan"
				+ "(ValidFrom,ValidUntil,PlanType,IsActive,ExternalId,Creation,LastUpdate)"
				+ " VALUES(?,?,?,?,?";
	}
	/**
	 * Creation becomes positional parameter 6 and LastUpdate takes server time.
	 */
	private static String insertPlanWithDateSql() {
		return insertPlanPrefixSql() + ",?,getDate())";
	}

	/**
	 * Both timestamps come from the server, so only the five parameters from buildPlanParams are
	 * bound.
	 */
	private static String insertPlanWithGetdateSql() {
		return insertPlanPrefixSql() + ",getdate(),getdate())";
	}

	private static String insertPlanWithIdSql(boolean lowerCaseNames) {
		// Leaves VALUES open for Creation, LastUpdate and PlanId. With lowerCaseNames true there
		// are eight columns and six placeholders so far (the sixth is Creation); otherwise there
		// are six columns and four placeholders.
		if(lowerCaseNames)
		return "INSERT INTO PricePlan"
				+ "(ValidFrom,ValidUntil,PlanType,isActive,ExternalId,Creation,LastUpdate,PlanId)"
				+ " VALUES(?,?,?,?,?,?";
		else
			return "INSERT INTO PricePlan"
			+ "(ValidFrom,ValidUntil,PlanType,Creation,LastUpdate,PlanId)"
			+ " VALUES(?,?,?,?";		
	}
	private static String insertPlanProductSql() {
		return "INSERT INTO PricePlanProduct(PlanId,ProductId,Price,LowestPrice,PriceLevel)"
				+ " VALUES (?,?,?,?,?)";
	}

	private static String insertPlanWithIdValuesSql(
			boolean creationAsParam,
			boolean lowerCaseNames) {
		// The flag decides how LastUpdate is filled. With true, the eight-column form binds 6
		// Creation, 7 LastUpdate and 8 PlanId. With false, LastUpdate takes getDate(), and the
		// values are 6 Creation, then server time, then 7 PlanId.
		if (creationAsParam) {
			return insertPlanWithIdSql(lowerCaseNames) + ",?,?)";
		}
		return insertPlanWithIdSql(lowerCaseNames) + ",getDate(),?)";
	}

	private static String selectLastUpdateSql() {
		// Bound through DbSessionFactory.idParams; the one column is read by LastUpdateDateMapper.
		return "Select LastUpdate from PricePlan " + " WHERE PlanId=?";
	}

	private static String updatePlanCommonSql() {
		// Uses positional parameters 1–5 in the same order buildPlanParams produces them:
		// ValidFrom, ValidUntil, PlanType, isActive, externalId.
		return "UPDATE PricePlan SET "
				+ " ValidFrom=?,ValidUntil=?,PlanType=? "
				+ ",isActive =? , externalId = ? ";
	}

	private static String updatePlanSql(boolean lastUpdateAsParam) {
		// With true, the parameters continue as 6 Creation, 7 LastUpdate and 8 PlanId. With false,
		// they are 6 Creation and 7 PlanId, and LastUpdate becomes server time.
		if (lastUpdateAsParam) {
			return updatePlanCommonSql() + ",Creation=?,LastUpdate=? "
					+ "WHERE PlanId=?";
		}
		return updatePlanCommonSql() + ",Creation=?,LastUpdate=getDate() "
				+ "WHERE PlanId=?";
	}

	private static String updatePlanLastUpdateSql() {
		// Creation is left unchanged, so parameter 6 is PlanId; the NORMAL-mode update in
		// writePricePlan binds it that way.
		return updatePlanCommonSql() + ",LastUpdate=getdate() "
				+ "WHERE PlanId=?";
	}

	private static String deletePlanProductsSql() {
		// dataExchangePlanWrite binds the raw int id, while writePricePlan binds it through
		// idParams.
		return "DELETE FROM PricePlanProduct " + "WHERE PlanId= ? ";
	}

	private static String selectPlansChangedSinceSql(
			final boolean allTypes,
			final boolean validOnly) {
		// The strict > means a plan whose LastUpdate equals the given moment is not returned.
		// Ordering by LASTUPDATE, then PlanId, returns changes in time order with the items of
		// each plan grouped together.
		String s = baseSelectSql() + " AND PricePlan.LASTUPDATE > ?";
		// allTypes false keeps only PlanType 2.
		if (!allTypes)
			// nie pobieramy wszystkich planów,
			s = s
					+ " AND PricePlan.PlanType = "
					+ 2 + " ";

		if (validOnly) {
			s = s + " AND PricePlan.ValidUntil > getDate() ";
		}
		s = s + " ORDER BY PricePlan.LASTUPDATE, PricePlan.PlanId";

		return s;
	}

	private static String countPlansSinceSql() {
		// Uses >=, while selectPlansChangedSinceSql uses >, so a plan updated exactly at the given
		// moment is counted but not listed by the changed-since cursor.
		return "Select Count(*) as Ile From PricePlan Where LastUpdate>=?";
	}

	private static String deactivatePlansPrefixSql() {
		// Setting LastUpdate to server time makes a deactivated plan appear in later changed-since
		// reads.
		return "UPDATE PricePlan SET " + " IsActive=0,LastUpdate=getdate() ";
	}

	private static String deactivatePlanByExternalIdSql() {

		// Matches every plan with this ExternalId, whether active or not.
		return deactivatePlansPrefixSql() + " WHERE ExternalId = :ExternalId";
	}

	private static String selectPlanIdByExternalIdSql() {
		// Only active plans match, so when the plan with this external id has been deactivated,
		// dataExchangePlanWrite inserts a new one.
		return "Select PlanId from PricePlan "
				+ " WHERE ExternalId = :ExternalId AND IsActive = 1";
	}

	private static String insertPlanNamedSql() {
		// The named parameters must match those added in dataExchangePlanWrite; Creation and
		// LastUpdate both take server time.
		return "INSERT INTO PricePlan"
				+ "(PlanType,ExternalId,IsActive,ValidFrom,ValidUntil,Creation,LastUpdate, Name)"
				+ " VALUES(:PlanType,:ExternalId,:IsActive,:ValidFrom,:ValidUntil,getdate(),getdate(), :Name)";
	}

	private static String updatePlanNamedSql() {
		// IsActive, ExternalId and Creation keep their stored values on this update.
		return "Update PricePlan "
				+ "SET  PlanType = :PlanType, ValidFrom = :ValidFrom, ValidUntil = :ValidUntil, LastUpdate = getdate(), Name = :Name "
				+ " WHERE PlanId = :PlanId ";
	}

	private static String selectCurrentPlansSql() {
		// Returns active plans of three kinds: type 1 whose ValidFrom has passed, type 2 whose
		// ValidUntil has passed, and any plan already set to type 1001 by setPlanExpiredSql.
		return "SELECT * FROM PricePlan WHERE isActive= 1  AND (( plantype = 1 And ValidFrom < getDate() ) OR ( plantype = 2 And ValidUntil < getDate() ) OR"
				+ "( plantype = "
				+ 1001
				+ ") )";
	}

	private static String selectPlanByExternalIdSql() {
		// Unlike selectPlanIdByExternalIdSql, this query does not filter on isActive.
		return "SELECT * FROM PricePlan WHERE ExternalId =?";
	}

	private static ArrayList<SqlParameter> buildDateParams(final DateSource ds) {
		ArrayList<SqlParameter> res = new ArrayList<SqlParameter>();
		// Index 1 matches the single ? in selectPlansChangedSinceSql and countPlansSinceSql.
		res.add(DbSessionFactory.dateSourceParam(1, ds));
		return res;
	}

	/**
	 * Leaves the connection open. Both failure types become a ConfigException whose message starts
	 * with procName and the connection name.
	 */
	static int countPlansSinceLastUpdate(DbConnection dc, DateSource ds) throws ConfigException {
		final String procName = "[TDbLibPricePlan:pricePlanCountSinceLastUpdate]";
		final String connName = dc.getName();
		try {
			DataRecord result = DbSessionFactory.selectRecord(
					dc,
					countPlansSinceSql(),
					DbSessionFactory.dateSourceParams(ds),
					DbSessionFactory.columnMapper("Count", "Ile"),
					"", true);
			// The SQL alias Ile is read back under the field name Count that was given to
			// columnMapper.
			return result.getInt("Count");
		} catch (DataAccessException e) {
			throw new ConfigException(procName + connName +
					"Wystąpił błąd przy odczycie ilości planów cen z bazy");
		} catch (DbSqlException e) {
			throw new ConfigException(procName + connName +
					"Wystąpił błąd przy odczycie ilości planów cen z bazy");
		}

	}

	/**
	 * Returns the cursor unread, with rows mapped by PricePlanMapper and one row per plan item,
	 * and ds bound as the only parameter.
	 */
	static ResultCursor openPlansSinceLastUpdate(
			DbConnection dc,
			boolean activeOnly,
			final DateSource ds,
			final boolean allPlanTypes,
			final boolean validOnly,
			boolean closeConnection) throws ConfigException {
		try {
			ArrayList<SqlParameter> params = buildDateParams(ds);
			return DbSessionFactory.selectCursor(
					dc,
					selectPlansChangedSinceSql(allPlanTypes, validOnly),
					params,
					new PricePlanMapper(),
					false);
		} catch (DbSqlException e) {
			throw new ConfigException(e.getMessage(), e);
		} finally {
			if (closeConnection)
				dc.close();
		}
	}

	static ResultCursor openActivePlans(
			DbConnection dc,
			boolean activeOnly,
			final boolean allPlanTypes,
			boolean closeConnection) throws ConfigException {
		try {
			// The arguments are passed in crossed order: allPlanTypes goes to the builder's first
			// flag and activeOnly to its validOnly flag.
			return DbSessionFactory.selectCursor(
					dc, selectActivePlansSql(allPlanTypes, activeOnly),
					DbSessionFactory.newParamList(),
					new PricePlanMapper(),
					false);
		} catch (DbSqlException e) {
			throw new ConfigException(e.getMessage(), e);
		} finally {
			if (closeConnection)
				dc.close();
		}
	}

	static DataRecord readPlanById(DbConnection dc,
			ObjectId planId,
			IdConverter ic,
			boolean closeConnection) throws ConfigException {
		try {
			ArrayList<SqlParameter> params = DbSessionFactory.newParamList();
			// ic converts the ObjectId into the integer key used in the WHERE clause.
			params.add(DbSessionFactory.intParam(1, ic.toDbId(planId)));
			return DbSessionFactory.selectRecord(
					dc, selectPlanByIdSql(),
					params,
					new PricePlanMapper(),
					"Nie udało się odczytać harmonogramu cen",
					false);
		} catch (DbSqlException e) {
			throw new ConfigException(e.getMessage(), e);
		} catch (DataAccessException e) {
			e.printStackTrace();
			throw new ConfigException(e.getMessage(), e);
		} finally {
			if (closeConnection)
				dc.close();
		}
	}

	/**
	 * Builds positional parameters 1–3 (ValidFrom, ValidUntil, PlanType) and, when withExternalId
	 * is set, 4 IsActive and 5 ExternalId. Callers append their own parameters starting at index
	 * 6.
	 */
	private static ArrayList<SqlParameter> buildPlanParams(
			DataRecord rec,
			boolean withExternalId) throws DataAccessException {
		ArrayList<SqlParameter> res = new ArrayList<SqlParameter>();
		try {
			res.add(DbSessionFactory.dateParam(1, rec.getDate("ValidFrom")));
			res.add(DbSessionFactory.dateParam(2, rec.getDate("ValidUntil")));
			res.add(DbSessionFactory.intParam(3, rec.getInt("PlanType")));
			if (withExternalId) {

				// IsActive
				int isActive = 1; // domyslnie true
				// The field must be present and non-null to override the default. For example, a
				// stored false gives parameter 4 = 0.
				if (rec.hasField("IsActive")) {
					if (rec.getBoolean("IsActive") != null)
						isActive = rec.getBoolean("IsActive") ? 1 : 0;
				}
				res.add(DbSessionFactory.intParam(4, isActive));

				// ExternalId
				String externalId = ""; // domyslnie pusty string
				// The field is looked up under the exact name externalId; if it is absent or null,
				// an empty string is bound.
				if (rec.hasField("externalId")) {
					if (rec.getString("externalId") != null)
						externalId = rec.getString("externalId");
				}
				res.add(DbSessionFactory.stringParam(5, externalId));
			}
			return res;
		} catch (DataAccessException e) {
			throw e;
		}
	}

	/**
	 * Saves a plan and its items in one transaction and returns the record, with PlanId merged in
	 * for new plans. An empty PlanId means an insert with a database-generated id. Otherwise the
	 * mode decides: SYNCHRONIZATION inserts with the given id, SYNCHRONIZATION_WITH_CHECK and
	 * REGENERATEDATABASE update or insert depending on whether the id exists, and NORMAL updates.
	 */
	static DataRecord writePricePlan(
			// Rekord do zapisu
			DataRecord rec,
			// Połączenie
			DbConnection dc,
			// Nazwa zapisywanej procedury do zamieszczenia w komunikatach
			// o błędzie jako informacja o tym co próbowano zrobić
			String errorNameProc,
			// Rodzaj operacji
			WriteMode mode,
			// Czy poprzedzić zapis włączeniem IDENTITY_INSERT
			boolean identityFixNecessary,
			// Czy zamknąć połączenie po zakończeniu
			boolean closeConnection) throws ConfigException, DbTransactionException {
		try {
			// Because startParam is 0, the index sums below are plain numbers, e.g. startParam + 0
			// + 5 + 1 = 6.
			final int startParam = 0;
			String lSql = "";
			ArrayList<SqlParameter> params = new ArrayList<SqlParameter>();
			beginTransaction(dc);
			if (rec.getId("PlanId").isEmpty()) {
				// nowy rekord - PlanId nada baza
				int planId = -1;
				params = buildPlanParams(rec, true);

				if (mode == WriteMode.SYNCHRONIZATION ||
						mode == WriteMode.SYNCHRONIZATION_WITH_CHECK ||
						mode == WriteMode.REGENERATEDATABASE) {
					params.add(DbSessionFactory.dateParam(6, rec.getDate("Creation")));
					// The int returned by execute is taken as the new plan's id.
					planId = DbSessionFactory.execute(dc, insertPlanWithDateSql(), params, errorNameProc, false);
				}
				if (mode == WriteMode.NORMAL) {
					planId = DbSessionFactory.execute(dc, insertPlanWithGetdateSql(), params, errorNameProc, false);
				}
				DataMap lDM = new DataMap();
				lDM.put("PlanId", ApplicationContext.getIdConverter().toObjectId(planId));
				// merge returns a new record, which is reassigned so that the item inserts and the
				// returned record carry the new id.
				rec = DataUtils.merge(rec, lDM);

			} else {

				if (mode == WriteMode.SYNCHRONIZATION) {
					params = buildPlanParams(rec, true);
					// Binds 6 Creation and 7 PlanId, matching insertPlanWithIdValuesSql(false,
					// true), in which LastUpdate takes server time.
					params.add(DbSessionFactory.dateParam(
							startParam + 0 + 5 + 1,
							rec.getDate("Creation")));

					params.add(DbSessionFactory.intParam(
							startParam + 0 + 5 + 2,
							ApplicationContext.getIdConverter().toDbId(rec.getId("PlanId"))));
					if (identityFixNecessary) {
						// IDENTITY_INSERT ON allows an explicit PlanId to be written into the
						// identity column, and the same batch switches it off again.
						lSql = " SET IDENTITY_INSERT PricePlan ON; "
								+ insertPlanWithIdValuesSql(false, true) + "; SET IDENTITY_INSERT PricePlan OFF";

					} else {
						lSql = insertPlanWithIdValuesSql(false, true);
					}
					DbSessionFactory.execute(dc, lSql, params, "", false);
				}

				if (mode == WriteMode.SYNCHRONIZATION_WITH_CHECK
						|| mode == WriteMode.REGENERATEDATABASE) {
					// sprawdzamy, czy rekord istnieje - wtedy edycja,
					// w przeciwnym razie wstawienie

					boolean exists = true;
					try {
						// sprawdzamy jak jest LASTUPDATE
						DataRecord lastUpdateRec = DbSessionFactory.selectRecord(
								dc,
								selectLastUpdateSql(),
								DbSessionFactory.idParams(rec.getId("PlanId"), ApplicationContext.getIdConverter()),
								new LastUpdateDateMapper(),
								"",
								false);
						// jesli LASTUPDATE w bazie jest wiekszy niż ten
						// z rekordu do zapisu, to nie kopiujemy, ponieważ
						// rekord z bazy jest "młodszy"
						if (mode == WriteMode.REGENERATEDATABASE
								&& lastUpdateRec.getDate("LastUpdate").after(
										rec.getDate("LastUpdate"))) {
							rollbackTransaction(dc);
							return rec;
						}
					} catch (DbSqlException e) {
						exists = false;
					}
					boolean setLastUpdate = false;
					// Only REGENERATEDATABASE writes the incoming LastUpdate;
					// SYNCHRONIZATION_WITH_CHECK lets the server set it.
					if (mode == WriteMode.REGENERATEDATABASE) {
						setLastUpdate = true;
					}

					// Both branches build the same list: 1–5 from buildPlanParams, then 6
					// Creation, then 7 LastUpdate and 8 PlanId when setLastUpdate is true,
					// otherwise 7 PlanId. This matches updatePlanSql and insertPlanWithIdValuesSql
					// called with the same flag.
					if (exists) {
						params = buildPlanParams(rec, true);
						// edycja
						int indexUpdate = 5;
						params.add(DbSessionFactory.dateParam(startParam + indexUpdate
								+ 1, rec.getDate("Creation")));

						if (setLastUpdate) {
							params.add(DbSessionFactory.dateParam(startParam + indexUpdate
									+ 2,
									rec.getDate("LastUpdate")));
							params.add(DbSessionFactory.intParam(startParam + indexUpdate
									+ 3,
									ApplicationContext.getIdConverter().toDbId(rec.getId("PlanId"))));
						} else {
							params.add(DbSessionFactory.intParam(startParam + indexUpdate
									+ 2,
									ApplicationContext.getIdConverter().toDbId(rec.getId("PlanId"))));
						}
					} else {
						params = buildPlanParams(rec, true);
						int indexUpdate = 5;
						params.add(DbSessionFactory.dateParam(startParam + indexUpdate
								+ 1, rec.getDate("Creation")));

						if (setLastUpdate) {
							params.add(DbSessionFactory.dateParam(startParam + indexUpdate
									+ 2,
									rec.getDate("LastUpdate")));
							params.add(DbSessionFactory.intParam(startParam + indexUpdate
									+ 3,
									ApplicationContext.getIdConverter().toDbId(rec.getId("PlanId"))));
						} else {
							params.add(DbSessionFactory.intParam(startParam + indexUpdate
									+ 2,
									ApplicationContext.getIdConverter().toDbId(rec.getId("PlanId"))));
						}
					}
					if (exists) {
						// When requested, the IDENTITY_INSERT wrapping is applied to the UPDATE as
						// well.
						if (identityFixNecessary) {
							lSql = " SET IDENTITY_INSERT PricePlan ON; "
									+ updatePlanSql(setLastUpdate) + "; SET IDENTITY_INSERT PricePlan OFF";

						} else {
							lSql = updatePlanSql(setLastUpdate);
						}
						DbSessionFactory.execute(dc, lSql, params, "", false);
					} else {
						// wstawienie
						if (identityFixNecessary) {
							lSql = " SET IDENTITY_INSERT PricePlan ON; "
									+ insertPlanWithIdValuesSql(
											setLastUpdate, true) + "; SET IDENTITY_INSERT PricePlan OFF";

						} else {
							lSql = insertPlanWithIdValuesSql(setLastUpdate, true);
						}
						DbSessionFactory.execute(dc, lSql, params, "", false);
					}
				}
				if (mode == WriteMode.NORMAL) {
					params = buildPlanParams(rec, true);

					// Creation is not part of this update, so PlanId is parameter 6.
					params.add(DbSessionFactory.intParam(startParam + 5 + 1, ApplicationContext.getIdConverter()
							.toDbId(rec.getId("PlanId"))));
					DbSessionFactory.execute(dc, updatePlanLastUpdateSql(), params, "", false);
				}
			}

			// danepozycji harmonogramu
			// usuwam wszystkie zalezne rekordy i tworze je na nowo
			DbSessionFactory.execute(
					dc,
					deletePlanProductsSql(),
					DbSessionFactory.idParams(rec.getId("PlanId"), ApplicationContext.getIdConverter()),
					"",
					false);

			// Items come from the nested list PricePlanProduct, and each one is inserted with the
			// plan's id as parameter 1. An empty list leaves the plan with no items after the
			// delete above.
			RecordList polaRecList = rec.getList("PricePlanProduct");
			for (int i = 0; i < polaRecList.size(); ++i) {

				DataRecord item = (DataRecord) polaRecList.get(i);

				ArrayList<SqlParameter> lParams = new ArrayList<SqlParameter>();
				lParams.add(DbSessionFactory.intParam(1, ApplicationContext.getIdConverter().toDbId(rec.getId("PlanId"))));
				lParams.add(DbSessionFactory.intParam(2, ApplicationContext.getIdConverter().toDbId(item.getId("ProductId"))));
				lParams.add(DbSessionFactory.decimalParam(3, item.getDecimal("Price")));
				lParams.add(DbSessionFactory.decimalParam(4, item.getDecimal("LowestPrice")));
				lParams.add(DbSessionFactory.intParam(5, item.getInt("PriceLevel")));
				DbSessionFactory.execute(dc, insertPlanProductSql(), lParams, "", false);

			}

			// The commit comes only after all items are written, so a failure at any earlier step
			// rolls back the plan row and its items together.
			commitTransaction(dc);
			return rec;

		} catch (DataAccessException e) {
			// Rollback failures are only printed, so the exception wrapped here is always the
			// original one.
			rollbackTransaction(dc);
			e.printStackTrace();
			throw new ConfigException("Błąd w funkcji TDbLibPricePlan.pricePlanWrite " +
					e.getMessage(), e);
		} catch (DbSqlException e) {
			rollbackTransaction(dc);
			e.printStackTrace();
			throw new ConfigException("Błąd w funkcji TDbLibPricePlan.pricePlanWrite " +
					e.getMessage(), e);
		} finally {
			if (closeConnection)
				dc.close();
		}
	}

	/**
	 * Imports a plan identified by its external id PlanExtId. It updates the active plan that has
	 * that id or inserts a new active one, then rewrites its items. aTUniqueProductList maps
	 * product external ids to local products; items whose product is not in the map are skipped
	 * and logged to eLog.
	 */
	static void dataExchangePlanWrite(
			DataRecord pricePlan,
			HashMap<String, OwnedNameList> aTUniqueProductList,
			ExchangeLog eLog,
			IdConverter ic,
			String errorNameProc,
			DbConnection dc,
			boolean closeConnection) throws DataExchangeException {

		try {
			beginTransaction(dc);

			// The lookup runs on the same connection inside the transaction and passes false, so
			// dc stays open. A result of 0 means no active plan has this id; more than one match
			// raises DataExchangeException.
			int planId = dataExchangeSelectPlanId(pricePlan.getString("PlanExtId"), dc, false);
			int planType = pricePlan.getInt("PlanType");
			DateSource nowTime = DateUtils.now();
			DateSource planValidUntil = DateUtils.fromDate(pricePlan.getDate("ValidUntil"));

			ArrayList<SqlParameter> Params;
			Params = NamedQueryHelper.newParamList();

			Params.add(NamedQueryHelper.stringParam("ExternalId", pricePlan.getString("PlanExtId")));
			Params.add(NamedQueryHelper.intParam("PlanType", pricePlan.getInt("PlanType")));
			Params.add(NamedQueryHelper.dateParam("ValidFrom", pricePlan.getDate("ValidFrom")));
			Params.add(NamedQueryHelper.dateParam("ValidUntil", pricePlan.getDate("ValidUntil")));
			Params.add(NamedQueryHelper.intParam("IsActive", 1));
			Params.add(NamedQueryHelper.stringParam("Name", pricePlan.getString("Name")));

			// An existing plan of a type other than 1 is updated even when its ValidUntil has
			// passed.
			if (planId > 0)// update
			{
				// jeśli plan typu 1 ma datę ValidUntil wcześniejszą niż
				// aktualna, nic nie rób
				if ((planValidUntil.compareTo(nowTime) < 0)
						&& (planType == 1)) {
					rollbackTransaction(dc);
					return; // nic nie rob
				}

				ArrayList<SqlParameter> AdditionalParams = new ArrayList<SqlParameter>();

				// usuń najpierw wszystkie pozycje z planu
				{
					// The item delete uses a positional parameter list, kept separate from the
					// named list used for the plan row.
					AdditionalParams.add(DbSessionFactory.intParam(1, planId));
					DbSessionFactory.execute(dc, deletePlanProductsSql(), AdditionalParams, "", false);
				}
				// update
				Params.add(NamedQueryHelper.intParam("PlanId", planId));
				NamedQueryHelper.execute(dc, updatePlanNamedSql(), Params, "", false);

			} else // insert
			{
				// A new plan of any type that is already past ValidUntil is skipped, while the
				// update path above skips only type 1.
				if (planValidUntil.compareTo(nowTime) < 0) {
					// nowy plan, a ma ValidToDate mniejsza niz teraz - nie wstawiamy
					rollbackTransaction(dc);
					return;
				}

				planId = NamedQueryHelper.execute(dc, insertPlanNamedSql(), Params, errorNameProc, false);
			}

			// This list is read as PricePlanProducts, not PricePlanProduct as in writePricePlan.
			RecordList polaRecList = pricePlan.getList("PricePlanProducts");
			for (int i = 0; i < polaRecList.size(); ++i) {

				DataRecord item = (DataRecord) polaRecList.get(i);

				// Upewnić się czy ten symbol dostępny jest na danej kasie
				OwnedNameList oNL = aTUniqueProductList.get(item.getString("ProductExtId"));
				if (oNL != null) {

					ArrayList<SqlParameter> lParams = new ArrayList<SqlParameter>();
					lParams.add(DbSessionFactory.intParam(1, planId));
					lParams.add(DbSessionFactory.intParam(2, ic.toDbId(oNL.getId())));
					lParams.add(DbSessionFactory.decimalParam(3, item.getDecimal("Price")));
					lParams.add(DbSessionFactory.decimalParam(4, item.getDecimal("LowestPrice")));
					lParams.add(DbSessionFactory.intParam(5, item.getInt("PriceLevel")));
					DbSessionFactory.execute(dc, insertPlanProductSql(), lParams, "", false);
				} else {
					// A missing product is only logged; the plan is still committed with the
					// remaining items.
					eLog.log("Zapis pozycji harmonogramu cen. Produkt o extid = "
							+ item.getString("ProductExtId") + " nie jest dostępny na kasie");
				}

			}

			commitTransaction(dc);
		}
		catch (DataExchangeException e) {
			// A DataExchangeException, such as one raised by dataExchangeSelectPlanId, is rethrown
			// unchanged. The other exceptions are wrapped with the function name, and every path
			// rolls back first.
			rollbackTransaction(dc);
			throw e;
		}
		catch (DbTransactionException e) {
			rollbackTransaction(dc);
			// wyrzuc jeszcze raz z dodanym kontekstem
			e.printStackTrace();
			throw new DataExchangeException("Błąd w funkcji "
					+ "TDbLibPricePlan.dataExchangePricePlanWrite " +
					e.getMessage(), e);
		} catch (DataAccessException e) {

			rollbackTransaction(dc);
			// wyrzuc jeszcze raz z dodanym kontekstem
			e.printStackTrace();
			throw new DataExchangeException("Błąd w funkcji "
					+ "TDbLibPricePlan.dataExchangePricePlanWrite " +
					e.getMessage(), e);
		} catch (DbSqlException e) {
			rollbackTransaction(dc);
			// wyrzuc jeszcze raz z dodanym kontekstem
			e.printStackTrace();
			throw new DataExchangeException("Błąd w funkcji "
					+ "TDbLibPricePlan.dataExchangePricePlanWrite " +
					e.getMessage(), e);
		} finally {
			if (closeConnection)
				dc.close();
		}

	}

	/**
	 * wyłącza (deaktywuje) plan cen o podanym zewnętrznym identyfikatorze
	 */
	static void dataExchangePlanDelete(
			String planExtId,
			DbConnection dc,
			boolean closeConnection) throws DataExchangeException {
		try {

			// An empty external id does nothing: no transaction is opened and no error is raised.
			if (planExtId.length() > 0) {
				beginTransaction(dc);

				ArrayList<SqlParameter> Params = NamedQueryHelper.newParamList();
				Params.add(NamedQueryHelper.stringParam("ExternalId", planExtId));
				NamedQueryHelper.execute(dc, deactivatePlanByExternalIdSql(), Params, "", false);

				commitTransaction(dc);
			}
		} catch (DbTransactionException e) {
			rollbackTransaction(dc);
			e.printStackTrace();
			// wyrzuc jeszcze raz z dodanym kontekstem
			throw new DataExchangeException("Błąd w funkcji "
					+ "TDbLibPricePlan.dataExchangePricePlanDelete " +
					e.getMessage(), e);

		} catch (DbSqlException e) {
			rollbackTransaction(dc);
			e.printStackTrace();
			// wyrzuc jeszcze raz z dodanym kontekstem
			throw new DataExchangeException("Błąd w funkcji "
					+ "TDbLibPricePlan.dataExchangePricePlanDelete " +
					e.getMessage(), e);
		} finally {
			if (closeConnection)
				dc.close();
		}
	}

	/**
	 * pobiera planid id na podstaiwe zewnetrzego indentyfikatora harmonogramu
	 * PlanExtId
	 */
	static int dataExchangeSelectPlanId(
			String planExtId,
			DbConnection dc,
			boolean closeConnection) throws DataExchangeException {

		// This check sits outside the try, whose finally would otherwise close the connection, so
		// the connection is closed here before throwing.
		if (planExtId.length() <= 0) {
			if (closeConnection)
				dc.close();
			// rzuc wyjatek
			throw new DataExchangeException("Błąd w funkcji "
					+ "TDbLibPricePlan.dataExchangeSelectPricePlan " +
					"brak zewnetrznego identyfikatora ");
		}
		ResultCursor planList = null;

		try {

			ArrayList<SqlParameter> Params = NamedQueryHelper.newParamList();
			Params.add(NamedQueryHelper.stringParam("ExternalId", planExtId));
			planList =
					NamedQueryHelper.selectCursor(
							dc, selectPlanIdByExternalIdSql(),
							Params, NamedQueryHelper.columnMapper("PlanId", "PlanId"), false);
			ArrayList<Integer> planlist = new ArrayList<Integer>();

			// All ids are collected and the cursor is closed before deciding. The result is 0 for
			// no match, the id for exactly one match, and an exception otherwise.
			while (planList.next()) {
				DataRecord planRow = planList.getRecord();
				planlist.add(planRow.getInt("PlanId"));
			}
			planList.close();
			if (planlist.size() == 0) {
				return 0;
			}
			// For example, two active plans sharing one PlanExtId give a size of 2 and raise
			// DataExchangeException. The catches below do not intercept it, but the finally still
			// runs.
			if (planlist.size() != 1) {
				// rzuc wyjatek - tyle planow by nie powinno byc
				throw new DataExchangeException("Błąd w funkcji "
						+ "TDbLibPricePlan.dataExchangeSelectPricePlan " +
						"zbyt dużo harmonogramów ma zewnętrzny identyfikator "
						+ "planExtId = " + planExtId);
			}

			return planlist.get(0);

		}
		catch (DbSqlException e) {
			// wyrzuc jeszcze raz z dodanym kontekstem
			e.printStackTrace();
			throw new DataExchangeException("Błąd w funkcji "
					+ "TDbLibPricePlan.dataExchangeSelectPricePlan " +
					e.getMessage(), e);

		} catch (DataAccessException e) {
			// wyrzuc jeszcze raz z dodanym kontekstem
			e.printStackTrace();
			throw new DataExchangeException("Błąd w funkcji "
					+ "TDbLibPricePlan.dataExchangeSelectPricePlan " +
					e.getMessage(), e);
		} finally {
			if (closeConnection)
				dc.close();
		}

	}

	// @formatter:off
	static RecordList selectAllCurrentPlans(
			DbConnection dc,
			boolean closeConnection) throws ConfigException {

		// Collects every row of selectCurrentPlansSql, mapped by CurrentPlanMapper, into a STRUCT
		// list. An empty result returns an empty list.
		DataList retList = new DataList(FieldType.STRUCT);
		try {
			ResultCursor resCurs = DbSessionFactory.selectCursor(
					dc,
					selectCurrentPlansSql(),
					new ArrayList<SqlParameter>(),
					new CurrentPlanMapper(),
					false);
			while (resCurs.next()) {
				retList.add(resCurs.getRecord());
			}
			resCurs.close();
		} catch (DbSqlException e) {
			throw new ConfigException(e.getMessage(), e);
		} catch (DataAccessException e) {
			throw new ConfigException(e.getMessage(), e);
		} finally {
			if (closeConnection)
				dc.close();
		}

		return retList;
	}

	// @formatter:on
	static int selectPlanIdByExternal(
			DbConnection dc,
			String externalId,
			boolean closeConnection) throws ConfigException {
		// The -1 is replaced once the select succeeds, and every caught failure is rethrown, so -1
		// is never returned.
		int retval = -1;
		try {
			ArrayList<SqlParameter> params = new ArrayList<SqlParameter>();
			params.add(DbSessionFactory.stringParam(1, externalId));
			// Any plan with this ExternalId can match, whether active or not.
			DataRecord rec = DbSessionFactory.selectRecord(
					dc,
					selectPlanByExternalIdSql(),
					params,
					new PlanIdMapper(),
					"Blad podczas odczytu PricePlan po ExternalId",
					false);
			retval = rec.getInt("PlanId");
		} catch (DbSqlException e) {
			throw new ConfigException(e.getMessage(), e);
		} catch (DataAccessException e) {
			throw new ConfigException(e.getMessage(), e);
		} finally {
			if (closeConnection)
				dc.close();
		}
		return retval;

	}

	/**
	 * Copies the plan's price for one level into Product.Price<level>; for example, plevel 2 sets
	 * Price2 from the rows with PriceLevel 2. Only products listed in the plan, at any level, are
	 * updated. A product listed only at another level gets NULL in this column, because the scalar
	 * subquery finds no row.
	 */
	private static String updateProductPricesSql(int plevel) {
		// @formatter:off
		return
			"update Product "
				+ " set LastUpdate=getdate(), Price" + plevel +
				" = (select Price from PricePlanProduct PP where PlanId = :PlanId"
				+ " and PriceLevel= "
				+ plevel
				+ " and PP.ProductId = Product.ProductId) where Product.ProductId in (select ProductId from PricePlanProduct where PlanId=:PlanId2)";
		// @formatter:on
	}

	private static String setPlanExpiredSql() {
		// Setting PlanType to 1001 makes the plan match the last branch of selectCurrentPlansSql
		// for as long as it stays active.
		return "UPDATE PricePlan SET PlanType =" + 1001
				+ " WHERE PlanId=:PlanId";
	}

	private static void expirePlan(
			DbConnection c,
			int planId,
			boolean closeConnection) throws DbSqlException {

		try {
			// i runs from 1 to 4, one pass for each of the Product columns Price1–Price4.
			// setPlanExpiredSql runs on every pass, and after the first pass it writes the same
			// value again. No transaction is opened here.
			for (int i = 1; i < 5; i++) {
				ArrayList<SqlParameter> p1 = NamedQueryHelper.newParamList();
				p1.add(NamedQueryHelper.intParam("PlanId", planId));
				p1.add(NamedQueryHelper.intParam("PlanId2", planId));

				NamedQueryHelper.execute(c, updateProductPricesSql(i), p1, "", false);

				ArrayList<SqlParameter> p2 = NamedQueryHelper.newParamList();
				p2.add(NamedQueryHelper.intParam("PlanId", planId));

				NamedQueryHelper.execute(c, setPlanExpiredSql(), p2, "", false);

			}
		} finally {
			if (closeConnection)
				c.close();
		}
	}

	static void expirePlanPrices(
			DbConnection dc,
			int planId,// jesli -1 to brak id- szukamy po ExternalId
			String externalId,
			boolean closeConnection) throws ConfigException, DbSqlException {
		try {

			// Any negative planId switches to lookup by externalId. Because the test is > -1, an
			// id of 0 is used directly. A null externalId with no id does nothing.
			if (planId > -1)
				expirePlan(dc, planId, false);
			else // szukamy po ExternalId
				if (externalId != null) {
					boolean closeConn2 = false;
					// The lookup reuses dc and keeps it open for the expirePlan call that follows.
					int id = selectPlanIdByExternal(dc, externalId, closeConn2);

					expirePlan(dc, id, false);
				}
		} finally {
			if (closeConnection)
				dc.close();
		}
	}

	/**
	 * Wraps both connection-level failures in DbTransactionException. dataExchangePlanWrite and
	 * dataExchangePlanDelete catch it and roll back, while writePricePlan passes it on to its
	 * caller.
	 */
	private static void beginTransaction(DbConnection dc)
			throws DbTransactionException {
		try {
			dc.startTransaction();
		} catch (CommitException e) {
			throw new DbTransactionException(e.getMessage(), e);
		} catch (DbConnectException e) {
			throw new DbTransactionException(e.getMessage(), e);
		}
	}

	/**
	 * Failures are printed and passed to the caller as DbTransactionException.
	 */
	private static void commitTransaction(DbConnection dc) throws DbTransactionException {
		try {
			dc.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new DbTransactionException(e.getMessage(), e);
		} catch (DbConnectException e) {
			e.printStackTrace();
			throw new DbTransactionException(e.getMessage(), e);
		}
	}

	/**
	 * Swallows rollback failures after printing them, so the calling catch blocks go on to throw
	 * their own exception.
	 */
	private static void rollbackTransaction(DbConnection dc) {
		try {
			dc.rollback();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (DbConnectException e) {
			e.printStackTrace();
		}
	}
}
