/*
 * Loads, edits and stores one row of the Operator table through a DbTransaction. load copies every
 * column of the found row into the entity's values, and the setters put single columns there.
 * write then either updates the stored row or inserts a new one, taking the generated OperatorId
 * when none was set. Both load and write end in finish, which commits the transaction only when
 * the caller asks, so several writes can share one transaction.
 */
package pl.com.galnolix.pos72db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import unnamed.Amount;
import unnamed.DataField;
import unnamed.DataRecord;
import unnamed.DbEntity;
import unnamed.DbSessionFactory;
import unnamed.DbTransaction;
import unnamed.NamedQueryHelper;
import unnamed.PersistenceException;
import unnamed.SqlParameter;

/** Entity for the Operator table (cashiers and the other users of the POS), keyed by OperatorId. */
public class Operator extends DbEntity {

    private static final String TABLE = "Operator";
    private static final String[] KEY_COLUMNS = { "OperatorId" };
    /**
     * AUDIT_COLUMNS goes to buildInsertSql with the key; updates get TIMESTAMP_COLUMNS instead, so
     * only LastUpdate is passed there.
     */
    private static final String[] AUDIT_COLUMNS = { "Creation", "LastUpdate" };
    private static final String[] TIMESTAMP_COLUMNS = { "LastUpdate" };

    public Operator() {
    }

    /** The stored operator; PersistenceException when there is none. */
    public static Operator load(DbTransaction tran, int operatorId, boolean commit) throws PersistenceException {
        DataRecord row = DbSessionFactory.findFirst(tran, "SELECT * FROM Operator WHERE OperatorId = ?",
                DbSessionFactory.params(operatorId), null, false);
        if (row == null) {
            throw new PersistenceException("Brak operatora o id " + operatorId);
        }
        Operator operator = new Operator();
        // Each field is copied under its column name, so the entity holds whatever columns SELECT
        // * returned.
        for (Iterator<DataField> it = row.fields(); it.hasNext();) {
            DataField field = it.next();
            operator.setValue(field.getName(), field.getValue());
        }
        operator.finish(tran, commit);
        return operator;
    }

    /** Starts the changes of a loaded or new operator; nothing is tracked until write. */
    public void beginEdit() {
    }

    public void setFirmId(int value) {
        setValue("FirmId", value);
    }

    public void setLoginName(String value) {
        setValue("LoginName", value);
    }

    public void setName(String value) {
        setValue("Name", value);
    }

    public void setFamilyName(String value) {
        setValue("FamilyName", value);
    }

    public void setDescription(String value) {
        setValue("Description", value);
    }

    public void setCashierNumber(Integer value) {
        setValue("CashierNumber", value);
    }

    public void setIdCardCode(String value) {
        setValue("IdCardCode", value);
    }

    public void setCashLimit(Amount value) {
        setValue("CashLimit", value);
    }

    public void setPrepaidUser(String value) {
        setValue("PrepaidUser", value);
    }

    public void setPrepaidPassword(String value) {
        setValue("PrepaidPassword", value);
    }

    public void setActive(int value) {
        setValue("IsActive", value);
    }

    public void setCarDriver(int value) {
        setValue("IsCarDriver", value);
    }

    public void setProfileId(int value) {
        setValue("ProfileId", value);
    }

    public void setScoLogin(int value) {
        setValue("ScoLogin", value);
    }

    public void setPassword(String value) {
        setValue("Password", value);
    }

    public void setExternalId(String value) {
        setValue("ExternalId", value);
    }

    /**
     * Updates the stored row or inserts a new one. With checkExisting an operator whose OperatorId
     * is stored is updated; otherwise, or without an id, it is inserted (the id is then the new
     * row's).
     */
    public void write(boolean checkExisting, DbTransaction tran, boolean commit) throws PersistenceException {
        // Short-circuits: with checkExisting false or no OperatorId no query runs and the operator
        // is inserted. For example, checkExisting true with OperatorId 7 not found also leads to
        // an insert.
        boolean exists = checkExisting && getInteger("OperatorId") != null
                && DbSessionFactory.findFirst(tran, "SELECT OperatorId FROM Operator WHERE OperatorId = ?",
                        DbSessionFactory.params(getInteger("OperatorId")), null, false) != null;
        if (exists) {
            // execute gets false as its commit flag here and below; committing is left to finish,
            // so it happens once, after the id is set.
            NamedQueryHelper.execute(tran, buildUpdateSql(true, TABLE, KEY_COLUMNS, TIMESTAMP_COLUMNS),
                    buildValues(true), "", false);
        } else {
            ArrayList<SqlParameter> values = buildValues(false);
            // The insert text joins three parts in order: buildIdentityInsert, the INSERT itself,
            // then buildIdentitySuffix. The int that execute returns is taken as the new id.
            int id = NamedQueryHelper.execute(tran, buildIdentityInsert(TABLE, KEY_COLUMNS, true)
                    + buildInsertSql(TABLE, AUDIT_COLUMNS, KEY_COLUMNS) + buildIdentitySuffix(TABLE, KEY_COLUMNS, true),
                    values, "", false);
            // An id set before the call is kept; only a missing one is filled from the insert
            // result.
            if (getInteger("OperatorId") == null) {
                setValue("OperatorId", id);
            }
        }
        finish(tran, commit);
    }

    private void finish(DbTransaction tran, boolean commit) {
        if (commit) {
            try {
                tran.commit();
            } catch (SQLException e) {
                // A failed commit is rethrown as PersistenceException with the SQLException's
                // message and cause.
                throw new PersistenceException(e.getMessage(), e);
            }
        }
    }
}
