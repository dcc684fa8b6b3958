package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.SQLException;
import java.util.ArrayList;

import pl.com.galnolix.pos72db.WriteMode;
import unnamed.AmountFactory;
import unnamed.CommitException;
import unnamed.ConfigException;
import unnamed.DataAccessException;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataUtils;
import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.DbConnectException;
import unnamed.DbConnection;
import unnamed.DbQueryException;
import unnamed.DbSessionFactory;
import unnamed.DbTransactionException;
import unnamed.DivisionResult;
import unnamed.IdConverter;
import unnamed.NamedQueryHelper;
import unnamed.ObjectId;
import unnamed.ResultCursor;
import unnamed.RowMapper;
import unnamed.SqlParameter;

/**
 * Kontroler bazodanowy dla parametrów konfiguracji punktów sprzedaży.
 * Obsługuje operacje CRUD na grupach punktów sprzedaży i ich parametrach
 * konfiguracyjnych, w tym obsługę listingu zmian przy synchronizacji oraz
 * walidację daty ostatniej aktualizacji.
 *
 * <p>Grupa parametrów (np. "Application") zawiera indeksowane
 * wartości tekstowe rozbite na fragmenty po maksymalnie 255 znaków.
 */
class PosConfigDbController {

    private static String posGroupSelectQuery = "Select PosGroupId,Name,IsActive,Creation,LastUpdate From PosGroup";
    /**
     * Ordering by LastUpdate, then PosGroupId, gives a fixed order for rows that share a
     * timestamp.
     */
    private static String posGroupOrderSuffix = " Order by LastUpdate,PosGroupId";
    private static String configParamSelectQuery = "Select PosGroupId,ParamGroup,ParamName,Ordinal,ParamValue,Creation,LastUpdate From PosConfigParam";
    /**
     * Rows with the same LastUpdate come out grouped by key, then ordered by Ordinal, so each
     * value's chunks stay in sequence.
     */
    private static String configParamOrderSuffix = " Order by LastUpdate, PosGroupId,ParamGroup,ParamName,Ordinal";

    private static IdConverter getIdConverter() {
        return ApplicationContext.idConverter();
    }

    /** Zatwierdza transakcję; przy błędzie wycofuje ją i zgłasza DbTransactionException */
    private static void commitOrThrow(DbConnection connection) throws DbTransactionException {
        try {
            // The isInTransaction check makes this a no-op when no transaction is open, for
            // example after an earlier rollback.
            if (connection.isInTransaction()) {
                connection.commit();
            }
        } catch (SQLException e) {
            rollbackQuietly(connection);
            throw new DbTransactionException(e.getMessage(), e);
        }
        catch (DbConnectException e) {
            rollbackQuietly(connection);
            throw new DbTransactionException(e.getMessage(), e);
        }
    }

