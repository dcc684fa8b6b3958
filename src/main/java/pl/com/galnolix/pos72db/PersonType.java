/*
 * Looks up person types by their external ids, keeping only the PersonTypeId of each row found.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.List;

import unnamed.DbConnection;
import unnamed.NamedQueryHelper;
import unnamed.ResultCursor;
import unnamed.SqlParameter;

/** A type of person (PersonType table) that customers are given in CustomerPersonType. */
public class PersonType {

    private final Integer id;

    private PersonType(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    /** The person types with these external ids (those that exist). */
    public static List<PersonType> findByExternalIds(DbConnection connection, List<String> externalIds,
            boolean commit) {
        List<PersonType> result = new ArrayList<PersonType>();
        // Runs one query per external id, in list order. An id with no row adds nothing, so the
        // result can be shorter than the input, and an empty input gives an empty list.
        for (String externalId : externalIds) {
            ArrayList<SqlParameter> params = NamedQueryHelper.newParams();
            params.add(NamedQueryHelper.param("dExternalId", externalId));
            ResultCursor cursor = NamedQueryHelper.query(connection,
                    "select PersonTypeId from PersonType where ExternalId = :dExternalId", params, null, commit);
            // Only the cursor's first row is used, so an ExternalId stored twice still yields one
            // entry.
            if (cursor.next()) {
                result.add(new PersonType(cursor.getRecord().getInteger("PersonTypeId")));
            }
        }
        return result;
    }
}
