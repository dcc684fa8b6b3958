package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.NamedQueryHelper;
import unnamed.SqlParameter;

/** A bank (Bank table) that customers' bank accounts are kept in. */
public class Bank {

    private final Integer id;

    private Bank(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    /** Null when no bank has this external id. */
    public static Bank findByExternalId(DbConnection connection, String externalId, boolean commit) {
        ArrayList<SqlParameter> params = NamedQueryHelper.newParams();
        params.add(NamedQueryHelper.param("dExternalId", externalId));
        DataRecord row = NamedQueryHelper.findFirst(connection,
                "select BankId from Bank where ExternalId = :dExternalId order by BankId", params, null, commit);
        return row == null ? null : new Bank(row.getInteger("BankId"));
    }
}
