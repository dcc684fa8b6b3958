/*
 * Stores and loads POS operators and operator profiles with SQL run through the static helpers of
 * DbLibraryBase. Private builders return the SQL text. The query methods bind positional
 * parameters with DbSessionFactory or named ones with NamedQueryHelper, and map rows with
 * OperatorLoader, OperatorProfileLoader or column mappers. Read errors are rethrown as
 * ConfigException. The import writers writeOperator and writeProfile run their steps inside one
 * transaction on the caller's DbTransaction and roll it back on failure. They close that
 * transaction only when asked to, while deactivateOperator always closes it.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;

import pl.com.galnolix.pos72db.DbLibraryBase;
import pl.com.galnolix.pos72db.DefaultRecordLoader;
import pl.com.galnolix.pos72db.Operator;
import pl.com.galnolix.pos72db.OperatorProfileLoader;
import pl.com.galnolix.pos72db.WriteMode;
import unnamed.ConfigException;
import unnamed.DbTransactionException;
import unnamed.DataExchangeException;
import unnamed.DbSqlException;
import unnamed.DbTransaction;
import unnamed.SqlType;
import unnamed.SqlParameter;
import unnamed.CommitException;
import unnamed.DbSessionFactory;
import unnamed.NamedQueryHelper;
import unnamed.DataMap;
import unnamed.ResultCursor;
import unnamed.DbException;
import unnamed.DataUtils;
import unnamed.DbId;
import unnamed.RowMapper;
import unnamed.DbRecord;
import unnamed.ReceiptArray;
import unnamed.IdConverter;
import unnamed.CalendarDate;
import unnamed.MoneyUtil;

public class PremiumOperatorDb extends DbLibraryBase {
		/**
		 * The left outer join keeps operators whose ProfileId has no matching profile; their TYPE
		 * and profile ProfileId come back null.
		 */
		private static String baseSelect = "Select O.*, Op.TYPE, Op.ProfileId From Operator O Left Outer Join OperatorProfile OP On O.ProfileId=OP.ProfileId";

		private static String countOperatorsSql() {
				return "Select Count(*) as Ile From Operator Where LastUpdate>=?";
		}

		private static String countProfilesSql() {
				return "Select Count(*) as Ile From OperatorProfile Where LastUpdate>=?";
		}

		/**
		 * With andActive true the result is baseSelect + " WHERE O.IsActive=1 ORDER BY
		 * O.LASTUPDATE"; with false only the ORDER BY is appended, so every operator is listed.
		 */
		private static String selectOperatorsSql(boolean andActive) {
				String s = baseSelect;
				if (andActive) {
						s += " WHERE O.IsActive=1";
				}
				s += " ORDER BY O.LASTUPDATE";
				return s;
		}

		private static String selectAllProfilesSql() {
				return "SELECT * FROM OperatorProfile ORDER BY Type";
		}

		private static String selectProfilesSinceSql() {
				// Uses >=, like the operator queries and both counts; a profile stamped exactly
				// at lastUpdate is both counted by countProfilesSince and listed here.
				return "SELECT * FROM OperatorProfile WHERE LastUpdate>=:LastUpdate ORDER BY LastUpdate";
		}

		/**
		 * The single ? takes the date bound by dateParams; the IsActive filter is joined with AND
		 * because a WHERE clause already exists.
		 */
		private static String selectOperatorsSinceSql(boolean andActive) {
				String s = baseSelect + " WHERE O.LASTUPDATE>=?";
				if (andActive) {
						s += " AND O.IsActive=1";
				}
				s += " ORDER BY O.LASTUPDATE";
				return s;
		}

		/**
		 * Builds a one-element positional list whose index 1 matches the only placeholder in the
		 * since-queries.
		 */
		private static ArrayList<SqlParameter> dateParams(CalendarDate LastUpdate) {
				ArrayList<SqlParameter> result = new ArrayList<>();
				result.add(DbSessionFactory.param(1, LastUpdate));
				return result;
		}

		private static String selectOperatorByIdSql() {
				return baseSelect + " WHERE O.OperatorId=?";
		}

		private static String selectProfileLastUpdateSql() {
				return "Select LastUpdate from OperatorProfile Where ProfileId=?";
		}

		private static String selectProfileIdByExternalIdSql() {
				return "Select ProfileId from OperatorProfile where ExternalId = ?";
		}

		private static String selectProfileIdByTypeSql() {
				return "Select ProfileId from OperatorProfile where Type = ?";
		}

		/**
		 * With exists true, the update changes Name and Type by ProfileId and leaves ExternalId
		 * and Creation as they are. With false, the insert stamps Creation and LastUpdate from the
		 * server clock.
		 */
		private static String writeProfileSql(boolean exists) {
				if (exists) {
						return "UPDATE OperatorProfile SET Name=:name, Type=:type, LastUpdate = getDate() WHERE ProfileId=:profileId";
				} else {
						return "INSERT INTO OperatorProfile(Type,Name,ExternalId,Creation,LastUpdate) VALUES (:type,:name,:externalId,getdate(),getdate())";
				}
		}

		/**
		 * Same update as writeProfileSql(true), but it also overwrites ExternalId, for a profile
		 * matched by type instead of by external id.
		 */
		private static String updateProfileWithExternalIdSql() {
				return "UPDATE OperatorProfile SET Name=:name, Type=:type, ExternalId=:externalId, LastUpdate = getDate() WHERE ProfileId=:profileId";
		}

		/**
		 * Bumping LastUpdate together with IsActive=0 makes the deactivated row show up again in
		 * the LastUpdate>=? listings and counts.
		 */
		private static String deactivateOperatorSql() {
				return "Update Operator Set IsActive=0 , LastUpdate = getDate() Where OperatorId=?";
		}


		/**
		 * Fixed at false and passed to the OperatorLoader of every operator read except
		 * readActiveOperatorByExternalId, which passes true.
		 */
		private static boolean isReadOnly() {
				return false;
		}

		private static String readErrorMessage() {
				// Used as the read-failure message of operator lookups and, in
				// readActiveOperatorByExternalId, as a prefix followed by the external id.
				return new String("Błąd odczytu operatora");
		}


		/** Deaktywuje operatora i zwraca jego ponownie odczytany rekord. */
		public static DbRecord deactivateOperator(DbTransaction tran, DbId operatorId)
				throws ConfigException, DbTransactionException {
				// The outer finally closes tran on every path (success, rollback or an uncaught
				// exception), so the caller cannot reuse it afterwards.
				try {
						try {
								beginTransaction(tran);
								DbSessionFactory.execute(tran, deactivateOperatorSql(),
										DbSessionFactory.idParams(operatorId, ApplicationContext.getIdConverter()),
										"", false);

								// The row is re-read inside the same transaction before commit, so
								// the returned record already shows IsActive=0 and the new
								// LastUpdate.
								DbRecord deactivated = queryOperatorById(tran, operatorId, false);

								commitTransaction(tran);
								return deactivated;
						} catch (CommitException ex) {
								// A failed commit becomes DbTransactionException and an SQL
								// failure becomes ConfigException; both roll back first.
								rollbackTransaction(tran);
								throw new DbTransactionException(ex.getMessage(), ex);
						} catch (DbSqlException ex) {
								rollbackTransaction(tran);
								throw new ConfigException(ex.getMessage(), ex);
						}
				} finally {
						tran.close();
				}
		}


		/**
		 * Ten obiekt agreguje zarówno operatora jak i profil operatora.
		 */
		public static DbRecord readOperator(DbTransaction tran, DbId operId, boolean readOnly) throws ConfigException {
				DbRecord res = queryOperatorById(tran, operId, readOnly);
				return res;
		}

		private static DbRecord queryOperatorById(DbTransaction tran, DbId operId, boolean readOnly)
				throws ConfigException {
				try {
						// The id parameter is converted with the application IdConverter, while
						// the loader maps rows with the default converter from the base class.
						return DbSessionFactory.readRecord(tran, selectOperatorByIdSql(),
								DbSessionFactory.idParams(operId, ApplicationContext.getIdConverter()),
								new OperatorLoader(getDefaultIdConverter(), isReadOnly(), tran),
								readErrorMessage(),
								readOnly);
				} catch (DbSqlException ex) {
						throw new ConfigException(ex.getMessage(), ex);
				}
		}


		/**
		 * Zwraca kursor operatorów, opcjonalnie tylko aktywnych.
		 */
		static ResultCursor listOperators(DbTransaction tran, boolean Activeonly,
										  boolean readOnly) throws ConfigException {
				try {
						// No parameters are bound because the only filter, IsActive=1, is written
						// into the SQL text.
						return DbSessionFactory.openCursor(tran, selectOperatorsSql(Activeonly), DbSessionFactory.noParams(),
								new OperatorLoader(getDefaultIdConverter(), isReadOnly(), tran), readOnly);
				} catch (DbSqlException ex) {
						throw new ConfigException(ex.getMessage(), ex);
				}
		}

		/** Funkcja zwraca wszystkie obiekty operatora, zmienione od zadanej daty LastUpdate */
		static ResultCursor listOperatorsSince(DbTransaction tran, boolean Activeonly,
											   CalendarDate lastUpdate) throws ConfigException {
				try {
						// Always closes the connection after reading, whatever the caller's mode.
						return DbSessionFactory.openCursor(tran, selectOperatorsSinceSql(Activeonly),
								dateParams(lastUpdate),
								new OperatorLoader(getDefaultIdConverter(), isReadOnly(), tran),
								true);
				} catch (DbSqlException ex) {
						throw new ConfigException(ex.getMessage(), ex);
				}
		}

		/** Wczytuje z bazy nazwę i nazwisko podanego operatora. */
		public static String readOperatorName(DbTransaction tran, DbId operId, boolean readOnly)
				throws ConfigException {
				// Built before the read but used only when reading the Name or FamilyName field
				// fails; errors from queryOperatorById itself keep their own message.
				String errorMessage = "[PosPremium:TDbLibOperator:operatorReadNameById] " + tran.getInfo()
						+ "Wystąpił błąd podczas odczytu nazwy operatora ";
				DbRecord Record = queryOperatorById(tran, operId, readOnly);
				try {
						// Name "Jan" and FamilyName "Kowalski" give "Jan Kowalski", with one space
						// between them.
						return Record.getString("Name") + " " + Record.getString("FamilyName");
				} catch (DbException ex) {
						throw new ConfigException(errorMessage, ex);
				}
		}

		/**
		 * Funkcja zwraca liczbę operatorów zmienionych od zadanej daty LastUpdate
		 */
		static int countOperatorsSince(DbTransaction tran, CalendarDate LastUpdate)
				throws ConfigException {
				String inf = tran.getInfo();
				try {
						// The Ile column is exposed as Count; the read closes the connection.
						return DbSessionFactory.readRecord(tran,
								countOperatorsSql(),
								DbSessionFactory.params(LastUpdate),
								DbSessionFactory.columnMapper("Count", "Ile"),
								"", true)
								.getInteger("Count");
				} catch (DbException ex) {
						// Both failure types end in the same ConfigException text, tagged with the
						// transaction info captured before the query.
						throw new ConfigException(
								"[TDbLibOperator:operatorCountSinceLastUpdate]"
										+ inf
										+ "Wystąpił błąd przy odczycie ilości operatorów w bazie");
				} catch (DbSqlException ex) {
						throw new ConfigException(
								"[TDbLibOperator:operatorCountSinceLastUpdate]"
										+ inf
										+ "Wystąpił błąd przy odczycie ilości operatorów w bazie");
				}
		}

		private static String selectMaxOperatorIdSql() {
				// MAX picks the highest OperatorId when several rows share the ExternalId;
				// writeOperator treats a result above zero as an existing operator.
				return "Select MAX(OperatorId) as OperatorId FROM Operator Where ExternalId=?";
		}

		private static String deactivateOperatorByExternalIdSql() {
				// Every row with this ExternalId is deactivated and stamped, not removed, so it
				// stays visible to the LastUpdate-based listings.
				return "UPDATE Operator SET  IsActive=0, LastUpdate = GETDATE() WHERE ExternalId=?";
		}

		/**
		 * Funkcja deaktywuje operatora o zadanym extid
		 */
		static void deleteOperatorByExternalId(String extid, DbTransaction tran, boolean closeTran)
				throws DataExchangeException {
				// The external id is the only positional parameter and fills the single ? of the
				// deactivation SQL.
				ArrayList<SqlParameter> params = new ArrayList<>();
				params.add(DbSessionFactory.param(1, extid));

				try {
						// closeTran is handed to execute, and no begin or commit is issued here,
						// so transaction handling is left to the caller.
						DbSessionFactory.execute(tran, deactivateOperatorByExternalIdSql(), params,
								"", closeTran);
				} catch (DbSqlException ex) {
						throw new DataExchangeException(
								"DataExchange - błąd przy kasowaniu operatora o extid :  " + extid + "  "
										+ ex.getMessage(),
								ex);
				}
		}

		/**
		 * Procedura obsługuje zapis do bazy informacji o operatorach wysyłanych do kasy ze zdalnego systemu.
		 */
		static void writeOperator(DbRecord Record, DbTransaction tran, String filterLocation,
								  boolean closeTran)
				throws DataExchangeException {
				try {
						// Every step below, from the profile lookup to the operator settings, runs
						// in this one transaction and is committed only at the end.
						beginTransaction(tran);
						// The IdConverter is refreshed before any DbId and local id conversion in
						// this method.
						ApplicationContext.getIdConverter().refresh();
						// From here on the method reads the converted copy of the incoming record.
						Record = DataUtils.convert(Record, new DataMap());
						DbId profileId;
						// Określamy profil operatora po przesłanym kodzie
						ArrayList<SqlParameter> params = new ArrayList<>();
						// The Role value is the one parameter of the profile lookup and, when that
						// lookup throws DbSqlException, of the insert that creates the profile.
						params.add(DbSessionFactory.param(1, Record.getInteger("Role")));
						try {
								profileId = DbSessionFactory.readRecord(tran, writeOperatorSelectProfileSql(),
										params,
										new OperatorProfileLoader(ApplicationContext.getIdConverter()),
										"", false)
										.getId("ProfileId");
						} catch (DbSqlException ex) {
								// The value returned by execute for the inserted profile is turned
								// into the DbId used later as the operator's profile.
								int insertedId = DbSessionFactory.execute(tran, writeOperatorInsertProfileSql(),
										params, filterLocation, false);
								profileId = ApplicationContext.getIdConverter().toDbId(insertedId);
						} catch (DbException ex) {
								// Field-access errors are rethrown as DbSqlException, which the
								// outer catch then wraps as DataExchangeException.
								throw new DbSqlException("[PcPosPremium:TDbOperator:operatorWrite]" + tran.getInfo()
										+ " Wystąpił błąd przy pobieraniu Id profilu", ex);
						}
						// Aktualizacja lub zapis operatora w zależności od tego czy w bazie istnieje taki co posiada przesłany extid
						String extid = Record.getString("OperatorExtId");
						boolean isUpdate = false;

						int operatorId = 0;
						int isActive = 1;

						// do wykrywania czy to update czy insert najpierw sprawdzamy czy jest ExtId a jak nie to po Loginie
						ArrayList<SqlParameter> sqlParams = new ArrayList<>();
						// sqlParams is kept so the same ExternalId lookup can be run again after
						// an insert to learn the new OperatorId.
						sqlParams.add(DbSessionFactory.param(1, extid));
						try {
								String operatorIdStr = "OperatorId";
								operatorId = DbSessionFactory.readRecord(tran, selectMaxOperatorIdSql(), sqlParams,
										DbSessionFactory.columnMapper(operatorIdStr, operatorIdStr), "", false)
										.getInt(operatorIdStr);
								// Only a positive id counts as a match; zero or a failed read
								// falls back to the login lookup below.
								isUpdate = operatorId > 0;
						} catch (DbSqlException ex) {
								isUpdate = false;
						}

						// nie znaleziono po ExternalId, czytamy po loginie (Identifier)
						if (!isUpdate) {
								// The fallback matches only active operators that have no external
								// id yet, taking the one with the highest OperatorId.
								Integer idVal = findOperatorIdByLogin(Record.getString("Identifier"), tran);
								if (idVal != null && idVal > 0) {
										operatorId = idVal;
										isUpdate = true;
								}

								// An operator found by login is given this ExternalId at once, so
								// later imports find it through the first lookup.
								if (isUpdate) {
										// tu tylko przypisujemy ExteknalId
										params = new ArrayList<>();
										params.add(DbSessionFactory.param(1, extid));
										params.add(DbSessionFactory.param(2, operatorId));
										DbSessionFactory.execute(tran, "UPDATE Operator SET ExternalId=? WHERE OperatorId=?",
												params, "", false);
								}
						}

						// When the field is absent the profile is reassigned; when present its
						// boolean decides for existing operators.
						boolean updateProfile = true;
						if (Record.hasField("updateOperatorProfile")) {
								updateProfile = Record.getBoolean("updateOperatorProfile");
						}

						isActive = 1;
						// A missing or null isActive field keeps the default of 1; otherwise true
						// maps to 1 and false to 0, the same as IsCarDriver below.
						if (Record.hasField("isActive") && Record.getValue("isActive") != null) {
								isActive = Record.getBoolean("isActive").booleanValue() ? 1 : 0;
						}
						int isCarDriver = 0;
						if (Record.hasField("IsCarDriver") && Record.getValue("IsCarDriver") != null) {
								isCarDriver = Record.getBoolean("IsCarDriver").booleanValue() ? 1 : 0;
						}

						// Odczytujemy z bazy lub tworzymy operatora
						Operator operator = new Operator();
						// An existing operator is loaded so that fields not set below keep their
						// stored values; otherwise a fresh Operator is filled.
						if (isUpdate) {
								operator = Operator.load(tran,
										operatorId, false);
						}
						operator.beginEdit();
						operator.setFirmId(0);
						operator.setLoginName(Record.getString("Identifier"));
						operator.setName(Record.getString("Name"));
						operator.setFamilyName(Record.getString("FamilyName"));
						operator.setDescription(Record.getString("Description"));
						operator.setCashierNumber(Record.getInteger("CashierNumber"));
						operator.setIdCardCode(Record.getString("IdCardCode"));
						operator.setCashLimit(MoneyUtil.toMoney(Record.getDecimal("CashLimit")));
						// Prepaid credentials are changed only when the record holds a value for
						// them, so an empty field keeps the stored ones.
						if (Record.hasValue("PrepaidUserNew")) {
								operator.setPrepaidUser(Record.getString("PrepaidUserNew"));
						}
						if (Record.hasValue("PrepaidPasswordNew")) {
								operator.setPrepaidPassword(Record.getString("PrepaidPasswordNew"));
						}
						operator.setActive(isActive);
						operator.setCarDriver(isCarDriver);
						// A new operator always gets the resolved profile; an existing one gets it
						// only when updateProfile is true.
						if (updateProfile || !isUpdate) {
								operator.setProfileId(ApplicationContext.getIdConverter().toLocalId(profileId));
						}

						// Pole wskazujące czy logować operatora w SCO
						if (Record.hasValue("LogowanieSco")) {
								operator.setScoLogin(Record.getBoolean("LogowanieSco").booleanValue() ? 1 : 0);
						}

						if (Record.hasField("password")) {
								operator.setPassword(Record.getString("password"));
						}

						operator.setExternalId(extid);

						// An inactive operator with no existing row is never written. For example,
						// isActive false with no ExternalId or login match stores nothing, and
						// operatorId stays 0, so the guid and Language steps are skipped too.
						if (isActive == 1 || isUpdate) {
								operator.write(true, tran, false);
								if (!isUpdate) {
										try {
												// After an insert the new id is read back through
												// the ExternalId lookup; a failed read leaves 0 and
												// skips the settings below.
												operatorId = DbSessionFactory.readRecord(tran, selectMaxOperatorIdSql(), sqlParams,
														DbSessionFactory.columnMapper("OperatorId", "OperatorId"), "", false)
														.getInt("OperatorId");
										} catch (DbSqlException ex) {
												operatorId = 0;
										}
								}
						}

						// ustawienie guid w extension
						if (Record.hasField("guid") && operatorId > 0) {
								String key1 = "extension";
								String key2 = "GUID";
								String rec = Record.getString("guid");
								String kopia = DbLibraryBase.readOperatorSetting(tran, operatorId, key1, key2, false);
								if (kopia.compareTo(rec) != 0) {
										DbLibraryBase.writeOperatorSetting(tran, operatorId, key1, key2, rec);
								}
						}
						// ustawienie Language w UserInterface
						if (Record.hasField("Language") && operatorId > 0) {
								String lang = Record.getString("Language");
								// Any language other than pl or en becomes PL; for example "de" is
								// stored as "PL" and "en" as "EN", because the value is uppercased
								// on write.
								if (!lang.equalsIgnoreCase("pl") && !lang.equalsIgnoreCase("en")) {
										lang = "PL";
								}
								String key1 = "UserInterface";
								String key2 = "Language";
								String rec = lang;
								String kopia = DbLibraryBase.readOperatorSetting(tran, operatorId, key1, key2, false);
								if (kopia.compareTo(rec) != 0) {
										DbLibraryBase.writeOperatorSetting(tran, operatorId, key1, key2, rec.toUpperCase());
								}
						}
						commitTransaction(tran);

				} catch (Throwable ex) {
						if (tran.inTransaction()) {
								rollbackTransaction(tran);
						}
						throw new DataExchangeException("[PcPosPremium:TDbOperator:operatorWrite]" + tran.getInfo()
								+ " Wystapil blad przy zapisie operatora", ex);
				} finally {
						// The transaction is closed here on success and on failure alike, but only
						// when closeTran is set.
						if (closeTran) {
								tran.close();
						}
				}
		}

		/**
		 * Uaktualnia ExtId operatora w bazie
		 */
		static void updateOperatorExternalId(DbRecord Record, DbTransaction tran, boolean closeTran)
				throws DataExchangeException {
				try {
						// The record's operatorid is converted to a local id for :opid, and
						// OperatorExtId fills :extid; LastUpdate is bumped so sync listings see
						// the change.
						ArrayList sqlParams = NamedQueryHelper.newParams();
						sqlParams.add(NamedQueryHelper.param("opid", ApplicationContext.getIdConverter().toLocalId(
								Record.getId("operatorid"))));
						sqlParams.add(NamedQueryHelper.param("extid", Record.getString("OperatorExtId")));

						NamedQueryHelper.execute(tran,
								"Update Operator set ExternalId = :extid , LastUpdate = GETDATE() WHERE OperatorId = :opid",
								sqlParams,
								"", false);
				} catch (DbSqlException ex) {
						// SQL and record-access failures are both reported as
						// DataExchangeException with the same message, keeping the cause.
						throw new DataExchangeException("Update klucza zewnętrzego operatora", ex);
				} catch (DbException ex) {
						throw new DataExchangeException("Update klucza zewnętrzego operatora", ex);
				} finally {
						if (closeTran) {
								tran.close();
						}
				}
		}

		private static String selectActiveOperatorByExternalIdSql() {
				// IsActive is unqualified here; it is taken from Operator as long as the joined
				// table has no column of that name.
				return baseSelect + " WHERE O.ExternalId=? and IsActive=1 ";
		}

		/**
		 * Odczytuje aktywnego operatora z zadanym indeksem zewnętrznym
		 */
		public static DbRecord readActiveOperatorByExternalId(DbTransaction tran, String ExternalId,
															  boolean readOnly)
				throws ConfigException {
				try {
						// The external id is appended to the read error message, so a failed
						// lookup names the id that was requested.
						return DbSessionFactory.readRecord(tran, selectActiveOperatorByExternalIdSql(),
								DbSessionFactory.params(ExternalId),
								new OperatorLoader(ApplicationContext.getIdConverter(), true, tran),
								readErrorMessage() + ExternalId,
								readOnly);
				} catch (DbSqlException ex) {
						throw new ConfigException(ex.getMessage(), ex);
				}
		}

		/**
		 * Funkcja zwraca wszystkie wiersze profilu operatora.
		 *
		 * @return Cursor zawierający wszystkie wiersze profilu operatora
		 */
		public static ResultCursor listProfiles(DbTransaction tran, IdConverter converter,
												boolean readOnly) throws ConfigException {
				try {
						// Rows come back ordered by Type, with no date filter.
						return DbSessionFactory.openCursor(tran, selectAllProfilesSql(),
								DbSessionFactory.noParams(),
								new OperatorProfileLoader(converter, tran), readOnly);
				} catch (DbSqlException ex) {
						throw new ConfigException(ex.getMessage(), ex);
				}
		}

		/**
		 * Funkcja zwraca wszystkie wiersze profilu operatora utworzone lub zaktualizowane od zadanej daty
		 */
		public static ResultCursor listProfilesSince(DbTransaction tran, IdConverter converter,
													 CalendarDate lastUpdate, boolean readOnly) throws ConfigException {
				try {
						// The single named parameter LastUpdate fills :LastUpdate in
						// selectProfilesSinceSql.
						ArrayList params = NamedQueryHelper.newParams();

						params.add(NamedQueryHelper.param("LastUpdate", lastUpdate));

						return NamedQueryHelper.openCursor(tran, selectProfilesSinceSql(), params,
								new OperatorProfileLoader(converter, tran), readOnly);
				} catch (DbSqlException ex) {
						throw new ConfigException(ex.getMessage(), ex);
				}
		}

		/**
		 * Writes one operator profile and, when the record has AUTHORITIES, replaces its authority
		 * settings, returning the profile's DbId. pakiet decides whether the method itself begins,
		 * commits and rolls back; closeTran decides whether tran is closed at the end. NORMAL mode
		 * updates by ProfileId or matches by ExternalId and then by type before inserting.
		 * SYNCHRONIZATION_WITH_CHECK and REGENERATEDATABASE first check whether the ProfileId
		 * already exists. Every other mode inserts with the supplied ProfileId.
		 */
		public static DbId writeProfile(DbTransaction tran, DbRecord Record, IdConverter converter,
										String filterLocation,
										WriteMode writeMode,
										boolean IDENTITY_INSERT_ON,
										boolean pakiet, boolean closeTran)
				throws DbSqlException, DbException {
				try {
						if (pakiet) {
								beginTransaction(tran);
						}
						DbId profileId;
						// odl carries the local profile id used for the authority settings; it
						// stays -1 when the NORMAL branch matches no profile by ExternalId or type
						// and performs no write.
						int odl = -1;
						//Jeśli dbRecord zawiera wartość dla pola ProfileId to mamy update. Jeśli nie, to mamy insert
						boolean hasChild = Record.hasField("ProfileId");
						ArrayList params = new ArrayList();
						// Name and Type are bound on every path; each branch adds the key
						// parameters its SQL needs.
						params.add(NamedQueryHelper.param("Name", Record.getString("Name")));
						params.add(NamedQueryHelper.param("Type", Record.getInteger("Type")));
						if (writeMode == WriteMode.NORMAL) {
								//Wyszukujemy w baze po wartości dla klucza. Jeśli istnieje rekord, to dbRecord zostanie zapisany do bazy, Jeśli nie, to tworzony jest nowy rekord.
								boolean select = false;
								if (hasChild) {
										odl = converter.toLocalId(Record.getId("ProfileId"));
										params.add(NamedQueryHelper.param("ProfileId", odl));
										NamedQueryHelper.execute(tran, writeProfileSql(true), params, "",
												false);
										profileId = Record.getId("ProfileId");
								} else {
										if (Record.hasField("ExternalId")) {
												String extId = Record.getString("ExternalId");
												DbRecord immediate = DbSessionFactory.readRecordOrNull(tran, selectProfileIdByExternalIdSql(),
														DbSessionFactory.params(extId), (RowMapper) null, false);
												// A profile that already has this ExternalId is
												// updated in place, and its id becomes odl.
												if (immediate != null) {
														params.add(NamedQueryHelper.param("profileId", immediate.getInteger("ProfileId")));
														params.add(NamedQueryHelper.param("externalId", Record.getString("ExternalId")));
														odl = immediate.getInteger("ProfileId");
														NamedQueryHelper.execute(tran, writeProfileSql(true), params, "",
																false);
												} else {
														// The type lookup passes the type value through the
														// converter as an id parameter; if no profile has
														// that type, nothing is written.
														if (Record.hasField("type")) {
																Integer einType = Record.getInteger("type");
																immediate = DbSessionFactory.readRecordOrNull(tran, selectProfileIdByTypeSql(),
																		DbSessionFactory.idParams(converter.toDbId(einType.intValue()), converter),
																		(RowMapper) null,
																		false);
																if (immediate != null) {
																		params.add(NamedQueryHelper.param("profileId", immediate.getInteger("ProfileId")));
																		params.add(NamedQueryHelper.param("externalId", Record.getString("ExternalId")));
																		odl = immediate.getInteger("ProfileId");
																		NamedQueryHelper.execute(tran, updateProfileWithExternalIdSql(), params, "", false);
																}
														} else {
																// With an ExternalId but no type field, a new
																// profile is inserted that carries the external id.
																params.add(NamedQueryHelper.param("externalId", Record.getString("ExternalId")));
																select = true;
														}
												}
										} else {
												params.add(NamedQueryHelper.param("ExternalId", SqlType.STRING));
												select = true;
										}
										if (select) {
												// The value returned by execute for the insert is
												// used as the new local profile id and converted to
												// the returned DbId.
												odl = NamedQueryHelper.execute(tran,
														writeProfileSql(false), params, filterLocation, false);
										}
										profileId = converter.toDbId(odl);
								}
						} else {
								boolean select = false;
								if (writeMode == WriteMode.SYNCHRONIZATION_WITH_CHECK
										|| writeMode == WriteMode.REGENERATEDATABASE) {
										try {
												DbId localHost = Record.getId("ProfileId");
												// The LastUpdate read doubles as an existence check:
												// success means the ProfileId is present locally and
												// the row is updated.
												DbRecord local = DbSessionFactory.readRecord(tran, selectProfileLastUpdateSql(),
														DbSessionFactory.idParams(localHost, ApplicationContext.getIdConverter()),
														new DefaultRecordLoader(), "", false);
												select = true;
												if (writeMode == WriteMode.REGENERATEDATABASE) {
														CalendarDate localTimeStamp = local.getDate("LastUpdate");
														CalendarDate remoteTimeStamp = Record.getDate("LastUpdate");
														//Na tym etapie upload może zostać przerwany
														if (localTimeStamp.after(remoteTimeStamp)) {
																if (pakiet) {
																		rollbackTransaction(tran);
																}
																return localHost;
														}
												}
										} catch (DbSqlException ex) {
												//Jeśli nie odczytuje się Profiles ta wartość pozosa false
												select = false;
										}
								}
								if (select) {
										odl = converter.toLocalId(Record.getId("ProfileId"));
										params.add(NamedQueryHelper.param("ProfileId", odl));
										NamedQueryHelper.execute(tran, writeProfileSql(true), params, "",
												false);
										profileId = Record.getId("ProfileId");
								} else {
										// The supplied ProfileId is inserted as the key; with
										// IDENTITY_INSERT_ON the statement switches
										// IDENTITY_INSERT on and off around the insert so the
										// identity column accepts that value.
										odl = converter.toLocalId(Record.getId("ProfileId"));
										params.add(NamedQueryHelper.param("ProfileId", odl));
										String filterLocation2 = "";
										if (IDENTITY_INSERT_ON) {
												filterLocation2 += " SET IDENTITY_INSERT OperatorProfile ON; ";
										}
										NamedQueryHelper.execute(tran,
												filterLocation2
														+ "  INSERT INTO OperatorProfile(Type,Name,Creation,LastUpdate,ProfileId) VALUES (:type,:name,getdate(),getdate(),:ProfileId)"
														+ (IDENTITY_INSERT_ON ? "; SET IDENTITY_INSERT OperatorProfile OFF" : ""),
												params, "",
												false);
										profileId = Record.getId("ProfileId");
								}
						}
						// The profile's authority settings are cleared and then re-added one per
						// array element from its Name and Type; an empty array leaves none.
						if (Record.hasField("AUTHORITIES")) {
								clearProfileSettings(tran, odl, false);
								ReceiptArray authorities = Record.getArray("AUTHORITIES");
								for (int i = 0; i < authorities.size(); i++) {
										DbRecord rekord = (DbRecord) authorities.get(i);
										addProfileSetting(tran, odl, "authorities", rekord.getString("Name"),
												rekord.getString("Type"));
								}
						}
						if (pakiet) {
								commitTransaction(tran);
						}
						return profileId;
				} catch (CommitException ex) {
						ex.printStackTrace();
						if (pakiet) {
								rollbackTransaction(tran);
						}
						throw new DbSqlException(ex.getMessage(), ex);
				} catch (DbException ex) {
						ex.printStackTrace();
						if (pakiet) {
								rollbackTransaction(tran);
						}
						throw ex;
				} catch (DbSqlException ex) {
						ex.printStackTrace();
						if (pakiet) {
								rollbackTransaction(tran);
						}
						throw ex;
				} finally {
						if (closeTran) {
								tran.close();
						}
				}
		}

		/**
		 * Funkcja zwraca liczbę profili operatorów, zmienionych od zadanej daty LastUpdate
		 */
		static int countProfilesSince(DbTransaction tran, CalendarDate LastUpdate)
				throws ConfigException {
				String inf = tran.getInfo();
				try {
						// The Ile count column is exposed as Count, and the read is called with
						// true, like countOperatorsSince.
						return DbSessionFactory.readRecord(tran,
								countProfilesSql(),
								DbSessionFactory.params(LastUpdate),
								DbSessionFactory.columnMapper("Count", "Ile"),
								"", true)
								.getInteger("Count");
				} catch (DbException ex) {
						// Both failure types end in the same ConfigException text, tagged with the
						// transaction info captured before the query.
						throw new ConfigException(
								"[TDbLibOperator:operatorProfileCountSinceLastUpdate]"
										+ inf
										+ "Wystąpił błąd przy odczycie ilości profili operatorów w bazie");
				} catch (DbSqlException ex) {
						throw new ConfigException(
								"[TDbLibOperator:operatorProfileCountSinceLastUpdate]"
										+ inf
										+ "Wystąpił błąd przy odczycie ilości profili operatorów w bazie");
				}
		}


		/**
		 * Returns the highest OperatorId of an active operator with this login and no external id,
		 * or null when there is none.
		 */
		private static Integer findOperatorIdByLogin(String identifier, DbTransaction tran) throws DbSqlException {
				String sql = "SELECT OperatorId FROM Operator WHERE LoginName = :loginName AND IsActive = :isactive AND (Externalid = '' OR Externalid IS NULL) ORDER BY OperatorId DESC";
				Integer result = null;
				ResultCursor cursor;

				String odl = "OperatorId";

				ArrayList p = NamedQueryHelper.paramsOf("loginName", identifier);
				p.add(NamedQueryHelper.param("isactive", 1));

				cursor = NamedQueryHelper.openCursor(tran, sql, p, NamedQueryHelper.columnMapper(odl, odl), false);
				try {
						try {
								// The loop stops at the first row read; because of ORDER BY
								// OperatorId DESC, that row is the newest matching operator.
								while (cursor.hasNext() && result == null) {
										result = cursor.getRecord().getInteger(odl);
								}
						} finally {
								// The cursor is closed even when reading a row fails.
								cursor.close();
						}
						return result;
				} catch (DbException ex) {
						// Field-access errors are turned into DbSqlException so the method
						// declares a single exception type.
						throw new DbSqlException(ex.getMessage(), ex);
				}
		}
}
