package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.DbRecordBase;
import unnamed.NamedQueryHelper;
import unnamed.ResultCursor;
import unnamed.SqlParameter;

/**
 * One row of the AccountToAccount table. With LinkType 0 the old account is the mother account of
 * the new one (its child); an account has one mother.
 */
public class AccountLink extends DbRecordBase {

    private static final String TABLE = "AccountToAccount";
    private static final String[] KEY = {"NewAccountId", "OldAccountId", "LinkType"};

    public AccountLink() {
        values = new HashMap<String, Object>();
    }

    public int getNewAccountId() {
        return getInteger("NewAccountId");
    }

    public void setNewAccountId(int value) {
        setField("NewAccountId", value);
    }

    public int getOldAccountId() {
        return getInteger("OldAccountId");
    }

    public void setOldAccountId(int value) {
        setField("OldAccountId", value);
    }

    public void setLinkType(int value) {
        setField("LinkType", value);
    }

    /** Links of the same account to its mother. */
    public static boolean sameLink(AccountLink a, AccountLink b) {
        return a.getNewAccountId() == b.getNewAccountId() && a.getInteger("LinkType").equals(b.getInteger("LinkType"));
    }

    /** Links to the same mother account. */
    public static boolean sameParent(AccountLink a, AccountLink b) {
        return a.getOldAccountId() == b.getOldAccountId();
    }

    /** The links of the customer's accounts to their mothers. */
    public static ArrayList<AccountLink> findMothers(DbConnection connection, Integer customerId, boolean commit) {
        return find(connection, "NewAccountId", customerId, commit);
    }

    /** The links of other accounts to the customer's accounts as their mother. */
    public static ArrayList<AccountLink> findChildren(DbConnection connection, Integer customerId, boolean commit) {
        return find(connection, "OldAccountId", customerId, commit);
    }

    private static ArrayList<AccountLink> find(DbConnection connection, String side, Integer customerId,
            boolean commit) {
        ArrayList<SqlParameter> params = NamedQueryHelper.newParams();
        params.add(NamedQueryHelper.param("dCustomerId", customerId));
        ResultCursor cursor = NamedQueryHelper.query(connection, "select l.NewAccountId, l.OldAccountId, l.LinkType"
                + " from " + TABLE + " l join CustomerAccount a on a.AccountId = l." + side
                + " where l.LinkType = 0 and a.CustomerId = :dCustomerId order by l.NewAccountId", params, null, commit);
        ArrayList<AccountLink> result = new ArrayList<AccountLink>();
        while (cursor.next()) {
            DataRecord row = cursor.getRecord();
            AccountLink link = new AccountLink();
            link.setNewAccountId(row.getInt("NewAccountId"));
            link.setOldAccountId(row.getInt("OldAccountId"));
            link.setLinkType(row.getInt("LinkType"));
            result.add(link);
        }
        return result;
    }

    /** Deletes the account's link to its mother. */
    public static void deleteLink(DbConnection connection, int newAccountId, boolean commit) {
        ArrayList<SqlParameter> params = NamedQueryHelper.newParams();
        params.add(NamedQueryHelper.param("dNewAccountId", newAccountId));
        NamedQueryHelper.executeUpdate(connection, "delete from " + TABLE
                + " where NewAccountId = :dNewAccountId and LinkType = 0", params, "", commit);
    }

    /** Inserts the link; with checkExisting only when it is not there yet. */
    public void save(boolean checkExisting, DbConnection connection, boolean commit) {
        if (!checkExisting || NamedQueryHelper.findFirst(connection, "select NewAccountId from " + TABLE
                + " where NewAccountId = :dNewAccountId and OldAccountId = :dOldAccountId and LinkType = :dLinkType",
                collectValues(true), null, false) == null) {
            NamedQueryHelper.executeUpdate(connection, buildInsertSql(TABLE, new String[0], KEY),
                    collectValues(false), "", commit);
        }
        markSaved();
    }

    /** Moves the account's link to this link's mother. */
    public void update(DbConnection connection, boolean commit) {
        NamedQueryHelper.executeUpdate(connection, "update " + TABLE + " set OldAccountId = :dOldAccountId"
                + " where NewAccountId = :dNewAccountId and LinkType = :dLinkType", collectValues(true), "", commit);
        markSaved();
    }
}
