/*
 * Reads and writes point-of-sale terminals in the Pos table, their groups in PosGroup and
 * per-group configuration values in PosConfigParam, using a DbOperator with the IndexedQueries
 * helpers (positional ? parameters) and the NamedQueries helpers (:name parameters). Private
 * builders put SQL text together from boolean flags and parameter lists from DataRecord fields,
 * and the public methods run them and map rows into records or cursors through row mappers. Many
 * methods use the IdConverter kept in a static field, so setIdConverter has to run before them,
 * while others take a converter as an argument. savePos, addPrinter, saveScale, deleteScaleLabels
 * and savePosGroup run their statements between beginTransaction and commitTransaction and roll
 * back on failure. Most methods close the operator when they finish only if closeConnection is
 * true.
 */
package pl.com.galnolix.pos72db;

import java.sql.SQLException;
import java.util.ArrayList;

import unnamed.DataException;
import unnamed.DataRecord;
import unnamed.DatabaseException;
import unnamed.DateTime;
import unnamed.DbOperator;
import unnamed.Decimal;
import unnamed.Decimals;
import unnamed.DuplicateNameException;
import unnamed.IdConverter;
import unnamed.IndexedParam;
import unnamed.IndexedQueries;
import unnamed.MutableDataRecord;
import unnamed.NamedParam;
import unnamed.NamedQueries;
import unnamed.OperatorException;
import unnamed.RecordArray;
import unnamed.RecordCursor;
import unnamed.RecordId;
import unnamed.RecordList;
import unnamed.RecordUtils;
import unnamed.RowMapper;
import unnamed.TransactionException;
import unnamed.ValueType;

public class PosRepository {

    /**
     * Used by every method that calls getIdConverter. It is null until setIdConverter runs, and
     * because it is static, a single assignment changes the converter for all callers in the JVM.
     */
    private static IdConverter idConverter = null;

    private static IdConverter getIdConverter() {
        return idConverter;
    }

    /**
     * Call this before any method that converts ids through getIdConverter, for example listPos,
     * savePos, deletePos, savePrinter or mergePos. Otherwise those methods work with a null
     * converter.
     */
    public static void setIdConverter(IdConverter idConverterActual) {
        idConverter = idConverterActual;
    }

    /**
     * Removes every chunk row of one parameter whatever its Ordinal, so saveConfigParam can
     * rewrite a value that now needs fewer chunks without leaving old rows behind.
     */
    private static String deleteConfigParamSql() {
        String sql;
        sql = "Delete From PosConfigParam Where PosGroupId=? And ParamGroup=? And ParamName=?";
        return sql;
    }

    /**
     * Ordering by Ordinal returns the chunks in the order saveConfigParam wrote them, so
     * getConfigParamValue can append them straight back into one string.
     */
    private static String selectConfigParamSql() {
        String sql;
        sql = "SELECT * From PosConfigParam Where PosGroupId=? And ParamGroup=? And ParamName=? Order by Ordinal";
        return sql;
    }

    /**
     * The five placeholders match the order of buildConfigParamsWithOrdinal: group id, ParamGroup,
     * ParamName, chunk value, ordinal. Both timestamps come from the database's getdate().
     */
    private static String insertConfigParamSql() {
        String sql;
        sql = "Insert InTo PosConfigParam(PosGroupId,ParamGroup,ParamName,ParamValue,Ordinal,Creation,LastUpdate)"
                + " Values (?,?,?,?,?,getdate(),getdate())";
        return sql;
    }

    /**
     * An OperatorException is printed and rethrown as TransactionException, so the caller does not continue.
     */
    private static void beginTransaction(DbOperator operator) throws TransactionException {
        try {
            operator.beginTransaction();
        } catch (OperatorException ex) {
            ex.printStackTrace();
            throw new TransactionException(ex.getMessage(), ex);
        }
    }

    /**
     * Commit failures are printed and rethrown as TransactionException.
     */
    private static void commitTransaction(DbOperator operator) {
        try {
            operator.commit();
        } catch (SQLException ex) {
            ex.printStackTrace();
            throw new TransactionException(ex.getMessage(), ex);
        } catch (OperatorException ex) {
            ex.printStackTrace();
            throw new TransactionException(ex.getMessage(), ex);
        }
    }

