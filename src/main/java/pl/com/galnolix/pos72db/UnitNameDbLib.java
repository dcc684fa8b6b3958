/*
 * Reads, writes, soft-deletes and counts unit-of-measure rows in the UnitName table through static
 * helpers that build SQL text and positional parameter lists and pass them to DbSessionFactory.
 * Writes branch on WriteMode: NORMAL lets the server stamp dates, while the synchronization and
 * regeneration modes bind Creation, sometimes LastUpdate, and an explicit id, optionally inside
 * IDENTITY_INSERT. A second group serves the exchange protocol and matches records by external id
 * or by name through findIdByName. Rows come back through UnitNameRowMapper or
 * UnitNameLastUpdateMapper. writeUnitName and the insert path of synchronizeUnitName dereference
 * the static converter, so setIdConverter has to run before them.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DataAccessException;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataUtils;
import unnamed.DateSource;
import unnamed.DbOperationException;
import unnamed.DbSessionFactory;
import unnamed.DbTransaction;
import unnamed.IdConverter;
import unnamed.ObjectId;
import unnamed.ResultCursor;
import unnamed.SqlParameter;

public class UnitNameDbLib {

    // konwerter identyfikatorów wspólny dla metod statycznych klasy
    private static IdConverter idConverter = null;

    /**
     * Returns null until setIdConverter has been called; it is separate from the aIdConverter
     * arguments that several methods use only for mapping rows.
     */
    private static IdConverter getIdConverter() {
        return idConverter;
    }

    public static void setIdConverter(IdConverter aIdConverter) {
        idConverter = aIdConverter;
    }




    /**
     * Base query for every read; the suffix helpers append a WHERE clause, so this text must stay
     * free of one.
     */
    private static String selectUnitNameSql() {
        return "SELECT Creation,LastUpdate,IsActive,UnitNameId,Name,Precission, ExternalId FROM UnitName";
    }

    private static String selectUnitNameByIdSql() {
        return selectUnitNameSql() + " WHERE UnitNameId=?";
    }

    private static String selectActiveUnitNameSql() {
        return selectUnitNameSql() + " WHERE isActive = 1 ";
    }
    /**
     * The VALUES list is left open after the fourth placeholder so each suffix can supply Creation
     * and LastUpdate; positions 1 to 4 are the ones filled by buildParameters(DataRecord).
     */
    private static String insertUnitNamePrefixSql() {
        return "INSERT INTO UnitName(IsActive,Name,Precission,ExternalId,Creation,LastUpdate) VALUES(?,?,?,?";
    }
    /**
     * Both dates come from the server's getdate(), so only the four parameters from
     * buildParameters are bound.
     */
    private static String insertUnitNameWithDatesSql() {
        return insertUnitNamePrefixSql() + ",getdate(),getdate())";
    }
    /**
     * Creation is bound as parameter 5 and LastUpdate is server time; the synchronization modes
     * use this for new records that carry their own Creation.
     */
    private static String insertUnitNameWithDateSql() {
        return insertUnitNamePrefixSql() + ",?,getDate())";
    }
    /**
     * The prefix stops before WHERE so each suffix can add date columns ahead of the key
     * condition; parameters 1 to 4 again come from buildParameters.
     */
    private static String updateUnitNamePrefixSql() {
        return "UPDATE UnitName SET  IsActive=?,Name=? , Precission=?,ExternalId=? ";
    }
    /**
     * The key becomes parameter 5, after the four base values.
     */
    private static String updateUnitNameSql() {
        return updateUnitNamePrefixSql() + ",LastUpdate=getdate()  WHERE UnitNameId=?";
    }
    /**
     * With aWithDate true the extra parameters are 5 Creation, 6 LastUpdate, 7 id; with false they
     * are 5 Creation, 6 id, which is why writeUnitName adds LastUpdate only when includeLastUpdate
     * is set.
     */
    private static String buildUpdateWithCreationSql(boolean aWithDate) {
        if (aWithDate)
            return updateUnitNamePrefixSql() + ",Creation=?,LastUpdate=? WHERE UnitNameId=?";
        else
            return updateUnitNamePrefixSql() + ",Creation=?,LastUpdate=getDate()  WHERE UnitNameId=?";
    }
    /**
     * The explicit UnitNameId is the last placeholder, position 7 with a bound LastUpdate and 6
     * without; writeUnitName wraps this in SET IDENTITY_INSERT when aWithIndentity asks for it.
     */
    private static String buildInsertWithIdSql(boolean aWithDate) {
        if (aWithDate)
            return "INSERT INTO UnitName(IsActive,Name,Precission,ExternalId,Creation,LastUpdate,UnitNameId) VALUES(?,?,?,?,?,?,?)";
        else
            return "INSERT INTO UnitName(IsActive,Name,Precission,ExternalId,Creation,LastUpdate,UnitNameId) VALUES(?,?,?,?,?,getDate(),?)";
    }
    /**
     * Soft delete: the row stays, IsActive is cleared and LastUpdate stamped, so
     * readUnitNamesSinceLastUpdate with aOnlyActive false still returns it.
     */
    private static String deactivateUnitNameSql() {
        return "UPDATE UnitName SET IsActive=0 , LastUpdate=getDate() WHERE UnitNameId=?";
    }
    /**
     * Probe used by writeUnitName both to learn whether the row exists and to compare timestamps
     * in REGENERATEDATABASE mode.
     */
    private static String selectLastUpdateSql() {
        return "Select LastUpdate from UnitName WHERE UnitNameId=?";
    }

    /**
     * The returned record holds only UnitNameId and IsDeleted=true, not the full row, and it is
     * built whatever number of rows the update touched, since the update result is not read.
     */
    public static DataRecord markUnitNameDeleted(ObjectId aUnitNameId, DbTransaction aSession, boolean aAutoTransaction) throws DbOperationException {
        try {
            DbSessionFactory.executeUpdate(aSession, deactivateUnitNameSql(), DbSessionFactory.idParameters(aUnitNameId, getIdConverter()), "", aAutoTransaction);
        } catch (DbOperationException ex) {
            // Rewraps with the same message and keeps the original as cause.
            throw new DbOperationException(ex.getMessage(), ex);
        }
        DataMap recMap = new DataMap();
        recMap.put("UnitNameId", aUnitNameId);
        recMap.put("IsDeleted", true);
        return recMap;
    }

    /**
     * The id parameter is converted with the static converter, while result rows are mapped with
     * aIdConverter; the two may be different objects.
     */
    public static DataRecord readUnitNameById(ObjectId aUnitNameId, DbTransaction aSession, IdConverter aIdConverter, boolean aAutoTransaction) throws DbOperationException {
        try {
            return DbSessionFactory.readRecord(aSession, selectUnitNameByIdSql(), DbSessionFactory.idParameters(aUnitNameId, getIdConverter()), new UnitNameRowMapper(aIdConverter),  "blad UnitNameReadById", aAutoTransaction);
        } catch (DbOperationException ex) {
            throw new DbOperationException(ex.getMessage(), ex);
        }
      }

    /**
     * Always opens the cursor with autoTransaction true; the empty parameter list matches a query
     * with no placeholders.
     */
    public static ResultCursor readAllUnitNames(DbTransaction aSession, IdConverter aIdConverter) throws DbOperationException {
        ArrayList<SqlParameter> params = new ArrayList<>();
        try {
            return DbSessionFactory.openCursor(aSession, selectActiveUnitNameSql(), params, new UnitNameRowMapper(aIdConverter), true);
        } catch (DbOperationException ex) {
            throw new DbOperationException(ex.getMessage(), ex);
        }
    }

    /**
     * Same query with caller-chosen transaction handling; findIdByName passes false so it can
     * decide on the commit itself.
     */
    public static ResultCursor readAllUnitNames(DbTransaction aSession, IdConverter aIdConverter, boolean aAutoTransaction) throws DbOperationException {
        ArrayList<SqlParameter> params = new ArrayList<>();
        try {
            return DbSessionFactory.openCursor(aSession, selectActiveUnitNameSql(), params, new UnitNameRowMapper(aIdConverter), aAutoTransaction);
        } catch (DbOperationException ex) {
            throw new DbOperationException(ex.getMessage(), ex);
        }
    }

    /**
     * Fills positions 1 to 4 shared by the insert and update statements: IsActive is the inverse
     * of IsDeleted (true gives 0, false gives 1), then Name, Precission, and ExternalId or an
     * empty string when the record has no such field.
     */
    private static ArrayList<SqlParameter> buildParameters(DataRecord aUnitNameRec) throws DataAccessException {
        ArrayList<SqlParameter> parameters = new ArrayList<>();
        try {
            parameters.add(DbSessionFactory.parameter(1, aUnitNameRec.getBoolean("IsDeleted").booleanValue() ? 0 : 1));
            parameters.add(DbSessionFactory.parameter(2, aUnitNameRec.getString("Name")));
            parameters.add(DbSessionFactory.parameter(3, aUnitNameRec.getInt("Precission")));
            if (aUnitNameRec.hasField("ExternalId"))
                parameters.add(DbSessionFactory.parameter(4, aUnitNameRec.getString("ExternalId")));
            else
                parameters.add(DbSessionFactory.parameter(4, ""));
        } catch (DataAccessException ex) {
            throw ex;
        }
        return parameters;
    }

    /**
     * An empty UnitNameId means a new row: it is inserted and the generated id merged into the
     * returned record. Otherwise the mode decides: SYNCHRONIZATION inserts with the given id,
     * SYNCHRONIZATION_WITH_CHECK and REGENERATEDATABASE probe first and insert or update, NORMAL
     * updates with server LastUpdate. Failures come back as DbOperationException with a common
     * prefix.
     */
    public static DataRecord writeUnitName(DataRecord aUnitNameRec, DbTransaction aSession, String aUserLogin, WriteMode aWriteMode, boolean aWithIndentity, boolean aAutoTransaction)
    		throws DbOperationException  {
        // Stays -1 if neither insert branch below runs, and that -1 is then converted into the
        // merged UnitNameId.
        int          newId = -1;
        ArrayList<SqlParameter> parameters = new ArrayList<>();
        try {
            DataMap       dataMap;
            // The emptiness of the id is the only test separating the insert path from the
            // mode-specific paths below.
            if (aUnitNameRec.getObjectId("UnitNameId").isEmpty()) {
                parameters = buildParameters(aUnitNameRec);
                if ((aWriteMode == WriteMode.SYNCHRONIZATION) || (aWriteMode == WriteMode.SYNCHRONIZATION_WITH_CHECK) || (aWriteMode == WriteMode.REGENERATEDATABASE)) {
                    // Creation becomes parameter 5 of insertUnitNameWithDateSql; LastUpdate is
                    // left to the server.
                    parameters.add(DbSessionFactory.parameter(5, aUnitNameRec.getDate("Creation")));
                    // The value returned by executeUpdate is taken as the new key and narrowed to
                    // int.
                    newId = (int) DbSessionFactory.executeUpdate(aSession, insertUnitNameWithDateSql(), parameters, aUserLogin, aAutoTransaction);
                }
                if (aWriteMode == WriteMode.NORMAL)
                	newId = (int) DbSessionFactory.executeUpdate(aSession, insertUnitNameWithDatesSql(), parameters, aUserLogin, aAutoTransaction);
                dataMap = new DataMap();
                // The generated id is converted with the static converter and merged into the
                // returned record under UnitNameId.
                dataMap.put("UnitNameId", getIdConverter().toObjectId(newId));
                return DataUtils.merge(aUnitNameRec, dataMap);
            }

            // Existing id: the same four base parameters, then each mode appends its own tail.
            parameters = buildParameters(aUnitNameRec);
            // Dodajemy dane wspólne do dla SYNCHRONIZATION SYNCHRONIZATION_WITH_CHECK REGENERATEDATABASE
            if (aWriteMode == WriteMode.SYNCHRONIZATION) {
                // SYNCHRONIZATION binds 5 Creation and 6 id for buildInsertWithIdSql(false),
                // always inserting; unlike the branch below it makes no existence check.
                parameters.add(DbSessionFactory.parameter(5, aUnitNameRec.getDate("Creation")));
                parameters.add(DbSessionFactory.parameter(6, getIdConverter().toDbId(aUnitNameRec.getObjectId("UnitNameId"))));
                String sql_text;
                // ON and OFF run in the same statement text as the insert, so the explicit id is
                // accepted only for this one command.
                if (aWithIndentity) {
                    sql_text = " SET IDENTITY_INSERT unitname ON; "+ buildInsertWithIdSql(false) + "; SET IDENTITY_INSERT unitname OFF;";
                } else {
                    sql_text = buildInsertWithIdSql(false);
                }
                // Whatever executeUpdate returns replaces the supplied UnitNameId when merged into
                // the record that is later returned.
                newId = (int) DbSessionFactory.executeUpdate(aSession, sql_text, parameters, "", aAutoTransaction);
                dataMap = new DataMap();
                dataMap.put("UnitNameId", getIdConverter().toObjectId(newId));
                aUnitNameRec = DataUtils.merge(aUnitNameRec, dataMap);
            }

            // Both modes behave as an upsert keyed on UnitNameId, decided by the LastUpdate probe.
            if ((aWriteMode == WriteMode.SYNCHRONIZATION_WITH_CHECK) || (aWriteMode == WriteMode.REGENERATEDATABASE)) {
                boolean recExists;
                String sql;
                try {
                    // The probe runs with autoTransaction=false so it leaves the connection open for
                    // the write.
                    DataRecord lastUpdate = DbSessionFactory.readRecord(aSession, selectLastUpdateSql(), DbSessionFactory.idParameters(aUnitNameRec.getObjectId("UnitNameId"), getIdConverter()), new UnitNameLastUpdateMapper(), "", false);
                    // Reaching this line means the probe returned, so the row is treated as
                    // present. In REGENERATEDATABASE a stored LastUpdate later than the incoming
                    // one keeps the database row and returns the record unwritten; for example
                    // stored 10:05 against incoming 10:00 skips the write, while equal or earlier
                    // stored times fall through to overwrite.
                    recExists = true;
                    // sprawdzamy datę
                    if ((aWriteMode == WriteMode.REGENERATEDATABASE) && (lastUpdate.getDate("LastUpdate").after(aUnitNameRec.getDate("LastUpdate"))))
                        return aUnitNameRec;
                } catch(DbOperationException | unnamed.DbQueryException ex) {
                    // Any DbOperationException or DbQueryException from the probe is read as "row
                    // absent" and leads to an insert.
                    recExists = false;
                }
                // Creation is parameter 5 in both the insert and the update variant.
                parameters.add(DbSessionFactory.parameter(5, aUnitNameRec.getDate("Creation")));
                // includeLastUpdate picks the SQL variant whose placeholders match the list:
                // REGENERATEDATABASE binds 6 LastUpdate and 7 id, SYNCHRONIZATION_WITH_CHECK binds
                // 6 id and lets the server stamp LastUpdate.
                boolean includeLastUpdate = false;
                if (aWriteMode == WriteMode.REGENERATEDATABASE) {
                    parameters.add(DbSessionFactory.parameter(6, aUnitNameRec.getDate("LastUpdate")));
                    parameters.add(DbSessionFactory.parameter(7, getIdConverter().toDbId(aUnitNameRec.getObjectId("UnitNameId"))));
                    includeLastUpdate = true;
                }
                else
                    parameters.add(DbSessionFactory.parameter(6, getIdConverter().toDbId(aUnitNameRec.getObjectId("UnitNameId"))));
                // Absent rows are inserted with their explicit id, wrapped in IDENTITY_INSERT when
                // aWithIndentity is set; present rows are updated including Creation.
                if (recExists == false) {
                    if (aWithIndentity) {
                        sql = " SET IDENTITY_INSERT unitname ON; " + buildInsertWithIdSql(includeLastUpdate) + "; SET IDENTITY_INSERT unitname OFF;";
                    } else {
                        sql = buildInsertWithIdSql(includeLastUpdate);
                    }
                } else
                    sql = buildUpdateWithCreationSql(includeLastUpdate);
                // The result is not read here; the record is returned with its original id.
                DbSessionFactory.executeUpdate(aSession, sql, parameters, "", aAutoTransaction);
            }
            // NORMAL binds the key as parameter 5 of updateUnitNameSql, and LastUpdate is stamped
            // by the server.
            if (aWriteMode == WriteMode.NORMAL) {
                parameters.add(DbSessionFactory.parameter(5, getIdConverter().toDbId(aUnitNameRec.getObjectId("UnitNameId"))));
                DbSessionFactory.executeUpdate(aSession, updateUnitNameSql(), parameters, "", aAutoTransaction);
            }
            return aUnitNameRec;
        } catch (DataAccessException ex) {
            // Field-read errors and database errors get the same message prefix and keep their
            // cause.
            throw new DbOperationException("Błąd w funkcji TDbLibUnitName.UnitNameWrite "+ ex.getMessage(), ex);
        } catch (DbOperationException ex) {
            throw new DbOperationException("Błąd w funkcji TDbLibUnitName.UnitNameWrite "+ ex.getMessage(), ex);
        }
    }

    /**
     * Returns rows whose LastUpdate is at or after the given date, oldest first; with aOnlyActive
     * false soft-deleted rows are included, so callers also see deletions. The cursor is always
     * opened with autoTransaction true.
     */
    public static ResultCursor readUnitNamesSinceLastUpdate(DbTransaction aSession, IdConverter aIdConverter, boolean aOnlyActive, DateSource aLastUpdateDateSource) throws DbOperationException {
        try {
            return DbSessionFactory.openCursor(aSession, selectSinceLastUpdateSql(aOnlyActive), buildParameters(aLastUpdateDateSource), new UnitNameRowMapper(aIdConverter), true);
        } catch (DbOperationException ex) {
            throw new DbOperationException(ex.getMessage(), ex);
        }
    }

    private static String selectSinceLastUpdateSql(boolean aOnlyActive) {
        // The bound is inclusive, so a row stamped exactly at the given date is returned again
        // when a caller resumes from the last LastUpdate it saw.
        String sql = selectUnitNameSql() + " WHERE UnitName.LASTUPDATE>=?";
        if (aOnlyActive)
            sql = sql + " AND UnitName.IsActive=1";
        // Ascending order means the last row read carries the newest LastUpdate.
        sql = sql + " ORDER BY UnitName.LASTUPDATE";
        return sql;
    }

    /**
     * A single parameter at position 1, matching the one placeholder in selectSinceLastUpdateSql.
     */
    private static ArrayList<SqlParameter> buildParameters(DateSource aDateSource) {
        ArrayList<SqlParameter> parameters = new ArrayList<>();
        parameters.add(DbSessionFactory.parameter(1, aDateSource));
        return parameters;
    }

    private static String countSinceLastUpdateSql() {
        // Counts active and inactive rows alike; the count column is aliased Ile.
        return "Select Count(*) as Ile From UnitName Where LastUpdate>=?";
    }

    /**
     * Returns how many rows changed at or after the given date, read back under the field name
     * Count. On failure a new exception with a fixed message and the session description is
     * thrown, without the original as cause.
     */
    public static int countUnitNamesSinceLastUpdate(DbTransaction aSession, DateSource aLastUpdateDateSource) throws DbOperationException {
        String     errMsg;
        DataRecord dataRec;
        // Taken before the query so the description is available for the error message.
        errMsg = aSession.getDescription();
        try {
            dataRec = DbSessionFactory.readRecord(aSession, countSinceLastUpdateSql(), DbSessionFactory.dateParameters(aLastUpdateDateSource), DbSessionFactory.renamingMapper("Count", "Ile"), "", true);
            return dataRec.getInt("Count");
        } catch(DataAccessException ex) {
            throw new DbOperationException("[TDbLibUnitName:unitNameCountSinceLastUpdate]"+ errMsg + "Wystąpił błąd przy odczycie ilości jednostek miary w bazie");
        } catch (DbOperationException ex) {
            throw new DbOperationException("[TDbLibUnitName:unitNameCountSinceLastUpdate]"+ errMsg + "Wystąpił błąd przy odczycie ilości jednostek miary w bazie");
        }
    }


    // Deklaracje dla protokołu EXCHANGE

    private static String updateByExternalIdSql() {
        // Matches only active rows by ExternalId, which is parameter 4 here and is not rewritten;
        // parameters 1 to 3 are IsActive, Name and Precission as built by synchronizeUnitName.
        return "UPDATE UnitName SET  IsActive=?,Name=? , Precission=? ,LastUpdate=getdate()  WHERE ExternalId=? and IsActive=1";
    }

    private static String reactivateByNameSql() {
        // Only inactive rows with this exact name are revived and given the external id; their
        // Name and Precission are left as stored.
        return "UPDATE UnitName SET  IsActive=1,ExternalId=?,LastUpdate=getdate() WHERE Name=? AND IsActive=0";
    }

    private static String insertWithExternalIdSql() {
        // Same columns and server-stamped dates as insertUnitNameWithDatesSql.
        return "INSERT INTO UnitName(IsActive,Name,Precission,ExternalId,Creation,LastUpdate) VALUES(?,?,?,?,getdate(),getdate())";
    }

    private static String selectActiveByExternalIdSql() {
        // Existence probe: a non-null findFirst result means an active row already holds this
        // external id.
        return "Select 1 from UnitName WHERE ExternalId=? and IsActive=1";
    }

    private static String selectByNameSql() {
        // Matches rows of any IsActive state.
        return "Select 1 from UnitName WHERE Name=? ";
    }

    private static String deactivateByExternalIdSql() {
        // Deactivates every row with that external id, whether already inactive or not.
        return "UPDATE UnitName SET IsActive=0 , LastUpdate=getDate() WHERE ExternalId=?";
    }

    /**
     * Exchange-protocol upsert. A record flagged ISDELETED deactivates rows by external id.
     * Without an external id the row is matched by name: no match inserts, a match is updated
     * while the record is not deleted. With an external id: an active holder is updated by
     * external id; otherwise an active name match receives the external id; otherwise an inactive
     * same-name row is reactivated; otherwise a new row is inserted.
     */
    public static void synchronizeUnitName(DataRecord aUnitNameRec, DbTransaction aSession, IdConverter aIdConverter, String aUserLogin, boolean aAutoTransaction) throws DbOperationException  {
        ArrayList<SqlParameter> parameters = new ArrayList<>();
        DataRecord     dataRec;
        try {
            String     unitNameExtId = aUnitNameRec.getString("UnitNameExtId");

            if (!aUnitNameRec.getBoolean("ISDELETED")) {
                // Null or empty external id falls back to matching by name.
                if ((unitNameExtId == null) || (unitNameExtId.equals(""))) {
                    // autoTransaction false keeps findIdByName from committing in the middle of
                    // this synchronization.
                    ObjectId unitNameId = findIdByName(aUnitNameRec.getString("Name"),aSession,aIdConverter,false);
                    if (unitNameId == null) {
                        try {
                            // New rows from this path are active and get an empty external id.
                            parameters.add(DbSessionFactory.parameter(1, 1));
                            parameters.add(DbSessionFactory.parameter(2, aUnitNameRec.getString("Name")));
                            parameters.add(DbSessionFactory.parameter(3, aUnitNameRec.getInt("Precission")));
                            parameters.add(DbSessionFactory.parameter(4, ""));
                            // The value returned by executeUpdate is taken as the new key.
                            int newId = (int) DbSessionFactory.executeUpdate(aSession, insertUnitNameWithDatesSql(), parameters, aUserLogin, aAutoTransaction);
                            DataMap recMap = new DataMap();
                            recMap.put("UnitNameId", getIdConverter().toObjectId(newId));
                            aUnitNameRec = DataUtils.merge(aUnitNameRec, recMap);
                        } catch (DbOperationException ex) {
                            throw new DbOperationException("Błąd w funkcji TDbLibUnitName.UnitNameWrite błąd przy zapisie nowej jednostki "+ ex.getMessage(), ex);
                        } catch (DataAccessException ex) {
                            throw new DbOperationException("Błąd w funkcji TDbLibUnitName.UnitNameWrite błąd przy zapisie nowej jednostki "+ ex.getMessage(), ex);
                        }
                    } else {
                        try {
                            // Update jednoski miary bez zewnętrznego identyfikatora

                            int people_isactive = 1;
                            // Without an IsDeleted field the record counts as active.
                            if (aUnitNameRec.hasField("IsDeleted")) {
                                people_isactive = aUnitNameRec.getBoolean("IsDeleted").booleanValue() ? 0 : 1;
                            }
                            // An inactive record with a name match changes nothing in the
                            // database.
                            if (people_isactive == 1) {
                                parameters.add(DbSessionFactory.parameter(1, people_isactive));
                                parameters.add(DbSessionFactory.parameter(2, aUnitNameRec.getString("Name")));
                                parameters.add(DbSessionFactory.parameter(3, aUnitNameRec.getInt("Precission")));
                                parameters.add(DbSessionFactory.parameter(4, ""));
                                // The key is converted with aIdConverter here, while the insert
                                // path above uses the static converter.
                                parameters.add(DbSessionFactory.parameter(5, aIdConverter.toDbId(unitNameId)));
                                DbSessionFactory.executeUpdate(aSession, updateUnitNameSql(), parameters, "", aAutoTransaction);
                            }
                        } catch (DbOperationException ex) {
                            throw new DbOperationException("Update jednoski miary bez zewnętrznego identyfikatora", ex);
                        }
                    }
                } else {
                    boolean recAlreadyExistsByExternalId = false;
                    boolean recAlreadyExists = false;
                    try {
                        ObjectId unitNameId = findIdByName(aUnitNameRec.getString("Name"),aSession,aIdConverter,false);
                        ArrayList<SqlParameter> extIdParameters = new ArrayList<>();
                        extIdParameters.add(DbSessionFactory.parameter(1, unitNameExtId));
                        // Runs with autoTransaction false, like the name lookup above.
                        dataRec = DbSessionFactory.findFirst(aSession, selectActiveByExternalIdSql(), extIdParameters, DbSessionFactory.defaultMapper(), false);
                        recAlreadyExistsByExternalId = (dataRec != null);
                        // The external id is unknown but an active row has the same name, so that
                        // row adopts the external id through the id-based update and the method
                        // ends.
                        if ((recAlreadyExistsByExternalId == false) && (unitNameId != null)) {
                            int people_isactive = 1;
                            if (aUnitNameRec.hasField("IsDeleted")) {
                                people_isactive = aUnitNameRec.getBoolean("IsDeleted").booleanValue() ? 0 : 1;
                            }
                            if (people_isactive == 1) {
                                parameters.add(DbSessionFactory.parameter(1, people_isactive));
                                parameters.add(DbSessionFactory.parameter(2, aUnitNameRec.getString("Name")));
                                parameters.add(DbSessionFactory.parameter(3, aUnitNameRec.getInt("Precission")));
                                parameters.add(DbSessionFactory.parameter(4, unitNameExtId));
                                parameters.add(DbSessionFactory.parameter(5, aIdConverter.toDbId(unitNameId)));
                                DbSessionFactory.executeUpdate(aSession, updateUnitNameSql(), parameters, "", aAutoTransaction);
                                return;
                            }
                        }
                    } catch (DbOperationException ex) {
                        throw new DbOperationException("Update jednoski miary", ex);
                    }
                    // Reached when an active row already has the external id, when no active name
                    // match exists, or when the record is flagged IsDeleted.
                    int people_isactive = 1;
                    if (aUnitNameRec.hasField("IsDeleted")) {
                        people_isactive = aUnitNameRec.getBoolean("IsDeleted").booleanValue() ? 0 : 1;
                    }
                    parameters.add(DbSessionFactory.parameter(1, people_isactive));
                    parameters.add(DbSessionFactory.parameter(2, aUnitNameRec.getString("Name")));
                    parameters.add(DbSessionFactory.parameter(3, aUnitNameRec.getInt("Precission")));
                    parameters.add(DbSessionFactory.parameter(4, unitNameExtId));
                    // No active row holds the external id, so the name decides between
                    // reactivation and insert.
                    if (recAlreadyExistsByExternalId == false) {
                        ArrayList<SqlParameter> nameParameters = new ArrayList<>();
                        nameParameters.add(DbSessionFactory.parameter(1, aUnitNameRec.getString("Name")));
                        dataRec = DbSessionFactory.findFirst(aSession, selectByNameSql(), nameParameters, DbSessionFactory.defaultMapper(), false);
                        recAlreadyExists = (dataRec != null) ;
                        // Any row with this name exists; only inactive ones are reactivated with
                        // the external id, and the method ends without inserting.
                        if (recAlreadyExists)
                        {
                            ArrayList<SqlParameter> reactivateParameters = new ArrayList<>();
                            reactivateParameters.add(DbSessionFactory.parameter(1, unitNameExtId));
                            reactivateParameters.add(DbSessionFactory.parameter(2, aUnitNameRec.getString("Name")));
                            DbSessionFactory.executeUpdate(aSession, reactivateByNameSql(), reactivateParameters,  "", aAutoTransaction);
                            return;
                        }
                        try {
                            // IsActive comes from people_isactive, so a record flagged IsDeleted
                            // is inserted as an inactive row.
                            DbSessionFactory.executeUpdate(aSession, insertWithExternalIdSql(), parameters, "", aAutoTransaction);
                        }
                        catch (DbOperationException ex) {
                            throw new DbOperationException("Błąd w funkcji TDbLibUnitName.UnitNameWrite błąd przy zapisie nowej jednostki "+ ex.getMessage(), ex);
                        }
                    } else {
                        try {
                            // Updates the active row holding the external id; IsActive 0 here
                            // deactivates it.
                            DbSessionFactory.executeUpdate(aSession, updateByExternalIdSql(), parameters,  "", aAutoTransaction);
                        }
                        catch (DbOperationException ex) {
                            throw new DbOperationException("Błąd w funkcji TDbLibUnitName.UnitNameWrite błąd przy modyfikacji jednostki "+ ex.getMessage(), ex);
                        }
                    }
                }
            } else {
                // Deleted records only need the external id as parameter 1 of the deactivation.
                parameters = new ArrayList<>();
                parameters.add(DbSessionFactory.parameter(1, unitNameExtId));
                DbSessionFactory.executeUpdate(aSession, deactivateByExternalIdSql(), parameters, "", aAutoTransaction);
            }
        } catch (DataAccessException ex) {
            // DataAccessException from reading record fields is wrapped with the common prefix.
            throw new DbOperationException("Błąd w funkcji TDbLibUnitName.UnitNameWrite "+ ex.getMessage(), ex);
        }
    }

    /**
     * Same soft delete as the deleted branch of synchronizeUnitName; the error message carries the
     * external id.
     */
    public static void deleteByExternalId(String aUnitNameExtId, DbTransaction aSession, boolean aAutoTransaction) throws DbOperationException  {
        ArrayList<SqlParameter> parameters = new ArrayList<>();
        parameters.add(DbSessionFactory.parameter(1, aUnitNameExtId));
        try {
            DbSessionFactory.executeUpdate(aSession, deactivateByExternalIdSql(), parameters,  "", aAutoTransaction);
        }
        catch (DbOperationException ex) {
            throw new DbOperationException("DataExchange - usuwanie jednostki miary o extid: "+ aUnitNameExtId + "  "+ ex.getMessage(), ex);
        }
    }

    // Znajduje identyfikator jednostki miary po nazwie
    public static ObjectId findIdByName(String aName, DbTransaction aSession, IdConverter aIdConverter, boolean aAutoTransaction) throws DbOperationException  {
        // Scans the active rows and returns the id of the first whose name matches
        // case-insensitively, or null when none does; aName must not be null.
        try {
            ObjectId unnameId = null;
            ResultCursor resultCursor = null;

            // Opened with autoTransaction false so the commit is left to the finally block.
            resultCursor = readAllUnitNames(aSession, aIdConverter, false);
            while (resultCursor.next()) {

                DataRecord unitNameRec = resultCursor.getRecord();
                // Example: aName "KG" matches a stored "kg" because compareToIgnoreCase returns 0.
                if ((aName.compareToIgnoreCase(unitNameRec.getString("name")) == 0) && (unitNameRec.getBoolean("IsDeleted") == false))  {
                    unnameId = unitNameRec.getObjectId("UnitNameId");
                    break;
                }
            }
            resultCursor.close();
            return unnameId;
        } catch (DbOperationException ex) {
            throw new DbOperationException("DataExchange odczyt wszystkich jednostek miar", ex);
        } catch (DataAccessException ex) {
            throw new DbOperationException("DataExchange odczyt wszystkich jednostek miar", ex);
        } finally {
            // The commit runs after success or failure when aAutoTransaction is set; a commit
            // SQLException replaces any exception already leaving the method.
            if(aAutoTransaction)
                try { aSession.commit(); } catch (java.sql.SQLException ex) { throw new DbOperationException(ex.getMessage(), ex); }
        }
    }

}
