/*
 * Deletes every RozPrtMag row with the given document id and item order.
 */
package unnamed;

import java.util.ArrayList;

/** Removes the stock print entries (RozPrtMag) of a document item. */
public final class ItemPrintCleaner {

    private ItemPrintCleaner() {
    }

    public static void deleteForItem(DbConnection connection, int docId, int order, boolean close) {
        ArrayList<SqlParameter> params = NamedQueryHelper.paramsOf("DokId", docId);
        params.add(NamedQueryHelper.param("Kolejnosc", order));
        NamedQueryHelper.execute(connection, "DELETE FROM RozPrtMag WHERE DokId = :DokId AND Kolejnosc = :Kolejnosc",
                params, "", false);
        // execute is told to keep the connection open, so only this flag closes it; if execute
        // throws, no close happens.
        if (close) {
            connection.close();
        }
    }
}