    /** Wycofuje transakcję, ignorując wyjątki bazodanowe i wyjątki połączenia */
    private static void rollbackQuietly(DbConnection connection) {
        try {
            if (connection.isInTransaction()) {
                connection.rollback();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        catch (DbConnectException e) {
            e.printStackTrace();
        }
    }

    /** Rozpoczyna transakcję na połączeniu; błąd zamienia na DbTransactionException */
    private static void executeBatch(DbConnection connection)
                                                       throws DbTransactionException {
        try {
            connection.beginTransaction();
        } catch (CommitException e) {
            throw new DbTransactionException(e.getMessage(), e);
        }
        catch (DbConnectException e) {
            throw new DbTransactionException(e.getMessage(), e);
        }
    }

    private static String configValueQuery() {
        // The join returns one row per Pos with this name in the group. Grouping by value, name,
        // group and ordinal folds those duplicates, so each chunk appears once, and ordering by
        // Ordinal restores the original split.
        return "Select PARAMVALUE, ParamName, ParamGroup From PosConfigParam pcp " +
                "Join Pos p On pcp.PosGroupId=p.PosGroupId " +
                "Where p.IsActive = 1 and " +
                "p.Name=? And pcp.ParamGroup=? " +
                "And pcp.ParamName=? group by ParamValue, ParamName, ParamGroup, Ordinal Order by Ordinal";
    }

    // NOTE: Buduje zapytanie z nazwanym parametrem dla każdej grupy parametrów
    private static String buildGroupsQuery(int groupNameCount) {
        String query = "Select ParamGroup, ParamName, ParamValue, Ordinal From PosConfigParam pcp " +
                "Join Pos p On pcp.PosGroupId=p.PosGroupId " +
                "Where p.Name=:dPosName and " +
                "pcp.ParamGroup in (";
        // The placeholder names dParGroup0, dParGroup1, ... must match the names bound in
        // configValuesRead, one per group.
        for (int i=0; i<groupNameCount; i++) {
            if (i > 0) {
                query += ",";
            }
            query += ":dParGroup" + i;
        }
        query += ") " + "Order by ParamGroup, ParamName, Ordinal";
        return query;
    }

    private static String deleteConfigParamSql() {
        return "Delete From PosConfigParam " +
                "Where PosGroupId=( SELECT Min(PosGroupId) FROM Pos WHERE Name = ? AND isActive = 1 ) And " +
                "ParamGroup=? And ParamName=?";
    }

    // NOTE: Kasuje parametry po wzorcu co umozliwia grupowe kasowanie powiązanych parametrów
    private static String deleteConfigParamLikeSql() {
        return "Delete From PosConfigParam " +
                "Where PosGroupId=( SELECT Min(PosGroupId) FROM Pos WHERE Name = ?  AND isActive = 1 ) " +
                "And ParamGroup=? And ParamName like ?";
    }

    private static String insertConfigParamSql() {
        // The group id is Min(PosGroupId) over the active Pos rows with the given name. The delete
        // statements use the same rule, so a write and the delete before it always hit the same
        // group, even when several active Pos rows share the name.
        return "Insert InTo PosConfigParam(PosGroupId,ParamGroup,ParamName,ParamValue,Ordinal," +
                "Creation,LastUpdate) SELECT Min(PosGroupId), ?,?,?,?,getdate(),getdate() FROM Pos WHERE Name = ?  AND isActive = 1";
    }

    /**
     * The order name, group, paramName matches the placeholders of configValueQuery and both
     * name-based deletes.
     */
    private static ArrayList<SqlParameter> configKeyParams(String posname,
                                                           String paramGroup,
                                                           String paramName) {
        ArrayList<SqlParameter> params = new ArrayList<SqlParameter>();
        params.add(DbSessionFactory.parameter(1, posname));
        params.add(DbSessionFactory.parameter(2, paramGroup));
        params.add(DbSessionFactory.parameter(3, paramName));
        return params;
    }

    /**
     * Positions 1 to 4 are group, name, chunk and ordinal, and the POS name is bound last at
     * position 5. insertConfigParamSql puts its value placeholders in the SELECT list before the
     * "Name = ?" filter, so reordering either side breaks the binding.
     */
    private static ArrayList<SqlParameter> configValueParams(String posName, String paramGroup,
                                                             String paramName, String chunk,
                                                             int ordinal) {
        ArrayList<SqlParameter> params = DbSessionFactory.newParameterList();
        params.add(DbSessionFactory.parameter(1, paramGroup));
        params.add(DbSessionFactory.parameter(2, paramName));
        params.add(DbSessionFactory.parameter(3, chunk));
        params.add(DbSessionFactory.parameter(4, ordinal));
        params.add(DbSessionFactory.parameter(5, posName));
        return params;
    }

    // wersje operujące na PosGroupId (a nie po nazwach)
    private static String configValueByIdQuery() {
        return "Select PARAMVALUE, ParamName, ParamGroup From PosConfigParam pcp " +
                "Where pcp.PosGroupId=? And pcp.ParamGroup=? And pcp.ParamName=? Order by Ordinal";
    }

    private static ArrayList<SqlParameter> configKeyParamsById(ObjectId posListId,
                                                               String paramGroup,
                                                               String paramName) throws ConfigException {
        try {
            // idParameterList supplies the id placeholder at position 1; paramGroup and paramName
            // follow at positions 2 and 3.
            ArrayList<SqlParameter> parms = DbSessionFactory.idParameterList(posListId, ApplicationContext.idConverter());
            parms.add(DbSessionFactory.parameter(2, paramGroup));
            parms.add(DbSessionFactory.parameter(3, paramName));
            return parms;
        } catch (DbQueryException e) {
            // Zamienia wyjątek bazodanowy na obsługiwany wyjątek aplikacji
            throw new ConfigException(e.getMessage(), e);
        }
    }

    private static String insertConfigParamByIdSql() {
        return "Insert InTo PosConfigParam(PosGroupId,ParamGroup,ParamName,ParamValue,Ordinal," +
                "Creation,LastUpdate) Values (?,?,?,?,?,getdate(),getdate())";
    }

    private static ArrayList<SqlParameter> configValueParamsById(ObjectId posGroupId,
                                                                 String paramGroup, String paramName,
                                                                 String chunk, int ordinal) throws ConfigException {
        try {
            // The id is at position 1; group, name, chunk and ordinal follow in the column order
            // of insertConfigParamByIdSql.
            ArrayList<SqlParameter> params = DbSessionFactory.idParameterList(posGroupId, ApplicationContext.idConverter());
            params.add(DbSessionFactory.parameter(2, paramGroup));
            params.add(DbSessionFactory.parameter(3, paramName));
            params.add(DbSessionFactory.parameter(4, chunk));
            params.add(DbSessionFactory.parameter(5, ordinal));
            return params;
        }

        // Zamienia wyjątek bazodanowy na obsługiwany wyjątek aplikacji
        catch (DbQueryException e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

    // Data ostatniej aktualizacji grupy parametrów konfiguracji
    private static String posGroupLastUpdateQuery() {
        return "Select LastUpdate from PosGroup Where PosGroupId=?";
    }

    // Data ostatniej aktualizacji pojedynczego parametru konfiguracji
    private static String configLastUpdateQuery() {
        return "Select LastUpdate from PosConfigParam Where PosGroupId=? AND ParamGroup = ? AND ParamName = ?";
    }

    private static String deleteConfigParamByIdSql() {
        return "Delete From PosConfigParam " +
                "Where PosGroupId=? And ParamGroup=? And ParamName=?";
    }

    // NOTE: Kasuje parametry po wzorcu co umozliwia grupowe kasowanie powiązanych parametrów
    private static String deleteConfigParamLikeByIdSql() {
        return "Delete From PosConfigParam " +
                "Where PosGroupId=? And ParamGroup=? And ParamName like ?";
    }

    /** Dzieli tekst na fragmenty o maksymalnej długości */
    private static String[] splitIntoChunks(String paramValue, int maxChunkLength) {

        // A null or empty value yields no chunks, so callers that insert per chunk write no rows
        // for it.
        if (paramValue ==null || paramValue.isEmpty()) {
            return new String[0];
        }

        // The chunk count is the length divided by maxChunkLength, rounded up. Example: length 600
        // with 255 gives 2 remainder 90, so there are 3 chunks: [0,255), [255,510) and [510,600).
        DivisionResult[] dr = AmountFactory.of(paramValue.length()).divideWithRemainder(AmountFactory.of(maxChunkLength));
        if (dr.length==0) return new String[0];

        // dr[0] is the whole count and dr[1] the remainder; a nonzero remainder adds one final,
        // shorter chunk.
        int recCount = dr[0].intValue();
        if (dr[1].intValue()!=0) recCount++;

        // Podziel długi parametr na kawałki o maksymalnej długości
        String[] chunks = new String[recCount];
        for (int i=0; i<chunks.length; i++) {
            int startIndex = i * maxChunkLength;
            int exclusiveEndInt = (i + 1) * maxChunkLength;
            // Only the last chunk can be shorter; its end is clipped to the string length.
            if (exclusiveEndInt > paramValue.length()) {
                exclusiveEndInt = paramValue.length();
            }
            if (startIndex > paramValue.length()) {
                startIndex = paramValue.length();
            }

            chunks[i] = paramValue.substring(startIndex, exclusiveEndInt);
        }
        return chunks;
    }

    private static String paramNotFoundMessage(String paramGroup, String paramName) {
        return "Wystąpił błąd przy odczycie wartości parametru z bazy." +
                " Brak parametru w bazie[" + paramGroup + "/" + paramName + "]";
    }

    private static String buildPosGroupQuery(boolean activePosGroups) {
        String query = posGroupSelectQuery;
        if (activePosGroups) {
            query += " Where IsActive=1";
        }
        query += posGroupOrderSuffix;
        return query;
    }

    private static String buildPosGroupSinceQuery(boolean onlyActive) {
        String query = posGroupSelectQuery;
        if (onlyActive) {
            // ">=" includes rows updated exactly at lastUpdateAt, so a later read from the same
            // date returns them again.
            query += " Where IsActive=1 And LastUpdate>=? ";
        } else {
            query += " Where LastUpdate>=? ";
        }
        query += posGroupOrderSuffix;
        return query;
    }

    private static String buildConfigParamSinceQuery() {
        String query = configParamSelectQuery;
        query += " Where LastUpdate>=? ";
        query += configParamOrderSuffix;
        return query;
    }

    /** Buduje zapytanie INSERT dla PosGroup */
    private static String buildPosGroupInsertSql(final boolean inludePk, final boolean useLastUpdate) {
        String insertSql;
        if (inludePk) {
            // PosGroupId is the last placeholder so posGroupParams can append it after the
            // optional LastUpdate.
            insertSql = "Insert Into PosGroup(Name, IsActive,Creation,LastUpdate,PosGroupId) Values(?,?,?,";
            if (useLastUpdate) {
                insertSql += " ?,?)";
            } else {
                insertSql += " getDate(),?)";
            }
        } else {
            insertSql = "Insert Into PosGroup(Name, IsActive,Creation,LastUpdate) Values(?,?,getdate(),";
            if (useLastUpdate) {
                insertSql += " ?)";
            } else {
                insertSql += " getDate())";
            }
        }
        return insertSql;
    }

    /** Buduje zapytanie UPDATE dla PosGroup */
    private static String buildPosGroupUpdateSql(boolean inludeCreation, boolean useLastUpdate) {
        String updateSql;
        if (inludeCreation) {
            updateSql = "Update PosGroup set Name=?,IsActive=?,Creation=?";
        } else {
            updateSql = "Update PosGroup set Name=?,IsActive=?";
        }
        if (useLastUpdate) {
            updateSql += ",LastUpdate= ? Where PosGroupId=?";
        } else {
            updateSql += ",LastUpdate=getDate() Where PosGroupId=?";
        }
        return updateSql;
    }

    /**
     * Positions follow buildPosGroupInsertSql(true, ...) and buildPosGroupUpdateSql(true, ...):
     * Name, IsActive, Creation, optional LastUpdate, then PosGroupId last. With writePrimaryKey
     * false only Name and IsActive are bound. That matches the insert that fills Creation and
     * LastUpdate with getdate().
     */
    private static ArrayList<SqlParameter> posGroupParams(DataRecord dataRow,
                                                          boolean writePrimaryKey,
                                                          boolean useLastUpdate) {
        ArrayList<SqlParameter> posGroupParams = new ArrayList<SqlParameter>();
        String name = dataRow.getString("Name");
        Boolean isDeleted = dataRow.getBoolean("IsDeleted");
        // IsActive is the inverse of IsDeleted, so a deleted record is written with IsActive 0.
        int isActive = (isDeleted) ? 0 : 1;
        posGroupParams.add(DbSessionFactory.parameter(1, name));
        posGroupParams.add(DbSessionFactory.parameter(2, isActive));
        if (writePrimaryKey) {
            DateSource creation = DateUtils.toDateSource(dataRow.getDate("Creation"));
            ObjectId posGroupId = dataRow.getObjectId("PosGroupId");
            posGroupParams.add(DbSessionFactory.parameter(3, creation));
            if (useLastUpdate) {
                posGroupParams.add(DbSessionFactory.parameter(4, DateUtils.toDateSource(dataRow.getDate("LastUpdate"))));
                // PosGroupId dla parametru 5
                posGroupParams.add(DbSessionFactory.parameter(5, getIdConverter().toDbId(posGroupId)));
            } else {
                // PosGroupId dla parametru 4
                posGroupParams.add(DbSessionFactory.parameter(4, getIdConverter().toDbId(posGroupId)));
            }
        }
        return posGroupParams;
    }

    private static ArrayList<SqlParameter> posGroupParamsWithId(DataRecord dataRow,
                                                          IdConverter posGroupIdConverter,
                                                          boolean writePrimaryKey,
                                                          boolean useLastUpdate) {

        ArrayList<SqlParameter> posGroupParams = posGroupParams(dataRow,
                writePrimaryKey, useLastUpdate);

        // Without the primary key the list from posGroupParams holds only Name and IsActive.
        // LastUpdate (when used) and PosGroupId are therefore appended at positions 3 and 4,
        // matching buildPosGroupUpdateSql(false, ...). With the primary key the list is already
        // complete.
        if (!writePrimaryKey) {
            ObjectId posGroupId = dataRow.getObjectId("PosGroupId");
            if (useLastUpdate) {
                posGroupParams.add(DbSessionFactory.parameter(3, DateUtils.toDateSource(dataRow.getDate("LastUpdate"))));
                posGroupParams.add(DbSessionFactory.parameter(4, posGroupIdConverter.toDbId(posGroupId)));
            } else {
                posGroupParams.add(DbSessionFactory.parameter(3, posGroupIdConverter.toDbId(posGroupId)));
            }
        }
        return posGroupParams;
    }

    /**
     * Odczytuje wartość parametru konfiguracji po nazwie punktu sprzedaży
     *
     * @param connection    aktywne połączenie z bazą
     * @param posName       nazwa punktu sprzedaży
     * @param paramGroup    grupa parametru
     * @param paramName     nazwa parametru
     * @return wartość parametru jako string
     * @throws ConfigException gdy parametr nie istnieje lub wystąpi błąd dostępu
     */
    static String configValueRead(DbConnection connection,
                                 String posName, String paramGroup,
                                 String paramName) throws ConfigException {
        // The connection is closed in finally on every path. The ById readers close it only when
        // closeConnection is set.
        try {
            DataRecord configRow = DbSessionFactory.selectRecord(connection,
                    configValueQuery(),
                    configKeyParams(posName, paramGroup, paramName),
                    new ConfigValueRowMapper(),
                    paramNotFoundMessage(paramGroup, paramName), false);
            String value = configRow.getString("Value");
            return new String(value);
        } catch (DataAccessException e) {
            throw new ConfigException("[PosPremium:TDbLibPosConfig:configValueRead]"
                    + connection.getDescription() + " Wystąpił błąd przy odczycie wartości parametru: "
                    + paramGroup + ", " + paramName);
        } catch (DbQueryException e) {
            throw new ConfigException("[PosPremium:TDbLibPosConfig:configValueRead]"
                    + connection.getDescription() + " Wystąpił błąd przy odczycie wartości parametru: "
                    + paramGroup + ", " + paramName);
        } finally {
            // Zamknij połączenie zawsze
            connection.close();
        }
    }

    static String configValueReadOrNull(DbConnection connection,
                                      String posName,
                                      String paramGroup,
                                      String paramName) throws ConfigException {
        try {
            DataRecord configRow = DbSessionFactory.selectRecordOrNull(connection,
                    configValueQuery(),
                    configKeyParams(posName, paramGroup, paramName),
                    new ConfigValueRowMapper(), false);
            if (configRow == null) {
                return null;
            }
            String value = configRow.getString("Value");
            return new String(value);
        } catch (DataAccessException e) {
            throw new ConfigException("[PosPremium:TDbLibPosConfig:configValueReadOrNull]"
                    + connection.getDescription() + " Wystąpił błąd przy odczycie wartości parametru: "
                    + paramGroup + ", " + paramName);
        } catch (DbQueryException e) {
            throw new ConfigException("[PosPremium:TDbLibPosConfig:configValueReadOrNull]"
                    + connection.getDescription() + " Wystąpił błąd przy odczycie wartości parametru: "
                    + paramGroup + ", " + paramName);
        } finally {
            // Zamknij połączenie zawsze
            connection.close();
        }
    }


    /**
     * Odczytuje wartości parametrów konfiguracji dla grup parametrów
     *
     * @param connection    aktywne połączenie z bazą
     * @param posName       nazwa punktu sprzedaży
     * @param paramGroups   tablica nazw grup parametrów do odczytu
     * @return kursor z wynikami (grupa, nazwa, wartość, ordinal)
     * @throws ConfigException gdy wystąpi błąd dostępu
     */
    static ResultCursor configValuesRead(DbConnection connection,
                                         String posName,
                                         String[] paramGroups) throws ConfigException {
        try {
            String query = buildGroupsQuery(paramGroups.length);
            ArrayList tmpParams = NamedQueryHelper.newParameterList();
            tmpParams.add(NamedQueryHelper.parameter("dPosName", posName));
            for (int i = 0; i < paramGroups.length; i++) {
                tmpParams.add(NamedQueryHelper.parameter("dParGroup" + i, paramGroups[i]));
            }

            return NamedQueryHelper.selectCursor(connection, query,
                    tmpParams, new ConfigValueRowMapper(), true);
        } catch (Throwable e) {
            throw new ConfigException("[PosPremium:TDbLibPosConfig:configValuesRead]"
                    + connection.getDescription() + " Wystąpił błąd przy odczycie wartości parametrów ", e);
        }
    }

    /**
     * Usuwa parametr konfiguracji po nazwie punktu sprzedaży
     *
     * @param con           aktywne połączenie z bazą
     * @param posName       nazwa punktu sprzedaży
     * @param paramGroupVal grupa parametru
     * @param paramName     nazwa parametru
     * @throws ConfigException gdy wystąpi błąd dostępu
     */
    static void deleteConfigParam(DbConnection con, String posName,
                                  String paramGroupVal, String paramName)
            throws ConfigException {
        try {
            DbSessionFactory.executeUpdate(con, deleteConfigParamSql() ,
                    configKeyParams(posName, paramGroupVal,
                            paramName), "", true);
        } catch (DbQueryException e) {
            // Zamienia wyjątek bazodanowy na obsługiwany wyjątek aplikacji
            throw new ConfigException(e.getMessage(), e);
        }
    }

    /**
     * Usuwa parametry konfiguracji po wzorcu nazwy (LIKE) dla punktu sprzedaży
     *
     * @param con           aktywne połączenie z bazą
     * @param posName       nazwa punktu sprzedaży
     * @param paramGroupVal grupa parametru
     * @param paramName     wzorzec nazwy parametru (zostanie dodany %)
     * @throws ConfigException gdy wystąpi błąd dostępu
     */
    static void deleteConfigParamsLike(DbConnection con, String posName,
                                       String paramGroupVal, String paramName)
            throws ConfigException {
        // The name becomes a prefix pattern: "Printer" also removes "Printer2" and "PrinterPort".
        // Any % or _ inside paramName also acts as a LIKE wildcard.
        paramName += "%";
        try {
            DbSessionFactory.executeUpdate(con, deleteConfigParamLikeSql(),
                    configKeyParams(posName, paramGroupVal,
                            paramName), "", true);
        } catch (DbQueryException e) {
            // Zamienia wyjątek bazodanowy na obsługiwany wyjątek aplikacji
            throw new ConfigException(e.getMessage(), e);
        }
    }

    /**
     * Zapisuje wartość parametru konfiguracji dla punktu sprzedaży
     *
     * @param con            aktywne połączenie z bazą
     * @param posName        nazwa punktu sprzedaży
     * @param paramGroupVal  grupa parametru
     * @param paramName      nazwa parametru
     * @param newParamValue  nowa wartość parametru
     * @param closeConnection czy zamknąć połączenie po operacji
     * @throws ConfigException      gdy wystąpi błąd dostępu
     * @throws DbTransactionException gdy wystąpi błąd transakcji
     */
    static void writeConfigValues(DbConnection con, String posName,
                                  String paramGroupVal, String paramName,
                                  String newParamValue, boolean closeConnection)
            throws ConfigException, DbTransactionException {
        try  {
            // The delete and the inserts below share this transaction; a DbQueryException rolls
            // both back.
            executeBatch(con);
            DbSessionFactory.executeUpdate(con, deleteConfigParamSql(),
                        configKeyParams(posName, paramGroupVal,
                                paramName), "", false);

            // Dekompozycja długiej wartości...
            String[] chunks = splitIntoChunks(newParamValue, 255);

            // Ordinals run 0..n-1. A null or empty value inserts nothing, so the delete above
            // leaves the parameter absent, unlike writeConfigValuesById, which stores one empty
            // chunk.
            for (int i = 0; i < chunks.length; i++) {
                // Insert value chunks
                DbSessionFactory.executeUpdate(con, insertConfigParamSql(),
                        configValueParams(posName, paramGroupVal, paramName, chunks[i], i), "", false);
            }

            commitOrThrow(con);
        } catch (DbQueryException e) {
            rollbackQuietly(con);
            throw new ConfigException(e.getMessage(), e);
        } finally {
            if (closeConnection) {
                con.close();
            }
        }
    }

    /**
     * Usuwa parametr konfiguracji po ID grupy punktów sprzedaży
     *
     * @param con            aktywne połączenie z bazą
     * @param posGroupId     ID grupy punktów sprzedaży
     * @param paramGroupVal  grupa parametru
     * @param paramName      nazwa parametru
     * @param closeConnection czy zamknąć połączenie po operacji
     * @throws ConfigException gdy wystąpi błąd dostępu
     */
    static void deleteConfigParamById(final DbConnection con,
                                      final ObjectId posGroupId,
                                      final String paramGroupVal,
                                      final String paramName,
                                      final boolean closeConnection) throws ConfigException {
        try {
            DbSessionFactory.executeUpdate(con, deleteConfigParamByIdSql(),
                    configKeyParamsById(posGroupId, paramGroupVal,
                            paramName), "", false);
        } catch (DbQueryException e) {
            throw new ConfigException(e.getMessage(), e);
        } finally {
            if (closeConnection) {
                con.close();
            }
        }
    }

    /**
     * Usuwa parametry konfiguracji po wzorcu nazwy i ID grupy punktów sprzedaży
     *
     * @param con            aktywne połączenie z bazą
     * @param posGroupId     ID grupy punktów sprzedaży
     * @param paramGroupVal  grupa parametru
     * @param paramName      wzorzec nazwy parametru
     * @param closeConnection czy zamknąć połączenie po operacji
     * @throws ConfigException gdy wystąpi błąd dostępu
     */
    static void deleteConfigParamsLikeById(final DbConnection con,
                                           final ObjectId posGroupId,
                                           final String paramGroupVal,
                                           final String paramName,
                                           final boolean closeConnection) throws ConfigException {
        // Prefix match as in deleteConfigParamsLike; % and _ in paramName act as wildcards.
        String pattern = paramName + "%";
        try {
            DbSessionFactory.executeUpdate(con, deleteConfigParamLikeByIdSql(),
                    configKeyParamsById(posGroupId, paramGroupVal,
                            pattern), "", false);
        } catch (DbQueryException e) {
            throw new ConfigException(e.getMessage(), e);
        }
		finally {
			if (closeConnection) {
				con.close();
			}
		}
    }

    static void writeConfigValuesById(DbConnection con, ObjectId posGroupId,
                                      String paramGroupVal, String paramName,
                                      String newParamValue, boolean closeConnection)
            throws ConfigException, DbTransactionException {

        try  {
            // The delete and all chunk inserts run in the transaction begun here, so a failed
            // insert rolls back the delete too and the old value stays.
            executeBatch(con);

            // Kasuj wszystkie fragmenty dotychczasowej wartości
            DbSessionFactory.executeUpdate(con, deleteConfigParamByIdSql(),
                    configKeyParamsById(posGroupId, paramGroupVal,
                            paramName), "", false);

            String[] chunks = null;
            // A blank or whitespace-only value is stored as one empty chunk with ordinal 0, so the
            // parameter still exists and readConfigValueById finds it. splitIntoChunks would give
            // no chunks for "". The whitespace itself is not kept.
            if (newParamValue == null || newParamValue.trim().length() == 0) {
                // Pustą wartość zapisz jako jeden pusty fragment
                chunks = new String[1];
                chunks[0] = "";
            } else {
                // Dekompozycja długiej wartości...
                chunks = splitIntoChunks(newParamValue, 255);
            }

            // Chunks get ordinals 0..n-1 in order; readers sort by Ordinal to rebuild the value.
            for(int i=0; i<chunks.length; i++) {
                DbSessionFactory.executeUpdate(con, insertConfigParamByIdSql(),
                        configValueParamsById(posGroupId, paramGroupVal, paramName, chunks[i], i), "", false);
            }

            commitOrThrow(con);
        } catch (DbQueryException e) {
            rollbackQuietly(con);
            throw new ConfigException(e.getMessage(), e);
        } finally {
            if (closeConnection) {
                con.close();
            }
        }
    }

    /**
     * Sprawdza czy podana para grupa/nazwa to CardPayment (parametr pomijany przy synchronizacji)
     *
     * @param paramGroup grupa parametru
     * @param paramName  nazwa parametru
     * @return true jeśli to Application.CardPayment
     */
    private static boolean isApplicationCardPayment(String paramGroup, String paramName) {
        boolean isApplicationCardPayment = false;
        // Both group and name are compared ignoring case.
        if (paramGroup.equalsIgnoreCase("Application")
            && paramName.equalsIgnoreCase("CardPayment")) {
            isApplicationCardPayment = true;
        }
        return isApplicationCardPayment;
    }

    /**
     * Zapisuje parametr konfiguracji z weryfikacją daty ostatniej aktualizacji.
     * W trybie REGENERATEDATABASE pomija zapis, gdy parametr w bazie jest
     * nowszy od przekazanego rekordu.
     *
     * @param con            aktywne połączenie z bazą
     * @param dirtyParam     rekord z danymi parametru do zapisu
     * @param writeMode      tryb zapisu (REGENERATEDATABASE, SYNCHRONIZATION)
     * @param closeConnection czy zamknąć połączenie po operacji
     * @throws ConfigException      gdy wystąpi błąd dostępu
     * @throws DbTransactionException gdy wystąpi błąd transakcji
     */
    static void writeConfigParam(DbConnection con,
                                 DataRecord dirtyParam,
                                 WriteMode writeMode,
                                 boolean closeConnection)
            throws ConfigException, DbTransactionException {

        try {

            // Przy trybie regeneracji bazy porównaj daty ostatniej aktualizacji
            if ( writeMode == WriteMode.REGENERATEDATABASE) {
                try {
                    ObjectId posGroupId = dirtyParam.getObjectId("PosGroupId");
                    String paramGroup = dirtyParam.getString("ParamGroup");
                    String paramName = dirtyParam.getString("ParamName");
                    // Same binding as configKeyParamsById: the id at position 1, then group and
                    // name at 2 and 3.
                    ArrayList<SqlParameter> cKP = DbSessionFactory.idParameterList(posGroupId, ApplicationContext.idConverter());
                    cKP.add(DbSessionFactory.parameter(2, paramGroup));
                    cKP.add(DbSessionFactory.parameter(3, paramName));
                    DataRecord lastUpdateRec = DbSessionFactory.selectRecord(con, configLastUpdateQuery(), cKP,
                                                        new LastUpdateRowMapper(), "", false);
                    // Only a strictly later stored date skips the write; on equal dates the
                    // parameter is rewritten. Modes other than REGENERATEDATABASE always write.
                    if (lastUpdateRec.getDate("LastUpdate").after(dirtyParam.getDate("LastUpdate"))) {
                        // jeżeli data ost. zapisu jest późniejsza niż data ostatniej akt. to zapis nie nastąpi
                        if (closeConnection) {
                            con.close();
                        }
                        return;
                    }
                } catch (DbQueryException e) {
                    // brak rekordu w bazie - zapis nastąpi
                }
            }

            ObjectId posGroupId = dirtyParam.getObjectId("PosGroupId");
            String paramGroup = dirtyParam.getString("ParamGroup");
            String paramName = dirtyParam.getString("ParamName");
            String value = dirtyParam.getString("ParamValue");

            // Parametr Application.CardPayment jest pomijany
            if (isApplicationCardPayment(paramGroup, paramName)) {
                if (closeConnection) {
                    con.close();
                }
                return;
            }

            // writeConfigValuesById opens its own transaction for the delete and inserts and
            // handles closeConnection.
            writeConfigValuesById(con, posGroupId,
                    paramGroup, paramName, value, closeConnection);

        } catch (DataAccessException e) {
            // Zamień wyjątek dostępu do bazy na wyjątek aplikacji
            throw new ConfigException(e.getMessage(), e);
        }
    }

    /**
     * Odczytuje wartość parametru konfiguracji po ID grupy punktów sprzedaży
     *
     * @param con            aktywne połączenie z bazą
     * @param posGroupId     ID grupy punktów sprzedaży
     * @param paramGroupVal  grupa parametru
     * @param paramName      nazwa parametru
     * @param closeConnection czy zamknąć połączenie po operacji
     * @return wartość parametru jako string
     * @throws ConfigException gdy parametr nie istnieje lub wystąpi błąd dostępu
     */
    static String readConfigValueById(final DbConnection con, final ObjectId posGroupId,
                                      final String paramGroupVal, final String paramName,
                                      final boolean closeConnection) throws ConfigException {
        try {
            DataRecord configRow = DbSessionFactory.selectRecord(con, configValueByIdQuery(),
                    configKeyParamsById(posGroupId, paramGroupVal,  paramName),
                    new ConfigValueRowMapper(),
                    paramNotFoundMessage(paramGroupVal, paramName), false);

            String value = configRow.getString("Value");
            return new String(value);
        } catch (DataAccessException e) {
            throw new ConfigException("[PosPremium:TDbLibPosConfig:posGroupConfigReadListById]"
                    + con.getDescription() + " Wystąpił błąd przy odczycie wartości parametru "
                    + paramGroupVal + "/" + paramName);
        } catch (DbQueryException e) {
            throw new ConfigException("[PosPremium:TDbLibPosConfig:posGroupConfigReadListById]"
                    + con.getDescription() + " Wystąpił błąd przy odczycie wartości parametru "
                    + paramGroupVal + "/" + paramName);
        } finally {
            if (closeConnection) {
                con.close();
            }
        }
    }

    static DataRecord writePosGroup(DbConnection connection,
                                  DataRecord posGroup,
                                  String userName,
                                  WriteMode reconcileMode,
                                  boolean identityInsert,
                                  boolean closeConnection) throws ConfigException,
            DbTransactionException {
        String insertSQL = null, updateSQL = null;
        ObjectId newId = null;
        boolean recordIsPresent = false;

        try {
            executeBatch(connection);
            newId = posGroup.getObjectId("PosGroupId");

            // An empty id means a new group. The row is inserted with a generated key, and the int
            // returned by executeUpdate is taken as the new PosGroupId.
            if (newId.isEmpty()) {
                insertSQL = buildPosGroupInsertSql(false, false);
                int pk = DbSessionFactory.executeUpdate(connection, insertSQL, posGroupParams(posGroup, false, false), userName, false);
                newId = getIdConverter().toObjectId( pk );
                // The new id is merged into the returned record so the caller gets the stored key.
                DataMap dm = new DataMap();
                dm.put("PosGroupId", newId);
                posGroup = DataUtils.merge( posGroup, dm);
            } else {
                // Only these two modes look up the stored row. A DbQueryException from the lookup
                // is read as "row absent", which leads to an insert with the record's own id.
                if ( reconcileMode == WriteMode.SYNCHRONIZATION_WITH_CHECK ||
                        reconcileMode == WriteMode.REGENERATEDATABASE) {
                    try {
                        ArrayList<SqlParameter> recIdParams = DbSessionFactory.idParameterList(newId, ApplicationContext.idConverter());
                        DataRecord lastUpdateRec = DbSessionFactory.selectRecord(connection,
                                posGroupLastUpdateQuery(), recIdParams, new LastUpdateRowMapper(), "", false);
                        recordIsPresent = true;
                        // Nothing is written only when the stored LastUpdate is strictly later;
                        // equal timestamps still write. The rollback ends the transaction opened
                        // by executeBatch, and finally still closes the connection when asked.
                        if (reconcileMode == WriteMode.REGENERATEDATABASE
                                && lastUpdateRec.getDate("LastUpdate").after(posGroup.getDate("LastUpdate"))) {
                            // jeżeli data ost. zapisu jest późniejsza niż data ostatniej akt. to zapis nie nastąpi
                            rollbackQuietly(connection);
                            return posGroup;
                        }
                    } catch (DbQueryException e) {
                        recordIsPresent = false;
                    }
                }

                // NORMAL mode does no existence check and always updates. Creation is left as is
                // and LastUpdate becomes getDate(). If the id is not in the table, no row changes.
                if ( reconcileMode == WriteMode.NORMAL) {

                    updateSQL = buildPosGroupUpdateSql(false, false);
                    DbSessionFactory.executeUpdate(connection,updateSQL,
                            posGroupParamsWithId(posGroup,
                                    getIdConverter(), false, false), userName, false);
                } else {

                    boolean lastUpdateAvail = false;
                    // In REGENERATEDATABASE the incoming LastUpdate is stored as given instead of
                    // getDate(), so later date comparisons see the source timestamps.
                    if (reconcileMode == WriteMode.REGENERATEDATABASE) {
                        lastUpdateAvail = true;
                    }

                    // In non-NORMAL modes other than the two checked above, recordIsPresent stays
                    // false and the group is inserted with its own id.
                    if (recordIsPresent) {
                        updateSQL = buildPosGroupUpdateSql(true, lastUpdateAvail);
                        DbSessionFactory.executeUpdate(connection, updateSQL,
                                posGroupParamsWithId(posGroup, getIdConverter(),
                                        true, lastUpdateAvail), "", false);
                    } else {
                        insertSQL = buildPosGroupInsertSql(true, lastUpdateAvail);
                        ArrayList<SqlParameter> parms = posGroupParams(posGroup, true, lastUpdateAvail);

                        if (identityInsert) {
                            // SET IDENTITY_INSERT ON lets SQL Server accept an explicit PosGroupId
                            // for an identity column. It is prefixed to the same statement batch
                            // so it applies to this insert.
                            insertSQL = " SET IDENTITY_INSERT PosGroup ON; " + insertSQL + "; SET IDENTITY_INSERT PosGroup OFF";
                        }
                        DbSessionFactory.executeUpdate(connection, insertSQL, parms, "", false);
                    }
                }
            }

            commitOrThrow(connection);
        }
        catch (DbQueryException e) {
            rollbackQuietly(connection);
            e.printStackTrace();
            throw new ConfigException(e.getMessage(), e); // Zamieniamy wyjątek na obsługiwany przez aplikację
        } catch (DataAccessException e) {
            rollbackQuietly(connection);
            throw new ConfigException("[PosPremium:TDbLibPosConfig:posGroupWrite]"
                    + connection.getDescription() + " Wystąpil bląd przy zapisie grupy konfiguracji",e);
        } finally {
            if (closeConnection) {
                connection.close();
            }
        }
        return posGroup;
    }

    /**
     * Odczytuje listę grup punktów sprzedaży
     *
     * @param connection     aktywne połączenie z bazą
     * @param usePosGroups   czy filtrować tylko aktywne grupy
     * @param closeConnection czy zamknąć połączenie po operacji
     * @return kursor z listą grup punktów sprzedaży
     * @throws ConfigException gdy wystąpi błąd dostępu
     */
    static ResultCursor readPosGroups(DbConnection connection,
                                      boolean usePosGroups,
                                      boolean closeConnection)
            throws ConfigException {
        try {
            String query = buildPosGroupQuery(usePosGroups);
            ArrayList<SqlParameter> parms = DbSessionFactory.newParameterList();

            // The connection is not closed here; closeConnection is passed to selectCursor along
            // with the cursor.
            return DbSessionFactory.selectCursor(connection, query, parms,
                    new PosGroupRowMapper(getIdConverter()), closeConnection);
        }
        catch (DbQueryException e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

    /**
     * Odczytuje grupy punktów sprzedaży zmienione od podanej daty
     *
     * @param connection    aktywne połączenie z bazą
     * @param usePosGroups  czy filtrować tylko aktywne grupy
     * @param lastUpdateAt  data ostatniej aktualizacji
     * @return kursor z listą zmienionych grup
     * @throws ConfigException gdy wystąpi błąd dostępu
     */
    static ResultCursor readPosGroupsSince(DbConnection connection,
                                           boolean usePosGroups,
                                           DateSource lastUpdateAt)
                            throws ConfigException {
        try {
            String query = buildPosGroupSinceQuery(usePosGroups);
            ArrayList<SqlParameter> parms = DbSessionFactory.parameterList(lastUpdateAt);

            return DbSessionFactory.selectCursor(connection, query, parms,
                    new PosGroupRowMapper(getIdConverter()), true);
        }
        catch (DbQueryException e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

    /**
     * Odczytuje parametry konfiguracji zmienione od podanej daty
     *
     * @param connection    aktywne połączenie z bazą
     * @param usePosGroups  nieużywane
     * @param lastUpdateAt  data ostatniej aktualizacji
     * @return kursor z listą zmienionych parametrów
     * @throws ConfigException gdy wystąpi błąd dostępu
     */
    static ResultCursor readConfigParamsSince(DbConnection connection,
                                              boolean usePosGroups,
                                              DateSource lastUpdateAt)
            throws ConfigException {
        try {
            String query = buildConfigParamSinceQuery();
            ArrayList<SqlParameter> parms = DbSessionFactory.parameterList(lastUpdateAt);

            return DbSessionFactory.selectCursor(connection, query,
                    parms, new ConfigParamRowMapper(getIdConverter()), true);
        }
        catch (DbQueryException e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

    private static String posGroupCountSinceQuery() {
        return "Select Count(*) as Ile From PosGroup Where LastUpdate>=?";
    }

    private static String configParamCountSinceQuery() {
        return "Select Count(*) as Ile From PosConfigParam Where LastUpdate>=?";
    }

    /**
     * Zlicza grupy punktów sprzedaży zmienione od podanej daty
     *
     * @param connection    aktywne połączenie z bazą
     * @param lastUpdateAt  data ostatniej aktualizacji
     * @return liczba zmienionych grup
     * @throws ConfigException gdy wystąpi błąd dostępu
     */
    static int countPosGroupsSince(DbConnection connection,
                                                             DateSource lastUpdateAt) throws ConfigException {
        String connectionInfo = connection.getDescription();
        try {
            String query = posGroupCountSinceQuery();
            ArrayList<SqlParameter> parms = DbSessionFactory.parameterList(lastUpdateAt);
            DataRecord records = DbSessionFactory.selectRecord(connection, query, parms,
                    DbSessionFactory.columnMapper("Count", "Ile"), "", true);
            return records.getInteger("Count").intValue();
        } catch (DataAccessException e) {
            throw new ConfigException("[TDbLibPosConfig:posGroupCountSinceLastUpdate]"
                    + connectionInfo + "Wystąpił błąd przy odczycie ilości grup konfiguracji w bazie");
        } catch (DbQueryException e) {
            throw new ConfigException("[TDbLibPosConfig:posGroupCountSinceLastUpdate]"
                    + connectionInfo + "Wystąpił błąd przy odczycie ilości grup konfiguracji w bazie");
        }
    }

    /**
     * Zlicza parametry konfiguracji zmienione od podanej daty
     *
     * @param connection    aktywne połączenie z bazą
     * @param lastUpdateAt  data ostatniej aktualizacji
     * @return liczba zmienionych parametrów
     * @throws ConfigException gdy wystąpi błąd dostępu
     */
    static int countConfigParamsSince(DbConnection connection,
                                                                DateSource lastUpdateAt) throws ConfigException {
        String connectionInfo = connection.getDescription();
        try {
            String query = configParamCountSinceQuery();
            ArrayList<SqlParameter> parms = DbSessionFactory.parameterList(lastUpdateAt);
            DataRecord records = DbSessionFactory.selectRecord(connection, query, parms,
                    DbSessionFactory.columnMapper("Count", "Ile"), "", true);
            return records.getInteger("Count").intValue();
        } catch (DataAccessException e) {
            throw new ConfigException("[TDbLibPosConfig:posGroupConfigValueCountSinceLastUpdate]"
                    + connectionInfo + "Wystąpił błąd przy odczycie ilości konfiguracji w bazie");
        } catch (DbQueryException e) {
            throw new ConfigException("[TDbLibPosConfig:posGroupConfigValueCountSinceLastUpdate]"
                    + connectionInfo + "Wystąpił błąd przy odczycie ilości konfiguracji w bazie");
        }
    }

    /**
     * Sprawdza istnienie konfiguracji dla grupy punktów sprzedaży o podanej nazwie
     *
     * @param con            aktywne połączenie z bazą
     * @param posGroupName   nazwa grupy punktów sprzedaży
     * @param closeConnection czy zamknąć połączenie po operacji
     * @return true gdy konfiguracja istnieje
     * @throws ConfigException gdy wystąpi błąd dostępu
     */
    static boolean hasConfigByName(final DbConnection con,
                                     String posGroupName,boolean closeConnection)
                                     throws ConfigException {
        try {
            // This counts by PosGroup.Name, not by Pos.Name as the other name-based methods do.
            // Count(*) always returns one row, with 0 when nothing matches.
            String query = "Select Count(*) as ile From PosConfigParam Where PosGroupId in (Select posgroupid From posgroup where name = ?)";
            ArrayList<SqlParameter> queryParams = DbSessionFactory.parameterList(posGroupName);
            DataRecord rec = DbSessionFactory.selectRecordOrNull(con, query, queryParams, (RowMapper) null, false);
            return rec.getInteger("ile").intValue()  > 0 ? true : false;
        } catch (DataAccessException e) {
            throw new ConfigException("[PosPremium:TDbLibPosConfig:checkConfigByName]"
                    + con.getDescription() + " Wystąpił błąd przy odczycie wartości parametru");
        } catch (DbQueryException e) {
            throw new ConfigException("[PosPremium:TDbLibPosConfig:checkConfigByName]"
                    + con.getDescription() + " Wystąpił błąd przy odczycie wartości parametru");
        } finally {
            if (closeConnection) {
                con.close();
            }
        }
    }

    /**
     * Odczytuje parametry konfiguracji dla PosId i grup parametrów
     *
     * @param paramGroup     tablica nazw grup parametrów
     * @param posId          identyfikator punktu sprzedaży
     * @param posIdConverter konwerter identyfikatorów
     * @param connection     aktywne połączenie z bazą
     * @param closeConnection czy zamknąć połączenie po operacji
     * @return kursor z parametrami konfiguracji
     * @throws ConfigException gdy wystąpi błąd dostępu
     */
    static ResultCursor readConfigParamsByGroups(final String[] paramGroup,
                                                 final ObjectId posId,
                                                 final IdConverter posIdConverter,
                                                 final DbConnection connection,
                                                 final boolean closeConnection)
                                                  throws ConfigException {
        try {
            // The "=" needs the subquery to yield at most one row, so PosId must identify a single
            // Pos.
            String query = "SELECT * FROM PosConfigParam WHERE PosGroupId = (SELECT PosGroupId FROM Pos WHERE PosId = :posid)";
            ArrayList values = NamedQueryHelper.newParameterList();
            // With an empty array no ParamGroup filter is added and every parameter of the group
            // is returned.
            if (paramGroup.length > 0) {
                String part = " AND (";
                for (int pos=0; pos < paramGroup.length; pos++) {
                    // The placeholder names dParGroup0..n-1 must match the names bound in the loop
                    // below.
                    part += " ParamGroup = :dParGroup" + pos;
                    if (pos != paramGroup.length - 1) {
                        part += " OR ";
                    }
                }
                part += ")";
                query += part;
            }
            query += " ORDER BY ParamName,Ordinal";
            values.add(NamedQueryHelper.parameter("posid",posIdConverter.toDbId(posId)));
            for (int pos = 0; pos < paramGroup.length; pos++) {
                values.add(NamedQueryHelper.parameter("dParGroup" + pos, paramGroup[pos]));
            }
            return NamedQueryHelper.selectCursor(connection, query,
                    values, new ConfigParamRowMapper(posIdConverter), false);
        } catch (DataAccessException e) {
            throw new ConfigException(e.getMessage() , e);
        } catch (DbQueryException e) {
            throw new ConfigException(e.getMessage(),e);
        } finally {
            if (closeConnection) {
                connection.close();
            }
        }
    }

    /**
     * Zastępuje parametry konfiguracji (usuwa stare, wstawia nowe)
     *
     * @param newParams      lista nowych parametrów
     * @param oldParams      lista parametrów do usunięcia
     * @param posIdConverter konwerter identyfikatorów
     * @param con            aktywne połączenie z bazą
     * @param closeConnection czy zamknąć połączenie po operacji
     * @throws ConfigException gdy wystąpi błąd dostępu
     */
    static void replaceConfigParams(ArrayList<DataRecord> newParams,
                             ArrayList<DataRecord> oldParams,IdConverter posIdConverter,
                             DbConnection con, boolean closeConnection) throws ConfigException {
        String deleteQuery = "DELETE FROM PosConfigParam WHERE PosGroupId = :pgid "
                + "AND ParamGroup = :paramgroup AND ParamName = :paramName";
        String insertQuery = "INSERT INTO PosConfigParam(PosGroupId,ParamGroup,ParamName,"
                + "ParamValue,Ordinal,Creation, LastUpdate) VALUES(:pgid,:paramgroup,:paramname,"
                + ":paramvalue,:ordinal,GETDATE(),GETDATE())";
        try {

            // All deletes and inserts below run inside this one transaction.
            executeBatch(con);

            for (DataRecord configRow : oldParams) {
                int id = posIdConverter.toDbId(configRow.getObjectId("PosGroupId"));
                ArrayList params = NamedQueryHelper.newParameterList();
                params.add(NamedQueryHelper.parameter("pgid",id));
                params.add(NamedQueryHelper.parameter("ParamGroup",configRow.getString("ParamGroup")));
                params.add(NamedQueryHelper.parameter("ParamName",configRow.getString("ParamName")));
                NamedQueryHelper.executeUpdate(con, deleteQuery, params, "", false);
            }


            // The keys of the new records are deleted as well. Their chunk inserts then replace,
            // rather than add to, chunks already stored under the same key.
            for (DataRecord configRow : newParams) {
                int id = posIdConverter.toDbId(configRow.getObjectId("PosGroupId"));
                ArrayList params = NamedQueryHelper.newParameterList();
                params.add(NamedQueryHelper.parameter("pgid",id));
                params.add(NamedQueryHelper.parameter("ParamGroup",configRow.getString("ParamGroup")));
                params.add(NamedQueryHelper.parameter("ParamName",configRow.getString("ParamName")));
                NamedQueryHelper.executeUpdate(con, deleteQuery, params, "", false);
            }
                    

            // A null or empty ParamValue gives no chunks, so that parameter ends up removed.
            for (DataRecord configRow : newParams) {
                String[] chunks = splitIntoChunks(configRow.getString("ParamValue"), 255);

                // Ordinals restart at 0 for each record, matching the order readers sort by.
                for (int ordinal = 0; ordinal < chunks.length; ordinal++) {
                    int id = posIdConverter.toDbId(configRow.getObjectId("PosGroupId"));
                    ArrayList parms = NamedQueryHelper.newParameterList();
                    parms.add(NamedQueryHelper.parameter("pgid",id));
                    parms.add(NamedQueryHelper.parameter("ParamGroup",configRow.getString("ParamGroup")));
                    parms.add(NamedQueryHelper.parameter("ParamName",configRow.getString("ParamName")));
                    parms.add(NamedQueryHelper.parameter("ParamValue",chunks[ordinal]));
                    parms.add(NamedQueryHelper.parameter("Ordinal",ordinal));
                    NamedQueryHelper.executeUpdate(con, insertQuery, parms, "", false);
                }
            }


            commitOrThrow(con);
        }
		catch (DbQueryException e)
		{
			rollbackQuietly(con);
			throw new ConfigException( e.getMessage(), e );
		}
		catch (DataAccessException e)
		{
			rollbackQuietly(con);
			throw new ConfigException( e.getMessage(), e );
		} catch (DbTransactionException e) {
            throw new ConfigException( e.getMessage(), e );
        } finally {
            if (closeConnection) {
                con.close();
            }
        }

    }

}
