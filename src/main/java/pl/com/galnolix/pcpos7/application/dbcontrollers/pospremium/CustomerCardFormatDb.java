/*
 * Reads and writes rows of the CustomerCardFormat table. Private builders supply the SQL text,
 * buildParameters fills placeholders 1–8, and CustomerCardFormatMapper turns result rows into
 * records. Deletes are soft: they set isActive to 0 and refresh LastUpdate. By-id lookups
 * therefore still find a deleted row, while the active list hides it. writeCardFormat chooses
 * insert or update from its WriteMode and from whether the id already exists, and
 * writeCardFormatExternal does the same keyed on ExternalId. Most methods take a commitTransaction
 * flag and close the session in finally when it is true, so passing false leaves the session open
 * for further calls.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;

import pl.com.galnolix.pos72db.WriteMode;
import unnamed.ConfigException;
import unnamed.DataAccessException;
import unnamed.DataExchangeException;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DatabaseException;
import unnamed.DateSource;
import unnamed.DbConnection;
import unnamed.DbSessionFactory;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.NamedQueryHelper;
import unnamed.ObjectId;
import unnamed.RecordList;
import unnamed.ResultCursor;
import unnamed.RowMapper;
import unnamed.SqlParameter;

public class CustomerCardFormatDb
{

    /**
     * Soft-delete statement: the row stays in the table with isActive 0. LastUpdate moves to the
     * database server's current time, so the change is picked up by the since-last-update queries.
     */
    private static String getDeactivateQuery()
    {
        return "UPDATE CustomerCardFormat SET isActive=0, LastUpdate=getdate() "
                + " WHERE  CardFormatId = ? ";
    }

    /**
     * Matches on CardFormatId whatever isActive holds, so readCardFormat and existsCardFormat also
     * see soft-deleted rows.
     */
    private static String getSelectByIdQuery()
    {
        return "SELECT"
                + " *"
                + " FROM"
                + " CustomerCardFormat"
                + " WHERE"
                + " CardFormatId= ? ";
    }

    private static String getSelectAllQuery()
    {
        return "SELECT * FROM  CustomerCardFormat";
    }

    /**
     * Appends a WHERE clause to the select-all text; readCardFormatList uses it so rows with
     * isActive 0 are left out.
     */
    private static String getSelectActiveQuery()
    {
        return getSelectAllQuery() + " Where isActive =1 ";
    }

    /**
     * The eight placeholders follow the order in which buildParameters numbers them. Creation and
     * LastUpdate come from getdate(), and every row inserted this way starts active.
     */
    private static String getInsertQuery()
    {
        return "INSERT INTO CustomerCardFormat ("
                + " Name,"
                + " Mask,"
                + " CustomerCode,"
                + " Discount,"
                + " Prefix,"
                + " ExpireDate,"
                + " CodeType,"
                + " ControlDigit,"
                + " Creation,"
                + " LastUpdate,"
                + "  isActive"
                + ") VALUES "
                + "(?,?,?,?,?,?,?,?, getdate(), getdate(),  1 ) ";
    }

    /**
     * Same eight leading placeholders plus a ninth for Externalid at the end, matching the
     * parameter list writeCardFormatExternal builds.
     */
    private static String getInsertWithExternalIdQuery()
    {
        return "INSERT INTO CustomerCardFormat ("
                + " Name,"
                + " Mask,"
                + " CustomerCode,"
                + " Discount,"
                + " Prefix,"
                + " ExpireDate,"
                + " CodeType,"
                + " ControlDigit,"
                + " Creation,"
                + " LastUpdate,"
                + "  isActive "
                + ", Externalid"
                + ") VALUES "
                + "(?,?,?,?,?,?,?,?, getdate(), getdate(),  1 ,?) ";
    }

    /**
     * Both forms take Creation at placeholder 9 and isActive at the last placeholder. With true,
     * LastUpdate is also a parameter (10) and isActive moves to 11; with false, getDate() sets
     * LastUpdate and isActive is 10. Example: SYNCHRONIZATION passes false and supplies ten
     * parameters.
     */
    private static String getInsertWithCreationQuery(boolean changeCreationDateMode)
    {
        if (changeCreationDateMode) {
            return "INSERT INTO CustomerCardFormat "
                    + "( Name, Mask, CustomerCode, Discount, Prefix, ExpireDate, CodeType, ControlDigit, "
                    + "Creation, LastUpdate ,isActive) "
                    + "VALUES "
                    + "(?,?,?,?,?,?,?,?, ?, ?, ?) ";
        } else {
            return "INSERT INTO CustomerCardFormat "
                    + "( Name, Mask, CustomerCode, Discount, Prefix, ExpireDate, CodeType, ControlDigit, "
                    + "Creation, LastUpdate ,isActive) "
                    + "VALUES "
                    + "(?,?,?,?,?,?,?,?, ?, getDate(), ?) ";
        }
    }

    /**
     * isActive comes before CardFormatId here, the same order getUpdateQuery uses (SET isActive,
     * then WHERE CardFormatId). This lets writeCardFormat build one list with isActive at 9 and
     * the id at 10 and send it to either statement.
     */
    private static String getInsertWithIdQuery()
    {
        return "INSERT INTO CustomerCardFormat ( "
                + "Name,"
                + " Mask,"
                + " CustomerCode,"
                + " Discount, "
                + "Prefix, "
                + "ExpireDate, "
                + "CodeType, "
                + "ControlDigit,"
                + " isActive, "
                + "CardFormatId ,"
                + " Creation, "
                + "LastUpdate "
                + ") VALUES "
                + "(?,?,?,?,?,?,?,?,?,?, getdate(), getdate()) ";
    }

    private static String getUpdateQuery()
    {
        return "UPDATE CustomerCardFormat SET Name=?,Mask=?,CustomerCode=?,"
                + "Discount=?,Prefix=?,ExpireDate=?,"
                + "CodeType=?,ControlDigit=?, isActive= ?, LastUpdate= getdate() "
                + "WHERE CardFormatId = ? ";
    }

    /**
     * Leaves isActive untouched, so an update by ExternalId neither deactivates nor reactivates a
     * row.
     */
    private static String getUpdateByExternalIdQuery()
    {
        return "UPDATE CustomerCardFormat SET Name=?,Mask=?,CustomerCode=?,"
                + "Discount=?,Prefix=?,ExpireDate=?,"
                + "CodeType=?,ControlDigit=?,  LastUpdate= getdate() "
                + "WHERE ExternalId = ? ";
    }

    /**
     * Mirrors getInsertWithCreationQuery. With true it takes LastUpdate at 9, isActive at 10 and
     * the id at 11. With false, getDate() sets LastUpdate and it takes isActive at 9 and the id at
     * 10.
     */
    private static String getUpdateWithLastUpdateQuery(boolean changeLastUpdateDate)
    {
        if (changeLastUpdateDate) {
            return "UPDATE CustomerCardFormat SET Name=?,Mask=?,CustomerCode=?,"
                    + "Discount=?,Prefix=?,ExpireDate=?,"
                    + "CodeType=?,ControlDigit=?, LastUpdate=?, isActive= ? "
                    + "WHERE CardFormatId = ? ";
        } else {
            return "UPDATE CustomerCardFormat SET Name=?,Mask=?,CustomerCode=?,"
                    + "Discount=?,Prefix=?,ExpireDate=?,"
                    + "CodeType=?,ControlDigit=?, LastUpdate=getDate(), isActive= ? "
                    + "WHERE CardFormatId = ? ";
        }
    }

    /**
     * The count column is aliased Ile; countFormatsSinceLastUpdate maps that alias to the field
     * name Count.
     */
    private static String getCountSinceLastUpdateQuery()
    {
        return "Select "
                + "Count(*) as Ile "
                + "From CustomerCardFormat "
                + "Where "
                + "LastUpdate>=?";
    }

    /**
     * The comparison is inclusive, so a row whose LastUpdate equals the given moment is returned.
     * Inactive rows are included too, and the mapper marks them IsDeleted.
     */
    private static String getSelectSinceLastUpdateQuery()
    {
        return getSelectAllQuery() + " WHERE LastUpdate>=?";
    }

    /**
     * Maps record keys onto placeholders 1–8, which every insert and update here shares. Code goes
     * to CustomerCode, Date to ExpireDate and Control to ControlDigit. Discount and Date are sent
     * as strings and CodeType as an integer. Callers append any further parameters starting at 9.
     */
    private static ArrayList<SqlParameter> buildParameters(DataRecord params)
    {
        ArrayList<SqlParameter> result = new ArrayList<SqlParameter>();
        result.add(DbSessionFactory.param(1, params.getString("Name")));
        result.add(DbSessionFactory.param(2, params.getString("Mask")));
        result.add(DbSessionFactory.param(3, params.getString("Code")));
        result.add(DbSessionFactory.param(4, params.getString("Discount")));
        result.add(DbSessionFactory.param(5, params.getString("Prefix")));
        result.add(DbSessionFactory.param(6, params.getString("Date")));
        result.add(DbSessionFactory.param(7, params.getInteger("CodeType")));
        result.add(DbSessionFactory.param(8, params.getString("Control")));
        return result;
    }

    /**
     * Returns a cursor over every row changed at or after dateSource, mapped without the external
     * id; database failures become ConfigException with the original as cause.
     */
    public static ResultCursor readFormatsSinceLastUpdate(DbConnection session, DateSource dateSource, IdConverter converter, boolean commitTransaction)
            throws ConfigException
    {
        try {
            ArrayList<SqlParameter> params = new ArrayList<SqlParameter>();
            params.add(DbSessionFactory.param(1, dateSource));
            // The query's own flag is false; closing the session is left to the finally block
            // below.
            return DbSessionFactory.query(session, getSelectSinceLastUpdateQuery(), params,
                                      new CustomerCardFormatMapper(false, converter), false);

        } catch (DatabaseException e) {
            throw new ConfigException(e.getMessage(), e);
        } finally {
            if (commitTransaction) {
                session.close();
            }
        }
    }

    /**
     * Counts with the same inclusive LastUpdate predicate as readFormatsSinceLastUpdate, so for a
     * given moment both see the same set of rows. The session description is read before the try
     * so it can go into the error messages.
     */
    static int countFormatsSinceLastUpdate(DbConnection session, DateSource lastUpdate, boolean commitTransaction)
            throws ConfigException
    {
        String nazwaProcedury = session.getDescription();
        try {
            // columnMapper renames the SQL alias Ile to Count, which is the key read on the next
            // line.
            DataRecord countDataRecord = DbSessionFactory.readRecord(session, getCountSinceLastUpdateQuery(),
                                                            DbSessionFactory.dateParams(lastUpdate),
                                                            DbSessionFactory.columnMapper("Count", "Ile"),
                                                            "",
                                                            false);
            return countDataRecord.getInteger("Count");
        } catch (DataAccessException e) {
            throw new ConfigException("[TDbLibDiscount:discountLevelCountSinceLastUpdate]" + nazwaProcedury + "Wystąpił błąd przy odczycie ilości poziomow rabatow w bazie");
        } catch (DatabaseException e) {
            throw new ConfigException("[TDbLibDiscount:discountLevelCountSinceLastUpdate]" + nazwaProcedury + "Wystąpił błąd przy odczycie ilości poziomów rabatów w bazie");
        } finally {
            if (commitTransaction) {
                session.close();
            }
        }
    }

    /**
     * Soft-deletes one row by CardFormatId. The id is converted with the converter from
     * ApplicationContext rather than one passed in, and the session is never closed here.
     */
    public static DataRecord deleteCardFormat(DbConnection session, ObjectId id)
            throws ConfigException
    {
        // An id for which isNull() is true is rejected before any SQL runs.
        if (id.isNull()) {
            throw new ConfigException("Usunięcie formatu karty jest niemozliwe, identyfikator na wartość null");
        }
        try {
            boolean transactionMode = false;
            DbSessionFactory.executeUpdate(session, getDeactivateQuery(), DbSessionFactory.idParams(id, ApplicationContext.getIdConverter()), "", transactionMode);

            // NOTE: return DataRecord where only field 'isDeleted' is TRUE
            DataMap result = new DataMap();
            result.put("CardFormatId", id);
            result.put("IsDeleted", new Boolean(true));
            return result;
        } catch (DatabaseException e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

    /**
     * A missing row raises ConfigException here, whereas existsCardFormat returns false. A null id
     * throws NullPointerException at the isNull() check.
     */
    public static DataRecord readCardFormat(DbConnection session, ObjectId id, IdConverter converter, boolean commitTransaction)
            throws ConfigException
    {
        DataRecord userData = null;

        if (id.isNull()) {
            throw new ConfigException("Nieprawidłowa wartość identyfikatora: null");
        }
        try {
            // commitTransaction is forwarded to findFirst rather than handled in a finally block
            // here.
            userData = DbSessionFactory.findFirst(session, getSelectByIdQuery(),
                                          DbSessionFactory.idParams(id, converter),
                                          new CustomerCardFormatMapper(false, converter),
                                          commitTransaction);

        } catch (DatabaseException e) {
            throw new ConfigException(e.getMessage(), e);
        }
        // A null from findFirst means no row has this id, active or not.
        if (userData == null) {
            throw new ConfigException("Format karty o id =" + id.toString() + " nie został znaleziony w bazie");
        } else {
            return userData;
        }
    }

    /**
     * Checks for null before isNull(), so a null id gives ConfigException rather than
     * NullPointerException. Inactive rows also count as existing.
     */
    public static boolean existsCardFormat(DbConnection session, ObjectId id, IdConverter converter)
            throws ConfigException
    {
        if (id == null || id.isNull()) {
            throw new ConfigException("Nieprawidłowa wartość identyfikatora: null");
        }
        try {
            // Passes false where readCardFormat forwards commitTransaction, so no caller flag
            // reaches this check; writeCardFormat calls it on the session it is still using.
            DataRecord userData = DbSessionFactory.findFirst(session, getSelectByIdQuery(),
                                                     DbSessionFactory.idParams(id, converter),
                                                     new CustomerCardFormatMapper(false, converter),
                                                     false);
            if (userData == null) {
                return false;
            } else {
                return true;
            }
        } catch (DatabaseException e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

    /**
     * Returns only active formats, mapped without the external id.
     */
    public static ResultCursor readCardFormatList(DbConnection session, boolean commitTransaction, IdConverter converter)
            throws ConfigException
    {
        try {
            ResultCursor cursor = DbSessionFactory.query(session, getSelectActiveQuery(),
                                                     DbSessionFactory.newParams(),
                                                     new CustomerCardFormatMapper(false, converter),
                                                     commitTransaction);

            return cursor;
        } catch (DatabaseException e) {
            // On a database error the session is closed whatever commitTransaction says, and only
            // then is the exception wrapped.
            session.close();
            throw new ConfigException("[TDbLibCustomerCardForamt::customerCardFromatReadListForBuffer]"
                    + " Błąd podczas odczytu listy formatów kart",
                                      e);
        }
    }

    /**
     * Tylko do eksportu - nic tu nie tłumaczymy
     */
    public static RecordList exportCardFormatList(DbConnection session, boolean commitTransaction)
            throws ConfigException
    {
        DataList list = new DataList(FieldType.STRUCT);
        try {
            // Unlike readCardFormatList, this exports every row, active or not, in CardFormatId
            // order.
            String query = "select "
                    + "c.*, c.ExternalId as CardFormatExtId, "
                    + "c.CustomerCode as Code "
                    + "from CustomerCardFormat c "
                    + "order by CardFormatId";
            // With a null RowMapper the rows keep their database column names, and the loop reads
            // those names directly.
            ResultCursor cursor = NamedQueryHelper.query(session, query,
                                                     NamedQueryHelper.newParams(), (RowMapper) null, false);

            while (cursor.next()) {
                DataRecord row = cursor.getRecord();
                DataMap data = new DataMap();
                data.put("CardFormatId", row.getInteger("CardFormatId"));
                // The external id is exported under CardFormatExtId, the key
                // writeCardFormatExternal reads on the way in.
                data.put("CardFormatExtId", row.getString("ExternalId"));
                data.put("Name", row.getString("Name"));
                data.put("Mask", row.getString("Mask"));
                data.put("Code", row.getString("CustomerCode"));
                data.put("Discount", row.getString("Discount"));
                data.put("Prefix", row.getString("Prefix"));
                data.put("Date", row.getString("ExpireDate"));
                data.put("CodeType", row.getInteger("CodeType"));
                data.put("Control", row.getString("ControlDigit"));
                // IsActive is exported as the raw integer, not turned into an IsDeleted boolean as
                // the mapper does.
                data.put("IsActive", row.getInteger("IsActive"));
                list.add(data);
            }

            cursor.close();

        } catch (Throwable e) {
            throw new ConfigException("[TDbLibCustomerCardForamt::customerCardFromatReadListForExport]"
                    + " Błąd podczas odczytu listy formatów kart",
                                      e);
        } finally {
            if (commitTransaction) {
                session.close();
            }
        }
        return list;
    }

    /**
     * Inserts or updates one format according to mode and returns a record that echoes the written
     * fields with the resulting id.
     */
    public static DataRecord writeCardFormat(DbConnection session, DataRecord record, WriteMode mode, boolean commitTransaction, IdConverter converter)
            throws ConfigException
    {
        // Every statement below gets false as its flag; only the finally block reacts to
        // commitTransaction.
        boolean standardTransaction = false;
        ObjectId generatedId = null;

        DataMap result = null;
        try {
            switch (mode) {
                case NORMAL: {
                    // A record without this key, or with an id for which isNull() is true, takes the
                    // plain insert path and gets a new id.
                    if (record.hasField("CustomerCardFormatId")) {
                        generatedId = record.getId("CustomerCardFormatId");
                    }
                    if (generatedId == null || generatedId.isNull()) { // INSERT
                        ArrayList<SqlParameter> parameters = buildParameters(record);
                        // The new id is the value executeUpdate returns, converted with
                        // converter.toId.
                        generatedId = converter.toId(DbSessionFactory.executeUpdate(session, getInsertQuery(),
                                                                     parameters, "", standardTransaction));
                    } else {
                        // insert or update ...
                        ArrayList<SqlParameter> parameters = buildParameters(record);
                        // isDeleted true stores isActive 0 and anything else stores 1. The id at
                        // 10 completes the list shared by getUpdateQuery and getInsertWithIdQuery.
                        if (record.isTrue("isDeleted")) {
                            // isActive
                            parameters.add(DbSessionFactory.param(9, 0));
                        } else {
                            // isActive
                            parameters.add(DbSessionFactory.param(9, 1));
                        }
                        parameters.add(DbSessionFactory.param(10, converter.toInt(generatedId)));
                        // Existence is checked by id whatever isActive holds. A soft-deleted row
                        // with this id is therefore updated, with isActive taken from isDeleted,
                        // rather than inserted again.
                        if (existsCardFormat(session, generatedId, converter)) { // UPDATE
                            DbSessionFactory.executeUpdate(session, getUpdateQuery(), parameters, "", standardTransaction);

                        } else { // INSERT
                            DbSessionFactory.executeUpdate(session, getInsertWithIdQuery(), parameters, "", standardTransaction);
                        }
                    }
                    break;
                }
                // Always inserts without checking for an existing row. Creation comes from the
                // record, while LastUpdate is set by the database clock.
                case SYNCHRONIZATION: {
                    ArrayList<SqlParameter> parameters = buildParameters(record);
                    parameters.add(DbSessionFactory.param(9, record.getDate("Creation")));
                    // isActive goes at 10 because placeholder 9 already holds Creation.
                    if (record.isTrue("isDeleted")) {
                        // isActive
                        parameters.add(DbSessionFactory.param(10, 0));
                    } else {
                        // isActive
                        parameters.add(DbSessionFactory.param(10, 1));
                    }

                    generatedId = converter.toId(DbSessionFactory.executeUpdate(session, getInsertWithCreationQuery(false),
                                                                 parameters, "", standardTransaction));
                    break;
                }
                // REGENERATEDATABASE has no body and falls through into the next case; the two
                // modes differ only where mode is tested below.
                case REGENERATEDATABASE:

                case SYNCHRONIZATION_WITH_CHECK: {
                    // Takes the update branch only when the record carries CustomerCardFormatId
                    // and a row with that id exists. Otherwise it inserts and the database
                    // supplies the id.
                    if (record.hasField("CustomerCardFormatId")
                            && existsCardFormat(session, record.getId("CustomerCardFormatId"), converter)) {  // update
                        // create or update ...
                        boolean changeLastUpdateDate = false;
                        if (mode == WriteMode.REGENERATEDATABASE) {
                            DataRecord oldRecord = readCardFormat(session, record.getId("CustomerCardFormatId"), converter, false);
                            // Keeps the newer stored row. If the stored LastUpdate is strictly
                            // after the incoming one, nothing is written and the input record is
                            // returned as it is, skipping the result built below. Example: stored
                            // 10:05 against incoming 10:00 returns early, while equal times go on
                            // to update.
                            if (mode == WriteMode.REGENERATEDATABASE
                                    && oldRecord.getDate("LastUpdate").after(record.getDate("LastUpdate"))) {
                                return record;
                            } else {
                                changeLastUpdateDate = true;
                            }
                        }
                        ArrayList<SqlParameter> parameters = buildParameters(record);
                        // changeLastUpdateDate is true only in regenerate mode. Then the incoming
                        // LastUpdate is written at 9, isActive at 10 and the id at 11. Otherwise
                        // isActive goes at 9 and the id at 10, and getDate() sets LastUpdate.
                        if (changeLastUpdateDate) {
                            parameters.add(DbSessionFactory.param(9, record.getDate("LastUpdate")));
                            if (record.isTrue("isDeleted")) {
                                // isActive
                                parameters.add(DbSessionFactory.param(10, 0));
                            } else {
                                // isActive
                                parameters.add(DbSessionFactory.param(10, 1));
                            }
                            parameters.add(DbSessionFactory.param(11, converter.toInt(record.getId("CustomerCardFormatId"))));
                        } else {
                            if (record.isTrue("isDeleted")) {
                                // isActive
                                parameters.add(DbSessionFactory.param(9, 0));
                            } else {
                                // isActive
                                parameters.add(DbSessionFactory.param(9, 1));
                            }
                            parameters.add(DbSessionFactory.param(10, converter.toInt(record.getId("CustomerCardFormatId"))));
                        }
                        DbSessionFactory.executeUpdate(session, getUpdateWithLastUpdateQuery(changeLastUpdateDate),
                                           parameters, "", standardTransaction);
                        // On update the returned id is the record's own, since no new key is
                        // produced.
                        generatedId = record.getId("CustomerCardFormatId");

                    } else {  // insert
                        // On insert, regenerate mode keeps both incoming dates through
                        // getInsertWithCreationQuery(true) with eleven parameters.
                        // SYNCHRONIZATION_WITH_CHECK keeps only Creation and passes ten
                        // parameters.
                        boolean changeLastUpdateDate = false;
                        if (mode == WriteMode.REGENERATEDATABASE) {
                            changeLastUpdateDate = true;
                        }
                        ArrayList<SqlParameter> parameters = buildParameters(record);
                        parameters.add(DbSessionFactory.param(9, record.getDate("Creation")));
                        if (changeLastUpdateDate) {
                            parameters.add(DbSessionFactory.param(10, record.getDate("LastUpdate")));
                            if (record.isTrue("isDeleted")) {
                                // isActive
                                parameters.add(DbSessionFactory.param(11, 0));
                            } else {
                                // isActive
                                parameters.add(DbSessionFactory.param(11, 1));
                            }

                        } else {
                            if (record.isTrue("isDeleted")) {
                                // isActive
                                parameters.add(DbSessionFactory.param(10, 0));
                            } else {
                                // isActive
                                parameters.add(DbSessionFactory.param(10, 1));
                            }
                        }
                        generatedId = converter.toId(DbSessionFactory.executeUpdate(session, getInsertWithCreationQuery(changeLastUpdateDate),
                                                                     parameters, "", standardTransaction));
                    }
                    break;
                }
            };

            // NOTE: return DataRecord with complete user data
            result = new DataMap();
            // The result is built from the input record, not read back from the table, and
            // IsDeleted and IsReadOnly are set to false.
            result.put("CustomerCardFormatId", generatedId);
            result.put("IsDeleted", new Boolean(false));
            result.put("IsReadOnly", new Boolean(false));
            result.put("Name", record.getString("Name"));
            result.put("Mask", record.getString("Mask"));
            result.put("Code", record.getString("Code"));
            result.put("Discount", record.getString("Discount"));
            result.put("Prefix", record.getString("Prefix"));
            result.put("Date", record.getString("Date"));
            result.put("CodeType", record.getInteger("CodeType"));
            result.put("Control", record.getString("Control"));

        } catch (DataAccessException e) {
            throw new ConfigException("TDbLibCustomerCardForamt::customerCardFromatWrite]"
                    + " Błąd podczas zapisu poziomu formatu karty",
                                      e);
        } catch (DatabaseException e) {
            e.printStackTrace();
            throw new ConfigException("TDbLibCustomerCardForamt::customerCardFromatWrite]"
                    + " Błąd podczas zapisu formatu karty",
                                      e);
        } finally {
            if (commitTransaction) {
                session.close();
            }
        }
        return result;
    }

    /**
     * Inserts or updates keyed on the external id in CardFormatExtId, which must be non-empty.
     */
    public static void writeCardFormatExternal(DbConnection session, DataRecord record, boolean commitTransaction)
            throws DataExchangeException

    {
        int idCardFormat = 0;

        ArrayList<SqlParameter> trSQLParams = new ArrayList<SqlParameter>();
        try {
            // poszukanie  ExternalId
            String externalId = record.getString("CardFormatExtId");
            // Null and empty external ids are both rejected before any database access.
            if (externalId == null || externalId.equals("")) {
                throw new DataExchangeException("Błąd w funkcji TDbLibCustomerCard.dataExchangeCustomerCardFormatWrite brak external id  ");
            }
            try {
                ArrayList<SqlParameter> trSQLParams2 = new ArrayList<SqlParameter>();
                trSQLParams2.add(DbSessionFactory.param(1, externalId));

                // Only active rows count. If every row with this ExternalId is inactive, the
                // insert branch runs and adds a new active row.
                String sSQL = "Select * from CustomerCardFormat WHERE ExternalId=? and IsActive=1";
                DataRecord rCustomerCardFormatData = DbSessionFactory.findFirst(session, sSQL, trSQLParams2, DbSessionFactory.defaultMapper(), false);
                if (rCustomerCardFormatData != null) {
                    // idCardFormat serves only as a found flag: 0 leads to insert and 1 to update.
                    idCardFormat = 1;
                }
            } catch (DatabaseException e) {
                // lookup failure is reported to the caller
                throw new DataExchangeException("Błąd w funkcji TDbLibCustomerCard.dataExchangeCustomerCardFormatWrite przy odczycie " + e.getMessage(), e);
            }
            // Parameters 1–8 follow the buildParameters order and the external id goes at 9. That
            // fits both the insert, where Externalid comes last, and the update, whose last
            // placeholder is WHERE ExternalId.
            trSQLParams.add(DbSessionFactory.param(1, record.getString("Name")));
            trSQLParams.add(DbSessionFactory.param(2, record.getString("Mask")));
            trSQLParams.add(DbSessionFactory.param(3, record.getString("Code")));
            trSQLParams.add(DbSessionFactory.param(4, record.getString("Discount")));
            trSQLParams.add(DbSessionFactory.param(5, record.getString("Prefix")));
            trSQLParams.add(DbSessionFactory.param(6, record.getString("Date")));
            trSQLParams.add(DbSessionFactory.param(7, record.getInteger("CodeType")));
            trSQLParams.add(DbSessionFactory.param(8, record.getString("Control")));
            trSQLParams.add(DbSessionFactory.param(9, record.getString("CardFormatExtId")));
            if (idCardFormat == 0) {
                try {
                    // commitTransaction is passed as the statement's own flag here, and it also
                    // closes the session in finally.
                    DbSessionFactory.executeUpdate(session, getInsertWithExternalIdQuery(), trSQLParams, "", commitTransaction);
                } catch (DatabaseException e) {
                    throw new DataExchangeException("Błąd w funkcji TDbLibCustomerCard.dataExchangeCustomerCardFormatWrite przy Insert " + e.getMessage(), e);
                }
            } else {
                try {
                    DbSessionFactory.executeUpdate(session, getUpdateByExternalIdQuery(), trSQLParams, "", commitTransaction);
                } catch (DatabaseException e) {
                    throw new DataExchangeException("Błąd w funkcji TDbLibCustomerCard.dataExchangeCustomerCardFormatWrite przy update " + e.getMessage(), e);
                }
            }
        } catch (DataAccessException e) {
            throw new DataExchangeException("Błąd w funkcji TDbLibCustomerCard.dataExchangeCustomerCardFormatWrite brak external id  " + e.getMessage(), e);
        } finally {
            if (commitTransaction) {
                session.close();
            }
        }
    }

    /**
     * Has no WHERE clause of its own; run unchanged it would deactivate every row, so the caller
     * appends a filter.
     */
    private static String getDeactivateAllQuery()
    {
        return "UPDATE CustomerCardFormat SET isActive=0, LastUpdate=getdate() ";
    }

    /**
     * Soft-deletes every row with the given external id, active or not, by appending a WHERE
     * clause to the deactivate-all statement.
     */
    static void deleteCardFormatByExternalId(String externalId, DbConnection session, boolean commitTransaction)
            throws DataExchangeException
    {
        ArrayList<SqlParameter> paramsOut = new ArrayList<SqlParameter>();
        paramsOut.add(DbSessionFactory.param(1, externalId));
        try {
            DbSessionFactory.executeUpdate(session, getDeactivateAllQuery() + " WHERE externalId = ?",
                               paramsOut, "", commitTransaction);
        } catch (DatabaseException e) {
            throw new DataExchangeException("Błąd w funkcji TDbLibCustomerCard.dataExchangeCustomerCardFormatDelete "
                    + e.getMessage(), e);
        } finally {
            if (commitTransaction) {
                session.close();
            }
        }
    }

}
