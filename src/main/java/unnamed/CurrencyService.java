/*
 * Fills a RecordCache, keyed by CurrencyId, with the currency records that
 * CurrencyDbController.readAll returns for the connection and id converter given at construction.
 */
package unnamed;

import pl.com.galnolix.pos72db.CurrencyDbController;

/** The currencies of the POS database (CurrencyDbController records, by CurrencyId). */
public class CurrencyService extends RecordCache {

    private final DbConnection connection;
    private final IdConverter ids;

    public CurrencyService(DbConnection connection, IdConverter ids, Logger logger) {
        super("CurrencyId", logger);
        this.connection = connection;
        this.ids = ids;
    }

    @Override
    protected ResultCursor read() {
        return CurrencyDbController.readAll(ids, connection, false);
    }
}
