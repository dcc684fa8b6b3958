/*
 * Describes PosDocument rows to TableRow by table name, the key DocumentType plus DocumentId, and
 * the three columns held. It also loads one document by that key.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DbConnection;
import unnamed.NamedQueryHelper;
import unnamed.SqlParameter;
import unnamed.TableRow;

/** A document the POS made (table PosDocument), of a kind and id. */
public class PosDocument extends TableRow {

    @Override
    protected String table() {
        return "PosDocument";
    }

    @Override
    protected String[] keys() {
        return new String[] {"DocumentType", "DocumentId"};
    }

    @Override
    protected String[] columns() {
        return new String[] {"DocumentType", "DocumentId", "DocNumber"};
    }

    /** The document of that kind and id, or null. */
    public static PosDocument load(DbConnection connection, int documentType, int documentId, boolean close) {
        // The parameter names match :DocumentType and :DocumentId in the query. first builds each
        // record through PosDocument::new, and close is passed on unchanged.
        ArrayList<SqlParameter> params = NamedQueryHelper.paramsOf("DocumentType", documentType);
        params.add(NamedQueryHelper.param("DocumentId", documentId));
        return first(PosDocument::new, connection, "SELECT * FROM PosDocument"
                + " WHERE DocumentType = :DocumentType AND DocumentId = :DocumentId", params, close);
    }

    public String getDocNumber() {
        // The value is cast to String, so a DocNumber of any other type throws ClassCastException.
        return (String) get("DocNumber");
    }
}
