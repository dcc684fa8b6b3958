/*
 * Gives database libraries static helpers for a DbTransaction and for the settings stored as
 * group, name and value rows. It wraps the transaction steps and turns commit failures into
 * CommitException. It also supplies the SQL for operator profiles. It reads, clears and adds a
 * profile's settings in ProfileConfigParam, and reads and replaces one operator setting in
 * OperatorConfigParam. The writes pass autoCommit false, so they take effect only when the caller
 * calls commitTransaction.
 */
package pl.com.galnolix.pos72db;

import java.sql.SQLException;
import java.util.ArrayList;

import unnamed.CommitException;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbSessionFactory;
import unnamed.DbTransaction;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.IdSequenceFactory;
import unnamed.ResultCursor;
import unnamed.SqlParameter;

/**
 * Base of the database libraries that work on a DbTransaction: the transaction steps, and the
 * settings of operators (OperatorConfigParam) and of operator profiles (ProfileConfigParam), kept
 * as group / name / value rows.
 */
public class DbLibraryBase {

    protected DbLibraryBase() {
    }

    public static void beginTransaction(DbTransaction tran) throws CommitException {
        tran.beginTransaction();
    }

    public static void commitTransaction(DbTransaction tran) throws CommitException {
        try {
            tran.commit();
        } catch (SQLException e) {
            // The SQLException is kept as the cause, and its message is appended to the new one.
            throw new CommitException("Nie można zatwierdzić transakcji: " + e.getMessage(), e);
        }
    }

    /** Rolls back quietly: it runs while another error is being handled. */
    public static void rollbackTransaction(DbTransaction tran) {
        try {
            tran.rollback();
        } catch (SQLException e) {
            // A failed rollback is only printed to standard error, so the caller gets no sign that
            // it failed.
            e.printStackTrace();
        }
    }

    public static IdConverter getDefaultIdConverter() {
        return IdSequenceFactory.defaultConverter();
    }

    /** The profiles of a role (parameter 1: OperatorProfile.Type), the oldest first. */
    public static String writeOperatorSelectProfileSql() {
        return "SELECT * FROM OperatorProfile WHERE Type = ? ORDER BY ProfileId";
    }

    /** A new profile for a role (parameter 1: OperatorProfile.Type). */
    public static String writeOperatorInsertProfileSql() {
        // The database clock sets Creation and LastUpdate, both from getdate().
        return "INSERT INTO OperatorProfile (Type, Creation, LastUpdate) VALUES (?, getdate(), getdate())";
    }

    public static void clearProfileSettings(DbTransaction tran, int profileId, boolean autoCommit) {
        // This removes the profile's settings in every group. addProfileSetting only inserts, so
        // to replace a profile's settings, call this first and then add each setting.
        DbSessionFactory.execute(tran, "DELETE FROM ProfileConfigParam WHERE ProfileId = ?",
                DbSessionFactory.params(profileId), "", autoCommit);
    }

    public static void addProfileSetting(DbTransaction tran, int profileId, String group, String name, String value) {
        // The insert always joins the caller's transaction (autoCommit false) and does not check
        // whether the setting already exists.
        DbSessionFactory.execute(tran, "INSERT INTO ProfileConfigParam (ProfileId, ParamGroup, ParamName, ParamValue) "
                + "VALUES (?, ?, ?, ?)", DbSessionFactory.params(profileId, group, name, value), "", false);
    }

    /** The profile's settings of the group as records {Name, Type}, Type holding the value. */
    public static DataList readProfileSettings(DbTransaction tran, int profileId, String group) {
        ResultCursor rows = DbSessionFactory.openCursor(tran, "SELECT ParamName, ParamValue FROM ProfileConfigParam "
                + "WHERE ProfileId = ? AND ParamGroup = ? ORDER BY ParamName", DbSessionFactory.params(profileId, group),
                null, false);
        // Rows come sorted by ParamName, so the list is in alphabetical order of setting name. An
        // empty group gives an empty list.
        DataList settings = new DataList(FieldType.STRUCT);
        try {
            while (rows.next()) {
                DataRecord row = rows.getRecord();
                settings.add(new DataMap().put("Name", row.getString("ParamName")).put("Type", row.getString("ParamValue")));
            }
        } finally {
            // Closing in finally frees the cursor even when reading a row fails.
            rows.close();
        }
        return settings;
    }

    /** The operator's setting, "" when it has none. */
    public static String readOperatorSetting(DbTransaction tran, int operatorId, String group, String name,
            boolean autoCommit) {
        DataRecord row = DbSessionFactory.findFirst(tran, "SELECT ParamValue FROM OperatorConfigParam "
                + "WHERE OperatorId = ? AND ParamGroup = ? AND ParamName = ?",
                DbSessionFactory.params(operatorId, group, name), null, autoCommit);
        // A missing row and a stored null value both give "".
        return row == null || row.getString("ParamValue") == null ? "" : row.getString("ParamValue");
    }

    public static void writeOperatorSetting(DbTransaction tran, int operatorId, String group, String name,
            String value) {
        ArrayList<SqlParameter> key = DbSessionFactory.params(operatorId, group, name);
        // The delete and then the insert replace the one setting for this key. In the opposite
        // order, the delete would also remove the new row. Both steps run in the caller's
        // transaction.
        DbSessionFactory.execute(tran, "DELETE FROM OperatorConfigParam WHERE OperatorId = ? AND ParamGroup = ? "
                + "AND ParamName = ?", key, "", false);
        DbSessionFactory.execute(tran, "INSERT INTO OperatorConfigParam (OperatorId, ParamGroup, ParamName, ParamValue) "
                + "VALUES (?, ?, ?, ?)", DbSessionFactory.params(operatorId, group, name, value), "", false);
    }
}