    /**
     * Failures are printed and swallowed instead of rethrown, so a rollback called from a catch
     * block cannot replace the exception that caused it.
     */
    private static void rollbackTransaction(DbOperator operator) {
        try {
            operator.rollback();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (OperatorException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the filter from two flags. For example, (true, true) gives "... From Pos Where
     * IsActive=1 And (Type = 0 Or Type is null) Order by LastUpdate" and (false, false) gives no
     * Where at all. Rows always come oldest LastUpdate first.
     */
    private static String selectPosSql(boolean ignoreAppearingInOtherSystems, boolean onlyActive) {
        String sql;
        sql = "Select PosId,PosGroupId,Number,Name,IsActive,Type,Externalid,Creation,LastUpdate"
                + " From Pos";
        if (onlyActive) {
            sql += " Where IsActive=1";
            if (ignoreAppearingInOtherSystems) {
                sql += " And (Type = 0 Or Type is null)";
            }
        } else if (ignoreAppearingInOtherSystems) {
            sql += " Where (Type = 0 Or Type is null)";
        }
        sql += " Order by LastUpdate";
        return sql;
    }

    /**
     * The int type is concatenated into the text instead of bound, so the fragment holds only
     * digits and a possible minus sign. Type and Externalid are filtered on but not selected,
     * which is why listPosByType uses ActivePosMapper rather than PosRecordMapper.
     */
    private static String selectActivePosByTypeSql(int posType) {
        String sql;
        sql = "Select PosId,PosGroupId,Number,Name,IsActive,Creation,LastUpdate From Pos"
                + " Where IsActive=1";
        sql += " And Type = " + posType + " ";
        return sql;
    }

    /**
     * Without onlyActive every group is listed, and no ORDER BY is given, so the row order is
     * whatever the database returns.
     */
    private static String selectPosGroupSql(boolean onlyActive) {
        String sql;
        sql = "Select PosGroupId,Name,IsActive,Creation,LastUpdate"
                + " From PosGroup";
        if (onlyActive) {
            sql += " Where IsActive=1";
        }
        return sql;
    }

    /**
     * The AND is added only when both flags are true, joining the two conditions after the single
     * WHERE. listPosWithGroup passes false for both, so it lists every POS joined to its group.
     */
    private static String selectPosWithGroupSql(boolean onlyActivePos, boolean onlyActiveGroup) {
        String sql = "Select Pos.PosId,Pos.Name,Pos.Number,Pos.Type,pos.IsActive,PosGroup.PosGroupId,PosGroup.name as posGroupName,posgroup.IsActive as posGroupIsActive"
                + " From Pos " + " join PosGroup on Pos.PosGroupId=PosGroup.PosGroupId";
        if (onlyActivePos) {
            sql += " WHERE Pos.IsActive=1 ";
        }
        if (onlyActivePos & onlyActiveGroup) {
            sql += " AND ";
        }
        if (onlyActiveGroup) {
            sql += " posgroup.IsActive=1 ";
        }
        return sql;
    }

    /**
     * getTypeInfo adds the Type and Externalid columns. readPos asks for them, while getPosGroupId
     * and isPosDeleted only need the group id and the active flag.
     */
    private static String selectPosByIdSql(boolean getTypeInfo) {
        String sql;
        if (getTypeInfo) {
            sql = "Select PosId,PosGroupId,Number,Name,IsActive,Type,Externalid,Creation,LastUpdate"
                    + " From Pos";
        } else {
            sql = "Select PosId,PosGroupId,Number,Name,IsActive,Creation,LastUpdate"
                    + " From Pos";
        }
        sql += " Where PosId=?";
        return sql;
    }

    /**
     * Ordering by PosId puts the lowest id first when several rows share a name, which matters to
     * callers that take a single row from the result.
     */
    private static String selectPosByNameSql(boolean getTypeInfo, boolean onyActive) {
        String sql;
        if (getTypeInfo) {
            sql = "Select PosId,PosGroupId,Number,Name,IsActive,Type,Externalid,Creation,LastUpdate"
                    + " From Pos";
        } else {
            sql = "Select PosId,PosGroupId,Number,Name,IsActive,Creation,LastUpdate"
                    + " From Pos";
        }
        sql += " Where Name=?";
        if (onyActive) {
            sql += " AND IsActive =1 ";
        }
        sql += " ORDER BY PosId";
        return sql;
    }

    private static ArrayList<IndexedParam> buildNameParams(String posName) {
        ArrayList<IndexedParam> params = new ArrayList<IndexedParam>();
        params.add(IndexedQueries.param(1, posName));
        return params;
    }

    /**
     * A soft delete: the row stays in Pos with IsActive=0 and a fresh LastUpdate, so the select
     * builders that filter on IsActive=1 stop returning it.
     */
    private static String deactivatePosSql() {
        return "Update Pos set IsActive=0,LastUpdate=getdate()"
                + " Where PosId=?";
    }

    private static String deactivatePosGroupSql() {
        return "Update PosGroup set IsActive=0,LastUpdate=getdate()"
                + " Where PosGroupId=?";
    }

    /**
     * With (false, true), as used for new records, the result is "INSERT INTO Pos
     * (Type,Name,PosGroupId,IsActive,Number,Externalid,Creation,LastUpdate) Values
     * (:Type,:Name,:PosGroupId,:IsActive,:Number,:Externalid,getdate(),getdate())". insertPosId
     * adds posId and binds Creation and LastUpdate from the record instead of getdate(), so the
     * record must carry both fields.
     */
    private static String insertPosSql(boolean insertPosId, boolean save3rdServerInfo) {
        String sql;
        sql = "INSERT INTO Pos (";
        if (save3rdServerInfo) {
            sql += "Type,";
        }
        if (insertPosId) {
            sql += "posId,";
        }
        sql += "Name,PosGroupId,IsActive,Number,Externalid,Creation,LastUpdate)";
        sql += " Values (";
        if (save3rdServerInfo) {
            sql += ":Type,";
        }
        if (insertPosId) {
            sql += ":PosId,";
        }
        sql += ":Name,:PosGroupId,:IsActive,:Number,:Externalid,";
        sql += insertPosId ? ":Creation,:LastUpdate" : "getdate(),getdate()";
        sql += ")";
        return sql;
    }

    private static String insertPosGroupSql() {
        String sql;
        sql = "INSERT INTO PosGroup (Name,IsActive,Creation,LastUpdate)"
                + " Values (:Name,:IsActive,getdate(),getdate())";
        return sql;
    }

    /**
     * With (true, false, false) the result is "Update Pos Set Name = :Name, PosGroupId=
     * :PosGroupId, Type= :Type, LastUpdate=getdate(),IsActive= :IsActive, Number = :Number,
     * Externalid = :Externalid Where PosId= :PosId". updateCreation and updateLastUpdate switch
     * the timestamps to values bound from the record.
     */
    private static String updatePosSql(boolean save3rdServerInfo, boolean updateCreation, boolean updateLastUpdate) {
        String sql;
        sql = "Update Pos Set Name = :Name, PosGroupId= :PosGroupId, ";
        if (save3rdServerInfo) {
            sql += "Type= :Type, ";
        }
        if (updateCreation) {
            sql += "Creation= :Creation, ";
        }
        sql += updateLastUpdate ? "LastUpdate= :LastUpdate," : "LastUpdate=getdate(),";
        sql += "IsActive= :IsActive, Number = :Number, Externalid = :Externalid";
        sql += " Where PosId= :PosId";

        return sql;
    }

    private static String updatePosGroupSql() {
        String sql;
        sql = "Update PosGroup Set Name = :Name, IsActive= :IsActive, LastUpdate=getdate()"
                + " Where PosGroupId= :PosGroupId";
        return sql;
    }

    /**
     * Maps record fields onto the column parameters: PrinterId to PosId, PosPremiumType to Type,
     * and IsActive as the inverse of IsDeleted (true gives 0). PosId is bound only when the id is
     * set, which is the case for updates and for inserts with an explicit id. Creation and
     * LastUpdate are bound only when the record has those fields, which the explicit-timestamp SQL
     * variants need.
     */
    private static ArrayList<NamedParam> buildPosParams(DataRecord posRecord, IdConverter idConverter) {
        ArrayList<NamedParam> params = new ArrayList<NamedParam>();
        RecordId posId = posRecord.getId("PrinterId");
        RecordId posGroupId = posRecord.getId("PosGroupId");

        if (!posId.isEmpty()) {
            params.add(NamedQueries.param("PosId", new Integer(idConverter.toInt(posId))));
        }
        params.add(NamedQueries.param("PosGroupId", new Integer(idConverter.toInt(posGroupId))));
        params.add(NamedQueries.param("Type", posRecord.getInteger("PosPremiumType")));
        params.add(NamedQueries.param("Name", posRecord.getString("Name")));
        params.add(NamedQueries.param("IsActive", posRecord.getBoolean("IsDeleted").booleanValue() ? 0 : 1));
        params.add(NamedQueries.param("Number", posRecord.getInteger("Number")));
        params.add(NamedQueries.param("ExternalId", posRecord.getString("externalId")));
        if (posRecord.hasField("Creation")) {
            params.add(NamedQueries.param("Creation", posRecord.getDate("Creation")));
        }
        if (posRecord.hasField("LastUpdate")) {
            params.add(NamedQueries.param("LastUpdate", posRecord.getDate("LastUpdate")));
        }

        return params;
    }

    /**
     * Same mapping for a group: PosGroupId is bound only when set, so the insert's parameter list
     * has just Name and IsActive.
     */
    private static ArrayList<NamedParam> buildPosGroupParams(DataRecord posRecord, IdConverter idConverter) {
        ArrayList<NamedParam> params = new ArrayList<NamedParam>();
        RecordId id = posRecord.getId("PosGroupId");

        if (!id.isEmpty()) {
            params.add(NamedQueries.param("PosGroupId", new Integer(idConverter.toInt(id))));
        }
        params.add(NamedQueries.param("Name", posRecord.getString("Name")));
        params.add(NamedQueries.param("IsActive", posRecord.getBoolean("IsDeleted").booleanValue() ? 0 : 1));

        return params;
    }

    /**
     * Another name for listPos with the same arguments.
     */
    public static RecordCursor openPos(DbOperator operator, boolean ignoreAppearingInOtherSystems, boolean onlyActive, boolean closeConnection) throws DatabaseException {
        return listPos(operator, ignoreAppearingInOtherSystems, onlyActive, closeConnection);
    }

    /**
     * Returns an open cursor over the rows picked by selectPosSql. closeConnection is passed on to
     * IndexedQueries.query rather than acted on here. A DatabaseException is rewrapped with the
     * same message.
     */
    public static RecordCursor listPos(DbOperator operator, boolean ignoreAppearingInOtherSystems, boolean onlyActive, boolean closeConnection) throws DatabaseException {
        try {
            String sql = selectPosSql(ignoreAppearingInOtherSystems, onlyActive);
            RowMapper mapper = new PosRecordMapper(getIdConverter(), operator);
            return IndexedQueries.query(operator, sql, IndexedQueries.newParams(), mapper, closeConnection);
        } catch (DatabaseException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    /**
     * Lists only active rows whose Type equals the given number, mapped by ActivePosMapper.
     * listScales reads the Id field of these records.
     */
    public static RecordCursor listPosByType(DbOperator operator, int type, boolean closeConnection) throws DatabaseException {
        try {
            String sql = PosRepository.selectActivePosByTypeSql(type);
            RowMapper mapper = new ActivePosMapper(getIdConverter());
            return IndexedQueries.query(operator, sql, IndexedQueries.newParams(), mapper, closeConnection);
        } catch (DatabaseException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    /**
     * Reads one POS with its Type and Externalid columns, using the converter passed in rather
     * than the static one. querySingle receives the error text to report.
     */
    public static DataRecord readPos(DbOperator operator, RecordId posId, IdConverter idConverter, boolean closeConnection) throws DatabaseException {
        try {
            String sql = selectPosByIdSql(true);
            RowMapper mapper = new PosRecordMapper(idConverter, operator);
            return IndexedQueries.querySingle(operator, sql, IndexedQueries.idParams(posId, idConverter), mapper,
                    "Wystąpił błąd podczas odczytu kasy z bazy", closeConnection);
        } catch (DatabaseException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    /**
     * Loads the POS without type columns and returns only its PosGroupId. A DataException raised
     * while reading the field is turned into a DatabaseException.
     */
    public static RecordId getPosGroupId(DbOperator operator, RecordId posId, boolean closeConnection) throws DatabaseException {
        try {
            String sql = selectPosByIdSql(false);
            RowMapper mapper = new PosRecordMapper(getIdConverter(), operator);
            return IndexedQueries.querySingle(operator, sql, IndexedQueries.idParams(posId, getIdConverter()), mapper,
                    "Wystąpił błąd podczas odczytu kasy z bazy", closeConnection).getId("PosGroupId");
        } catch (DatabaseException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (DataException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    /**
     * Returns the IsDeleted field of the record built by PosRecordMapper for that id. saveScale
     * reports this value back to its caller.
     */
    public static boolean isPosDeleted(DbOperator operator, RecordId posId, boolean closeConnection) throws DatabaseException {
        try {
            String sql = selectPosByIdSql(false);
            RowMapper mapper = new PosRecordMapper(getIdConverter(), operator);
            return IndexedQueries.querySingle(operator, sql, IndexedQueries.idParams(posId, getIdConverter()), mapper,
                    "Wystąpił błąd podczas odczytu kasy z bazy", closeConnection).getBoolean("IsDeleted");
        } catch (DatabaseException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (DataException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    /**
     * Looks up a POS by name, optionally only among active rows, and returns the PrinterId field
     * of the mapped record. savePrinter treats a DatabaseException from here as "not found".
     */
    public static RecordId findPrinterIdByName(IdConverter idConverter, DbOperator operator, String posName, boolean posIsActive, boolean closeConnection) throws DatabaseException {
        try {
            String sql = selectPosByNameSql(true, posIsActive);
            RowMapper mapper
                    = new PosRecordMapper(idConverter, operator);
            return IndexedQueries.querySingle(operator, sql,
                    buildNameParams(posName),
                    mapper, "Wystąpił błąd podczas odczytu kasy z bazy", closeConnection).getId("PrinterId");
        } catch (DatabaseException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (DataException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    /**
     * Builds the count query one condition at a time. For example, name "K1", type null,
     * posIdActual 5 and posIsActive true give "... WHERE name = :name AND isActive = 1 AND posid
     * <> :posid" with two bound parameters. Excluding posIdActual lets addPrinter check for a
     * clash with a renamed record without counting the record itself.
     */
    public static int countPosByName(String posName, Integer posPremiumType, Integer posIdActual, boolean posIsActive, DbOperator operator, boolean closeConnection) throws DatabaseException {
        ArrayList<NamedParam> params = new ArrayList<NamedParam>();
        params.add(NamedQueries.param("name", posName));
        String sql = "Select COUNT(posid) as poscount" + " FROM Pos" + " WHERE name = :name";
        if (posIsActive) {
            sql += " AND isActive = 1";
        }

        if (posPremiumType != null) {
            sql += " AND type = :type";
            params.add(NamedQueries.param("type", posPremiumType));
        }
        if (posIdActual != null) {
            sql += " AND posid <> :posid";
            params.add(NamedQueries.param("posid", posIdActual));
        }
        try {
            return NamedQueries.querySingle(operator, sql, params, (RowMapper) null, closeConnection).getInteger("poscount");
        } catch (DatabaseException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (DataException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    /**
     * When throwExceptionWhenEmpty is false, any DatabaseException from the query makes this
     * return null instead, so the caller cannot tell a missing row from another database failure.
     * A DataException is always rethrown.
     */
    public static RecordId findPrinterIdByType(IdConverter idConverter, DbOperator operator, int posPremiumType, boolean closeConnection, boolean throwExceptionWhenEmpty) throws DatabaseException {
        String sql = selectPosByTypeSql();
        try {
            ArrayList<IndexedParam> params = new ArrayList<IndexedParam>();
            params.add(IndexedQueries.param(1, posPremiumType));
            RowMapper mapper = new PosRecordMapper(idConverter, operator);
            return IndexedQueries.querySingle(operator, sql, params, mapper, "Wystąpił błąd podczas odczytu kasy z bazy", closeConnection).getId("PrinterId");
        } catch (DatabaseException ex) {
            if (throwExceptionWhenEmpty) {
                throw new DatabaseException(ex.getMessage(), ex);
            } else {
                return null;
            }
        } catch (DataException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    /**
     * Unlike selectActivePosByTypeSql, this binds the type as a parameter and has no IsActive
     * filter, so inactive rows can match as well.
     */
    private static String selectPosByTypeSql() {
        String sql;
        sql = "Select PosId,PosGroupId,Number,Name,IsActive,Type,Externalid,Creation,LastUpdate"
                + " From Pos"
                + " Where Type=?";
        return sql;
    }

    /**
     * Copies three fields of the matched POS into a new record, with PrinterId renamed to PosId.
     * querySingle is called with true, so the connection is handed over for closing whatever the
     * caller wants.
     */
    public static DataRecord loadPrinter(IdConverter idConverter, DbOperator operator, String posName, boolean posIsActive) throws DatabaseException {
        MutableDataRecord result = new MutableDataRecord();
        try {
            String sql = selectPosByNameSql(true, posIsActive);
            RowMapper mapper
                    = new PosRecordMapper(idConverter, operator);
            DataRecord posRecord = IndexedQueries.querySingle(operator, sql,
                    buildNameParams(posName),
                    mapper, "Wystąpił błąd podczas odczytu kasy z bazy", true);

            result.put("PosId", posRecord.getId("PrinterId"));
            result.put("Number", posRecord.getInteger("Number"));
            result.put("PosPremiumType", posRecord.getInteger("PosPremiumType"));
        } catch (DatabaseException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
        return result;
    }

    private static String selectCountSinceUpdateSql() {
        String sql;
        sql = "Select Count(*) as Ile From Pos"
                + " Where LastUpdate>=?";
        return sql;
    }

    private static String selectCountSql() {
        String sql;
        sql = "Select Count(*) as Ile From Pos";
        return sql;
    }

    /**
     * The column mapper renames the SQL alias Ile to Count, which getInteger then reads. A
     * DataException becomes a DatabaseException carrying the operator description and a fixed
     * message, without the original as its cause.
     */
    public static int countPosSinceLastUpdate(DbOperator operator, DateTime LastUpdate) throws DatabaseException {
        String metaInf = operator.getDescription();
        try {
            String sql = PosRepository.selectCountSinceUpdateSql();
            return IndexedQueries.querySingle(operator, sql, IndexedQueries.dateParams(LastUpdate),
                    IndexedQueries.columnMapper("Count", "Ile"), "", true).getInteger("Count");
        } catch (DataException ex) {
            throw new DatabaseException("[TDbLibOperator:operatorCountSinceLastUpdate]"
                    + metaInf
                    + "Wystąpił błąd przy odczycie ilości kas w bazie");
        } catch (DatabaseException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    /**
     * Counts all rows in Pos, active or not, through the same Ile-to-Count mapping and error
     * handling as countPosSinceLastUpdate.
     */
    public static int countPos(DbOperator operator) throws DatabaseException {
        String metaInf = operator.getDescription();
        try {
            return IndexedQueries.querySingle(operator, selectCountSql(), IndexedQueries.newParams(),
                    IndexedQueries.columnMapper("Count", "Ile"), "", true).getInteger("Count");
        } catch (DataException ex) {
            throw new DatabaseException("[TDbLibOperator:operatorCountSinceLastUpdate]"
                    + metaInf
                    + "Wystąpił błąd przy odczycie ilości kas w bazie");
        } catch (DatabaseException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    /**
     * Rows with LastUpdate at or after the bound date, optionally active only. For example, (true,
     * true) gives "... From Pos WHERE LASTUPDATE>=? AND IsActive=1 Order by LastUpdate".
     */
    private static String selectPosSinceUpdateSql(boolean get3rdserverinfo, boolean onlyActive) {
        String sql;
        if (get3rdserverinfo) {
            sql = "Select PosId,PosGroupId,Number,Name,IsActive,Type,Externalid,Creation,LastUpdate"
                    + " From Pos";
        } else {
            sql = "Select PosId,PosGroupId,Number,Name,IsActive,Creation,LastUpdate"
                    + " From Pos";
        }

        sql += " WHERE LASTUPDATE>=?";
        if (onlyActive) {
            sql += " AND IsActive=1";
        }
        sql += " Order by LastUpdate";
        return sql;
    }

    /**
     * Always asks for the Type and Externalid columns and passes true for closing the connection
     * to the query helper.
     */
    public static RecordCursor listPosSinceUpdate(DbOperator operator, boolean onlyActive, DateTime LastUpdate) throws DatabaseException {
        try {
            String sql = selectPosSinceUpdateSql(true, onlyActive);
            RowMapper mapper = new PosRecordMapper(getIdConverter(), operator);
            return IndexedQueries.query(operator, sql, IndexedQueries.dateParams(LastUpdate), mapper, true);
        } catch (DatabaseException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    /**
     * Used only by savePos to see whether a row with that id exists and how recent it is.
     */
    private static String selectPosLastUpdateSql() {
        return "Select LastUpdate from Pos Where PosId=?";
    }

    /**
     * Inserts or updates one POS inside a transaction and returns the record, with the new
     * PrinterId merged in after an insert. The SaveMode chooses how an existing id is handled:
     * NORMAL always updates, while synchronisation modes first check whether the row exists and
     * may insert it under the given id. identityInsert applies only to that insert-with-id path.
     */
    public static DataRecord savePos(DbOperator operator, DataRecord posRecord, String identityFieldName, SaveMode saveMode, boolean identityInsert, boolean closeConnection) throws DatabaseException, TransactionException {
        boolean get3rdserverinfo = true;
        try {
            beginTransaction(operator);

            // An empty PrinterId means a new terminal. The database generates the id, and the int
            // returned by execute for identityFieldName is converted and merged back into the
            // record.
            RecordId posId = posRecord.getId("PrinterId");
            if (posId.isEmpty()) {
                String sql = insertPosSql(false, get3rdserverinfo);
                int identityValue = NamedQueries.execute(operator, sql, buildPosParams(posRecord, getIdConverter()), identityFieldName, false);
                posId = getIdConverter().toId(identityValue);
                MutableDataRecord modificator = new MutableDataRecord();
                modificator.put("PrinterId", posId);
                posRecord = RecordUtils.merge(posRecord, modificator);
            } else {
                boolean recordExists = false;
                // Only these two modes look the row up. Any other mode than NORMAL skips the
                // lookup, leaves recordExists false and so inserts the row with its given id.
                if (saveMode == SaveMode.SYNCHRONIZATION_WITH_CHECK
                        || saveMode == SaveMode.REGENERATEDATABASE) {
                    DataRecord writtenRecord;
                    try {
                        writtenRecord = IndexedQueries.querySingle(operator, selectPosLastUpdateSql(),
                                IndexedQueries.idParams(posId, getIdConverter()), new LastUpdateMapper(), "", false);
                        recordExists = true;
                        if (saveMode == SaveMode.REGENERATEDATABASE) {
                            // In REGENERATEDATABASE mode a stored row newer than the incoming one
                            // wins: the transaction is rolled back and the record is returned
                            // unsaved. The finally block still closes the operator if requested.
                            if (writtenRecord.getDate("LastUpdate").after(posRecord.getDate("LastUpdate"))) {
                                rollbackTransaction(operator);
                                return posRecord;
                            }
                        }
                    } catch (DatabaseException ex) {
                        // Any failure of the lookup, including a missing row reported by
                        // querySingle, is taken to mean the row does not exist, which leads to an
                        // insert.
                        recordExists = false;
                    }
                }
                // NORMAL updates without checking existence and stamps LastUpdate with getdate(),
                // keeping the stored Creation.
                if (saveMode == SaveMode.NORMAL) {
                    String sql = updatePosSql(get3rdserverinfo, false, false);
                    NamedQueries.execute(operator, sql, buildPosParams(posRecord, getIdConverter()), "", false);
                } else {
                    // Synchronisation updates copy Creation from the record. Only
                    // REGENERATEDATABASE also copies LastUpdate, so a plain synchronisation marks
                    // the row as changed now.
                    boolean updateLastUpdate = saveMode == SaveMode.REGENERATEDATABASE;
                    if (recordExists) {
                        String sql = updatePosSql(get3rdserverinfo, true, updateLastUpdate);

                        NamedQueries.execute(
                                operator,
                                sql,
                                buildPosParams(posRecord, getIdConverter()),
                                "",
                                false);
                    } else {
                        String sql = insertPosSql(true, get3rdserverinfo);
                        if (identityInsert == true) {
                            // SET IDENTITY_INSERT is SQL Server syntax that allows an explicit
                            // value in the table's identity column. It is switched off again in
                            // the same batch so later inserts get generated ids.
                            sql = " SET IDENTITY_INSERT pos ON; " + sql + "; SET IDENTITY_INSERT pos OFF";
                        }

                        NamedQueries.execute(
                                operator,
                                sql,
                                buildPosParams(posRecord, getIdConverter()),
                                "",
                                false);
                    }
                }
            }
            commitTransaction(operator);
            return posRecord;
        } catch (TransactionException ex) {
            ex.printStackTrace();
            rollbackTransaction(operator);
            throw ex;
        } catch (DatabaseException ex) {
            ex.printStackTrace();
            rollbackTransaction(operator);
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (DataException ex) {
            ex.printStackTrace();
            rollbackTransaction(operator);
            throw new DatabaseException("[PosPremium:TDbLibOperator:posPrinterWrite]"
                    + operator.getDescription()
                    + " Wystąpił błąd podczas zapisywania kasy do bazy");
        } finally {
            if (closeConnection) {
                operator.close();
            }
        }
    }

    /** A POS saved as edited (SaveMode.NORMAL): a new one without PrinterId. */
    public static DataRecord savePos(DataRecord posRecord, DbOperator operator, String identityFieldName, boolean closeConnection) throws DatabaseException, TransactionException {
        return savePos(operator, posRecord, identityFieldName, SaveMode.NORMAL, false, closeConnection);
    }

    /**
     * Deactivates the row rather than deleting it, runs without a transaction, and closes the
     * operator afterwards if asked, even when the update fails.
     */
    public static void deletePos(DbOperator operator, RecordId posId, boolean closeConnection) throws DatabaseException {
        try {
            String sql = deactivatePosSql();
            IndexedQueries.execute(operator, sql, IndexedQueries.idParams(posId, getIdConverter()), "", false);
        } catch (DatabaseException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (closeConnection) {
                operator.close();
            }
        }
    }

    /**
     * Returns the PosGroupId of the first active group the database lists, or throws a
     * DatabaseException when no group is active.
     */
    private static RecordId findFirstActivePosGroupId(DbOperator operator, String posName) throws DatabaseException {
        RecordId result = null;
        RecordCursor query = listPosGroups(true, operator, false);
        try {
            // The loop stops as soon as one id is read, so only the first row is used.
            while (result == null && query.next()) {
                result = query.getRecord().getId("PosGroupId");
            }
            query.close();
            if (result == null) {
                throw new DatabaseException("Brak aktywnej grupy kas.");
            }
        } catch (DataException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * Deactivates every other POS with the same name and Type 0, keeping posId as the one active
     * row. savePrinter calls it right after renaming a printer.
     */
    static void deactivateDuplicatePos(DbOperator operator, String posName, RecordId posId) throws DatabaseException {

        String sql = deactivateDuplicatePosSql();

        ArrayList<IndexedParam> params = new ArrayList<IndexedParam>();
        params.add(IndexedQueries.param(1, posName));
        params.add(IndexedQueries.param(2, new Integer(0)));
        try {
            params.add(IndexedQueries.param(3, new Integer(getIdConverter().toInt(posId))));
        } catch (DataException ex) {
            ex.printStackTrace();
            throw new DatabaseException(ex.getLocalizedMessage(), ex);
        }
        IndexedQueries.execute(operator, sql, params, "", false);

    }

    private static String deactivateDuplicatePosSql() {
        return "UPDATE Pos SET IsActive=0 , LastUpdate = getdate() WHERE Name = ? AND Type = ? AND PosId<> ? ";
    }

    private static String insertPrinterSql() {
        return "Insert InTo Pos(Name,PosGroupId,IsActive,Number,Creation,LastUpdate,Type)"
                + " Values (?,?, ?,?,getdate(),getdate(),?)";
    }

    private static String updatePosNameNumberSql() {
        return "UPDATE Pos Set Name = ?,Number = ?, IsActive = ?, LastUpdate = getdate() WHERE PosId= ? ";
    }

    /**
     * Upserts a printer row by name with no transaction. It first looks for an active POS named
     * posName, then under alternativePosName. If one is found, it sets the name, number and
     * IsActive=1 and deactivates its same-name duplicates; otherwise it inserts a new active row
     * with Type 0 in the first active group. Any DataException becomes a DatabaseException.
     */
    public static void savePrinter(DbOperator operator, String alternativePosName, String posName, int number, String posGroupName, boolean isActive, boolean closeConnection) throws DatabaseException {
        try {
            RecordId posId = null;
            boolean posFound = true;
            try {

                posId = PosRepository.findPrinterIdByName(getIdConverter(), operator, posName, true, false);
            } catch (DatabaseException ex) {
                posFound = false;
            }
            // The second lookup runs whenever the first gave no id (null after an exception), or
            // gave an empty id while an alternative name is set. posFound is reset so only the
            // second lookup's outcome counts.
            if (posId == null
                    || (posId.isEmpty()
                    && alternativePosName != null
                    && alternativePosName.length() > 0)) {
                posFound = true;
                try {
                    posId = PosRepository.findPrinterIdByName(getIdConverter(), operator, alternativePosName, true, false);
                } catch (DatabaseException ex) {
                    posFound = false;
                }
            }
            // Reaching the update needs both a lookup that did not throw and a non-null id.
            if (posFound == true && posId != null) {
                ArrayList<IndexedParam> params = new ArrayList<IndexedParam>();

                params.add(IndexedQueries.param(1, posName));
                params.add(IndexedQueries.param(2,
                        new Integer(number)));
                params.add(IndexedQueries.param(3,
                        new Integer(1)));
                params.add(IndexedQueries.param(
                        4, new Integer(getIdConverter().toInt(posId))));
                String sql = updatePosNameNumberSql();
                try {
                    IndexedQueries.execute(operator, sql, params, "", false);
                } catch (DatabaseException ex) {
                    throw new DatabaseException("Blad przy zapisie drukarki do bazy", ex);
                }

                // Runs as a separate statement after the update, so if it fails the renamed row
                // stays saved.
                deactivateDuplicatePos(operator, posName, posId);
            } else {
                // The insert path. Parameters 1 to 5 follow insertPrinterSql: name, group,
                // IsActive=1, number, Type=0. Creation and LastUpdate come from getdate().
                ArrayList<IndexedParam> params = new ArrayList<IndexedParam>();
                params.add(IndexedQueries.param(1, posName));
                try {
                    RecordId poPosGroupId = PosRepository.findFirstActivePosGroupId(operator, posGroupName);
                    try {
                        params.add(IndexedQueries.param(2, new Integer(getIdConverter().toInt(poPosGroupId))));
                    } catch (DataException ex) {
                        throw new DatabaseException("Blad przy zapisie drukarki do bazy", ex);
                    }
                } catch (DatabaseException ex) {
                    throw new DatabaseException("Blad przy zapisie drukarki do bazy", ex);
                }
                params.add(IndexedQueries.param(3, 1));
                params.add(IndexedQueries.param(4,
                        new Integer(number)));
                params.add(IndexedQueries.param(5, new Integer(0)));
                String sql = insertPrinterSql();
                try {
                    IndexedQueries.execute(operator, sql, params, "", false);
                } catch (DatabaseException ex) {
                    throw new DatabaseException("Blad przy zapisie drukarki do bazy", ex);
                }
            }
        } catch (DataException ex) {
            throw new DatabaseException("Blad przy zapisie drukarki do bazy", ex);
        } finally {
            if (closeConnection) {
                operator.close();
            }
        }
    }

    /**
     * Saves a POS only if its name is not already used by another active POS. The name checks run
     * before the transaction starts, and every failure after them is rolled back and rethrown as a
     * DatabaseException. The returned record carries the generated PrinterId after an insert.
     */
    public static DataRecord addPrinter(
            DataRecord posRecord,
            DbOperator operator,
            String identityFieldName,
            boolean closeConnection) throws DuplicateNameException, DatabaseException {
        try {
            DataRecord result;
            RecordId posId = posRecord.getId("PrinterId");
            // A new record clashes with any active POS of that name, so a count above zero raises
            // DuplicateNameException before anything is written.
            if (posId.isEmpty()) {
                int posFound;
                posFound = PosRepository.countPosByName(posRecord.getString("name"), null, null, true, operator, false);
                if (posFound > 0) {
                    throw new DuplicateNameException(posRecord.getString("name"));
                }
            }

            // For an existing record, the id is passed as posIdActual so the record itself is left
            // out of the count; only another active POS with the same name is a clash.
            if (posId.isEmpty() == false) {
                Integer type = new Integer(getIdConverter().toInt(posId));
                int posFound = PosRepository.countPosByName(posRecord.getString("name"), null, type, true, operator, false);
                if (posFound > 0) {
                    throw new DuplicateNameException(posRecord.getString("name"));
                }
            }

            boolean get3rdserverinfo = true;
            // The insert or update follows the same paths as savePos in NORMAL mode.
            beginTransaction(operator);

            if (posId.isEmpty()) {
                String sql = insertPosSql(false, get3rdserverinfo);
                int identityValue = NamedQueries.execute(operator, sql, buildPosParams(posRecord, getIdConverter()), identityFieldName, false);
                posId = getIdConverter().toId(identityValue);
                MutableDataRecord modificator = new MutableDataRecord();
                modificator.put("PrinterId", posId);
                posRecord = RecordUtils.merge(posRecord, modificator);
            } else {
                String sql = updatePosSql(get3rdserverinfo, false, false);
                NamedQueries.execute(operator, sql, buildPosParams(posRecord, getIdConverter()), "", false);
            }
            commitTransaction(operator);
            result = posRecord;
            return result;
        } catch (TransactionException ex) {
            rollbackTransaction(operator);
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (DatabaseException ex) {
            rollbackTransaction(operator);
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (DataException ex) {
            rollbackTransaction(operator);
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (closeConnection) {
                operator.close();
            }
        }
    }

    /**
     * Matches an incoming POS against existing active rows of its type, without a transaction, and
     * inserts it only when nothing matches. It returns null when a match was found or when the
     * incoming POS is inactive; otherwise it returns a record describing the new row. A match
     * first needs the same ExternalId and Number, then falls back to the same Number, in which
     * case the row's ExternalId is updated.
     */
    public static DataRecord mergePos(DataRecord posRecord, DbOperator operator, String identityFieldName, boolean closeConnection) throws DatabaseException {
        MutableDataRecord result = new MutableDataRecord();
        try {
            Integer posId = null;
            Integer existingPosNumber = null;
            String sql = null;
            ArrayList<NamedParam> params = NamedQueries.newParams();
            params.add(NamedQueries.param("type", posRecord.getInteger("type")));
            params.add(NamedQueries.param("isactive", 1));
            params.add(NamedQueries.param("externalid", posRecord.getString("externalid")));

            sql = "SELECT Posid, Number FROM Pos" + " WHERE Type = :type" + " AND IsActive = :isactive" + " AND ExternalId = :externalid"
                    + " ORDER BY Posid";

            Integer posNumber = posRecord.getInteger("number");
            // Number 999 widens the search to Type 1 as well. For example, an incoming type 3 with
            // number 999 matches rows of Type 3 or Type 1.
            if (posNumber.intValue() == 999) {
                params.add(NamedQueries.param("type2", 1));
                sql = "SELECT Posid, Number FROM Pos" + " WHERE (Type = :type OR Type = :type2)" + " AND IsActive = :isactive"
                        + " AND ExternalId = :externalid" + " ORDER BY Posid";
            }
            RowMapper mapper = NamedQueries.columnMapper("Posid", "Posid");
            RecordCursor query = NamedQueries.query(operator, sql, params, (RowMapper) null, false);
            // Only the first row, the one with the lowest Posid, is kept along with its Number.
            while (query.next() && posId == null) {
                DataRecord record = query.getRecord();
                posId = RecordUtils.toInteger(record.getValue("posid"));
                existingPosNumber = record.getInteger("number");
            }

            query.close();
            // An ExternalId match whose stored Number differs is dropped, so the number lookup
            // below decides instead.
            if (posId != null && posRecord.getInteger("number").compareTo(existingPosNumber) != 0) {
                posId = null;
            }

            // Fallback match on type and number. The first match gets the incoming ExternalId
            // written to it and the method returns null without inserting.
            if (posId == null) {
                sql = "SELECT Posid FROM Pos" + " WHERE Type = :type" + " AND IsActive = :isactive" + " AND Number = :number"
                        + " ORDER BY Posid";

                params = NamedQueries.newParams();
                params.add(NamedQueries.param("type", posRecord.getInteger("type")));
                params.add(NamedQueries.param("isactive", 1));
                params.add(NamedQueries.param("number", posRecord.getInteger("number")));
                if (posRecord.getInteger("number").intValue() == 999) {
                    params.add(NamedQueries.param("type2", 1));
                    sql = "SELECT Posid FROM Pos" + " WHERE (Type = :type OR Type = :type2)" + " AND IsActive = :isactive"
                            + " AND Number = :number" + " ORDER BY Posid";
                }
                query = NamedQueries.query(operator, sql, params, mapper, false);
                while (query.next() && posId == null) {
                    Integer record = query.getRecord().getInteger("posid");
                    posId = record;
                }
                query.close();

                if (posId != null) {
                    sql = "UPDATE Pos" + " SET ExternalId = :externalId" + " WHERE PosId = :posid";
                    ArrayList<NamedParam> params2 = NamedQueries.newParams();
                    params2.add(NamedQueries.param("posid", posId));
                    params2.add(NamedQueries.param("ExternalId", posRecord.getString("externalId")));
                    NamedQueries.execute(operator, sql, params2, "", false);
                    return null;
                }

            }

            if (posId != null) {
                return null;
            }

            // An inactive incoming POS with no match is not created.
            if (posRecord.getBoolean("IsActive") == false) {
                return null;
            }

            // A new POS always goes into the first active group returned by listPosGroups.
            Integer posGroupId = null;
            query = listPosGroups(true, operator, false);
            while (query.next() && posGroupId == null) {
                RecordId recordId = query.getRecord().getId("PosGroupId");
                posGroupId = getIdConverter().toInt(recordId);
            }

            query.close();

            // The insert parameters are added to the list built for the number lookup, and
            // insertPosSql(false, true) takes Type explicitly with getdate() timestamps.
            params.add(NamedQueries.param("PosGroupId", posGroupId));
            params.add(NamedQueries.param("Type", posRecord.getInteger("Type")));
            params.add(NamedQueries.param("Name", posRecord.getString("Name")));
            params.add(NamedQueries.param("IsActive", posRecord.getBoolean("IsActive").booleanValue() ? 1 : 0));
            params.add(NamedQueries.param("Number", posRecord.getInteger("Number")));
            params.add(NamedQueries.param("ExternalId", posRecord.getString("externalId")));

            sql = insertPosSql(false, true);
            int identityValue = -1;
            identityValue = NamedQueries.execute(operator, sql, params, identityFieldName, false);
            // The returned record uses the field names of PosRecordMapper records: PrinterId,
            // PosGroupId, PosPremiumType and IsDeleted as the inverse of IsActive.
            result.put("PrinterId", getIdConverter().toId(identityValue));
            result.put("PosGroupId", getIdConverter().fromId(posGroupId));
            result.put("PosPremiumType", posRecord.getInteger("type"));
            result.put("Name", posRecord.getString("Name"));
            result.put("ExternalId", posRecord.getString("ExternalId"));
            result.put("Number", posRecord.getInteger("Number"));
            result.put("IsDeleted", Boolean.valueOf(!posRecord.getBoolean("IsActive").booleanValue()));
        } catch (DatabaseException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (DataException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (closeConnection) {
                operator.close();
            }
        }

        return result;
    }

    /**
     * Another name for listPosGroups with the same arguments.
     */
    public static RecordCursor openPosGroups(boolean onlyActive, DbOperator operator, boolean closeConnection) throws DatabaseException {
        return listPosGroups(onlyActive, operator, closeConnection);
    }

    /** The active groups. */
    public static RecordCursor openPosGroupsSimple(DbOperator operator, boolean closeConnection) throws DatabaseException {
        return listPosGroups(true, operator, closeConnection);
    }

    /**
     * The query itself is opened with false, and closeConnection is handled only in this method's
     * finally block.
     */
    public static RecordCursor listPosGroups(boolean onlyActive, DbOperator operator, boolean closeConnection) throws DatabaseException {
        try {
            String sql = selectPosGroupSql(onlyActive);

            RowMapper mapper
                    = new PosGroupMapper(getIdConverter());
            return IndexedQueries.query(operator, sql, IndexedQueries.newParams(),
                    mapper, false);
        } catch (DatabaseException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (closeConnection) {
                operator.close();
            }
        }
    }

    /**
     * Every POS joined to its group, with no active filter on either side, mapped by
     * PosWithGroupMapper.
     */
    public static RecordCursor listPosWithGroup(DbOperator operator, boolean closeConnection) throws DatabaseException {
        try {
            String sql = selectPosWithGroupSql(false, false);
            RowMapper mapper
                    = new PosWithGroupMapper(getIdConverter());
            return IndexedQueries.query(operator, sql, IndexedQueries.newParams(),
                    mapper, closeConnection);
        } catch (DatabaseException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    /**
     * Builds a scale record from a POS row, with Name reported as ScaleType, plus a Params list of
     * one ParamName and ParamValue pair per parameter of the POS's group. Both inner reads keep
     * the connection open so it can be closed once here.
     */
    public static DataRecord readScaleConfig(RecordId posId, DbOperator operator, IdConverter idConverter, boolean closeConnection) throws DatabaseException {
        try {
            DataRecord scaleRecord = readPos(operator, posId, idConverter, false);
            MutableDataRecord result = new MutableDataRecord();
            result.put("Id", scaleRecord.getId("PrinterId"));
            result.put("Number", scaleRecord.getInteger("Number"));
            result.put("ScaleType", scaleRecord.getString("Name"));
            // Each parameter becomes one entry, ordered by ParamName; the chunks of a split value
            // are joined in Ordinal order.
            RecordCursor query = listConfigParams(posId, idConverter, operator, false);
            RecordArray configParams = new RecordArray(ValueType.STRUCT);
            MutableDataRecord param = null;
            while (query.next()) {
                DataRecord record = query.getRecord();
                if (param != null && param.getString("ParamName").equals(record.getString("ParamName"))) {
                    param.put("ParamValue", param.getString("ParamValue") + record.getString("ParamValue"));
                    continue;
                }
                param = new MutableDataRecord();
                param.put("ParamName", record.getString("ParamName"));
                param.put("ParamValue", record.getString("ParamValue"));
                configParams.add(param);
            }
            query.close();
            result.put("Params", configParams);
            return result;

        } finally {
            if (closeConnection) {
                operator.close();
            }
        }
    }

    /**
     * For each active POS of the given type, reads its group's parameters through a second cursor
     * on the same operator and keeps only ClassName, matched case-insensitively. If several rows
     * match, the last one read wins; a scale without one gets no ClassName field.
     */
    public static RecordList listScales(DbOperator operator, int scaleType, IdConverter idConverter) throws DatabaseException {
        RecordArray scales = new RecordArray(ValueType.STRUCT);
        RecordCursor query = listPosByType(operator, scaleType, false);
        while (query.next()) {
            DataRecord record = query.getRecord();
            MutableDataRecord scale = new MutableDataRecord();
            scale.put("Id", new Integer(idConverter.toInt(record.getId("Id"))));
            RecordCursor query2 = listConfigParams(record.getId("Id"), idConverter, operator, false);
            while (query2.next()) {
                DataRecord record2 = query2.getRecord();
                if (record2.getString("ParamName").compareToIgnoreCase("ClassName") == 0) {
                    scale.put("ClassName", record2.getString("ParamValue"));
                }
            }
            scales.add(scale);
            query2.close();
        }
        query.close();
        return scales;
    }

    /**
     * Creates or updates a scale and its LabelScale parameters in one transaction. An existing
     * scale updates name and number, then rewrites each listed parameter in its current group. A
     * new scale first gets its own PosGroup named after its number, then a POS of the given type
     * in that group. It returns Id and IsDeleted; failures roll back and are rethrown unchanged.
     */
    public static DataRecord saveScale(DataRecord scaleRecord, int scaleType, DbOperator operator, String AutoIncrementField, IdConverter idConverter, boolean closeConnection) throws DatabaseException, TransactionException, DataException {
        try {
            beginTransaction(operator);
            MutableDataRecord result = null;
            // An existing scale needs an Id field that is present, non-null and not empty.
            // Anything else creates a new group and POS.
            if (scaleRecord.hasField("Id") == true && scaleRecord.getId("Id") != null && !scaleRecord.getId("Id").isEmpty()) {
                ArrayList<NamedParam> params = new ArrayList<NamedParam>();
                params.add(NamedQueries.param("Name", scaleRecord.getString("ScaleType")));
                params.add(NamedQueries.param("Number", scaleRecord.getInteger("Number")));
                params.add(NamedQueries.param("PosId", idConverter.toInt(scaleRecord.getId("Id"))));
                String sql = "UPDATE Pos SET Name=:Name , Number=:Number, LastUpdate= getDate() WHERE PosId=:PosId";
                NamedQueries.execute(operator, sql, params, "", false);

                // These reads run on the same operator inside the open transaction, with
                // closeConnection false so the transaction survives.
                RecordId posGroupId = getPosGroupId(operator, scaleRecord.getId("Id"), false);

                boolean isDeleted = isPosDeleted(operator, scaleRecord.getId("Id"), false);
                result = new MutableDataRecord();
                int posGroupIdInt = idConverter.toInt(posGroupId);

                RecordList params2 = scaleRecord.getList("Params");
                DataRecord param2;
                for (int i = 0; i < params2.size(); i++) {
                    param2 = (DataRecord) params2.get(i);
                    // Each parameter is stored per group, not per POS, so scales in the same group
                    // share values. Parameters missing from the list are left as they were.
                    saveConfigParam(operator, posGroupIdInt,
                            "LabelScale", param2.getString("ParamName"), param2.getString("ParamValue"), false);
                }
                commitTransaction(operator);
                result.put("Id", scaleRecord.getId("Id"));
                result.put("IsDeleted", Boolean.valueOf(isDeleted));
            } else {
                ArrayList<NamedParam> params = new ArrayList<NamedParam>();
                String sql = "";

                // The new group's name is the scale number as text. For example, number 7 gives a
                // group named "7".
                params.add(NamedQueries.param("Name", "" + scaleRecord.getInteger("number")));
                params.add(NamedQueries.param("IsActive", 1));
                sql = insertPosGroupSql();
                int posGroupId = NamedQueries.execute(operator, sql, params, AutoIncrementField, false);

                params = new ArrayList<NamedParam>();
                params.add(NamedQueries.param("PosGroupId", posGroupId));
                params.add(NamedQueries.param("Type", scaleType));
                params.add(NamedQueries.param("Name", scaleRecord.getString("ScaleType")));
                params.add(NamedQueries.param("IsActive", 1));
                params.add(NamedQueries.param("Number", scaleRecord.getInteger("Number")));
                // A new scale gets an empty ExternalId and is active from the start.
                params.add(NamedQueries.param("ExternalId", ""));
                sql = insertPosSql(false, true);

                int identityValue = NamedQueries.execute(operator, sql, params, AutoIncrementField, false);

                RecordList params2 = scaleRecord.getList("Params");
                DataRecord param2;
                for (int i = 0; i < params2.size(); i++) {
                    param2 = (DataRecord) params2.get(i);
                    saveConfigParam(operator, posGroupId, "LabelScale", param2.getString("ParamName"), param2.getString("ParamValue"), false);
                }

                result = new MutableDataRecord();
                result.put("Id", idConverter.toId(identityValue));
                result.put("IsDeleted", Boolean.valueOf(false));

                commitTransaction(operator);

            }
            return result;
        } catch (IndexOutOfBoundsException ex) {
            rollbackTransaction(operator);
            throw ex;
        } catch (DataException ex) {
            rollbackTransaction(operator);
            throw ex;
        } catch (DatabaseException ex) {
            rollbackTransaction(operator);
            throw ex;
        } catch (TransactionException ex) {
            // Rethrown without rollback. This catch also receives a TransactionException from the
            // commit call.
            throw ex;
        } finally {
            if (closeConnection) {
                operator.close();
            }
        }
    }

    /**
     * Deletes, in one transaction, every LabelScale parameter named in the record's Params list
     * from the scale's group. Names not in the list stay untouched.
     */
    public static void deleteScaleLabels(DataRecord scaleRecord, DbOperator operator, IdConverter idConverter, boolean closeConnection) throws DatabaseException, TransactionException, DataException {
        try {
            beginTransaction(operator);

            RecordId posGroupId = getPosGroupId(operator, scaleRecord.getId("Id"), false);

            int posGroupIdInt = idConverter.toInt(posGroupId);
            RecordList params = scaleRecord.getList("Params");
            for (int i = 0; i < params.size(); i++) {
                String paramName = ((DataRecord) params.get(i)).getString("ParamName");
                PosRepository.deleteConfigParam(operator, posGroupIdInt, "LabelScale", paramName, false);
            }
            commitTransaction(operator);

        } catch (IndexOutOfBoundsException ex) {
            rollbackTransaction(operator);
            throw ex;
        } catch (DataException ex) {
            rollbackTransaction(operator);
            throw ex;
        } catch (DatabaseException ex) {
            rollbackTransaction(operator);
            throw ex;
        } catch (TransactionException ex) {
            throw ex;
        } finally {
            if (closeConnection) {
                operator.close();
            }
        }
    }

    /**
     * Inserts a group when PosGroupId is empty and returns the record with the generated id merged
     * in; otherwise it updates name and active flag. Every failure is rolled back and rethrown as
     * a DatabaseException.
     */
    public static DataRecord savePosGroup(DataRecord posGroupRecord, DbOperator operator, String identityFieldName, boolean closeConnection) throws DatabaseException {
        try {
            beginTransaction(operator);

            DataRecord result;
            if (posGroupRecord.getId("PosGroupId").isEmpty()) {
                String sql = insertPosGroupSql();

                int identityValue = NamedQueries.execute(operator, sql,
                        buildPosGroupParams(posGroupRecord, getIdConverter()),
                        identityFieldName, false);
                RecordId posGroupId = getIdConverter().toId(identityValue);
                MutableDataRecord modificator = new MutableDataRecord();
                modificator.put("PosGroupId", posGroupId);
                result = RecordUtils.merge(posGroupRecord, modificator);
            } else {
                String sql = updatePosGroupSql();
                NamedQueries.execute(operator, sql, buildPosGroupParams(posGroupRecord, getIdConverter()), "", false);
                result = posGroupRecord;
            }
            commitTransaction(operator);
            return result;
        } catch (TransactionException ex) {
            rollbackTransaction(operator);
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (DatabaseException ex) {
            rollbackTransaction(operator);
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (DataException ex) {
            rollbackTransaction(operator);
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (closeConnection) {
                operator.close();
            }
        }
    }

    /**
     * Soft-deletes a group by setting IsActive=0. Its Pos rows and configuration parameters are
     * not changed.
     */
    public static void deactivatePosGroup(DbOperator operator, RecordId posGroupId, boolean closeConnection) throws DatabaseException {
        try {
            String sql = deactivatePosGroupSql();
            IndexedQueries.execute(operator, sql, IndexedQueries.idParams(posGroupId, getIdConverter()), "", false);
        } catch (DatabaseException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (closeConnection) {
                operator.close();
            }
        }
    }

    /**
     * Positional parameters 1 to 3 for the key of a parameter: group id, ParamGroup, ParamName.
     * Both the delete and the select use them in that order.
     */
    private static ArrayList<IndexedParam> buildConfigParams(
            int posGroupId,
            String paramGroup,
            String paramName) {
        ArrayList<IndexedParam> params = IndexedQueries.newParams();
        params.add(
                IndexedQueries.param(
                1,
                posGroupId));
        params.add(
                IndexedQueries.param(
                2,
                paramGroup));
        params.add(
                IndexedQueries.param(
                3,
                paramName));
        return params;
    }

    /**
     * Adds the chunk value and its ordinal as parameters 4 and 5, in the order of
     * insertConfigParamSql.
     */
    private static ArrayList<IndexedParam> buildConfigParamsWithOrdinal(
            int posGroupId,
            String paramGroup,
            String paramName,
            String paramValue,
            int ordinal) {
        ArrayList<IndexedParam> params = IndexedQueries.newParams();
        params.add(
                IndexedQueries.param(
                1,
                posGroupId));
        params.add(
                IndexedQueries.param(
                2,
                paramGroup));
        params.add(
                IndexedQueries.param(
                3,
                paramName));
        params.add(
                IndexedQueries.param(
                4,
                paramValue));
        params.add(
                IndexedQueries.param(
                5,
                ordinal));
        return params;
    }

    // The value is stored as consecutive rows of at most 255 characters, numbered by Ordinal.
    public static void saveConfigParam(DbOperator operator,
            int posGroupId,
            String paramGroup,
            String paramName,
            String paramValue, boolean closeConnection) throws DatabaseException {
        try {
            // Deleting first makes this a replace: a value that once needed three chunks and now
            // needs one leaves no stale rows. It runs without its own transaction, so saveScale
            // wraps it in one.
            IndexedQueries.execute(operator, deleteConfigParamSql(),
                    buildConfigParams(
                    posGroupId,
                    paramGroup,
                    paramName),
                    "", false);
            String[] ordinalsList = null;
            // A blank or whitespace-only value is stored as one row with an empty string, so the
            // key still exists. A null value fails here when trim is called on it.
            if (paramValue.trim().length() == 0) {
                ordinalsList = new String[1];
                ordinalsList[0] = "";
            } else {
                // For example, a 600-character value becomes chunks of 255, 255 and 90 characters
                // with Ordinals 0, 1 and 2.
                ordinalsList = splitString(paramValue, 255);
            }
            for (int i = 0;
                    i < ordinalsList.length;
                    i++) {
                IndexedQueries.execute(operator, insertConfigParamSql(),
                        buildConfigParamsWithOrdinal(
                        posGroupId,
                        paramGroup,
                        paramName,
                        ordinalsList[i],
                        i),
                        "", false);
            }
        } finally {
            if (closeConnection) {
                operator.close();
            }
        }
    }

    /**
     * Removes all chunk rows of one key. It is the same delete saveConfigParam runs first, without
     * the re-insert.
     */
    static void deleteConfigParam(DbOperator operator,
            int posGroupId,
            String paramGroup,
            String paramName, boolean closeConnection) throws DatabaseException {
        try {
            IndexedQueries.execute(operator, deleteConfigParamSql(),
                    buildConfigParams(
                    posGroupId,
                    paramGroup,
                    paramName),
                    "", false);
        } finally {
            if (closeConnection) {
                operator.close();
            }
        }
    }

    // Splits the value into consecutive chunks of at most the given length.
    private static String[] splitString(
            String value,
            int length) {
        String result[] = null;
        Decimal number = Decimals.valueOf(value.length());
        Decimal part = Decimals.valueOf(length);
        // Integer division gives the number of full chunks, and a non-zero remainder adds one
        // more. For example, 600 and 255 give [2, 90], so size 3, while 510 gives [2, 0], so size
        // 2. An empty value gives a zero-length array.
        Decimal wynik[] = number.divideAndRemainder(part);
        int size = wynik[0].intValue();
        if (wynik[1].intValue() != 0) {
            size++;
        }
        result = new String[size];
        for (int i = 0;
                i < result.length;
                i++) {
            int start = i * length;
            int end = start + length;
            int size2 = value.length();
            // Only the last chunk can reach past the end of the string, and it is cut to the
            // remaining length.
            if (end > size2) {
                end = size2;
            }
            if (start > size2) {
                start = size2;
            }
            result[i] = value.substring(start, end);
        }
        return result;
    }

    /**
     * Finds the group through a subquery on the POS id and lists all its parameters, ordered by
     * ParamName and then Ordinal. readScaleConfig relies on that order to join chunks of the same
     * name.
     */
    static RecordCursor listConfigParams(RecordId posId, IdConverter idConverter, DbOperator operator, boolean closeConnection) throws DatabaseException {
        try {
            String sql;
            sql = "SELECT * FROM PosConfigParam" + " WHERE PosGroupId = (SELECT PosGroupId FROM Pos"
                    + " WHERE PosId = :posid" + ")";
            ArrayList<NamedParam> params = NamedQueries.newParams();
            sql += " ORDER BY ParamName,Ordinal";
            params.add(NamedQueries.param("posid", idConverter.toInt(posId)));
            return NamedQueries.query(operator, sql, params, new ConfigParamMapper(idConverter), false);
        } finally {
            if (closeConnection) {
                operator.close();
            }
        }
    }

    /**
     * Reads one parameter of a group and returns its chunks joined into the full value.
     * closeConnection goes both to the query helper and to this method's finally block.
     */
    public static String getConfigParamValue(
            DbOperator operator,
            int posGroupId,
            String paramGroup,
            String paramName,
            IdConverter idConverter, boolean closeConnection) throws DatabaseException {
        try {
            RecordCursor params = null;
            String result = "";
            params = IndexedQueries.query(operator,
                    selectConfigParamSql(),
                    buildConfigParams(
                    posGroupId,
                    paramGroup,
                    paramName),
                    new ConfigParamMapper(idConverter),
                    closeConnection);
            // The chunks are joined in the order the rows come. With no matching row the result is
            // an empty string.
            while (params.next() == true) {
                DataRecord param = params.getRecord();
                result += param.getString("ParamValue");
            }
            params.close();
            return result;
        } finally {
            if (closeConnection) {
                operator.close();
            }
        }
    }
}
