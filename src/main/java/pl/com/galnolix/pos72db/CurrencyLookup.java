package pl.com.galnolix.pos72db;

import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.IdConverter;
import unnamed.ServiceException;

/** Finds currencies (Currency) for records that name them by the central system's id. */
public final class CurrencyLookup {

    private CurrencyLookup() {
    }

    /** {CurrencyId (an id), ExternalId}; ServiceException when no currency has that ExternalId. */
    public static DataRecord readByExternalId(IdConverter idConverter, String externalId, DbConnection connection,
            boolean commit) {
        Currency currency;
        try {
            currency = Currency.findByExternalId(connection, externalId, commit);
        } catch (Exception e) {
            throw new ServiceException(e.getMessage(), e);
        }
        if (currency == null) {
            throw new ServiceException("Nie znaleziono waluty dla ExternalId=" + externalId);
        }
        return new DataMap().put("CurrencyId", idConverter.toObjectId(currency.getCurrencyId()))
                .put("ExternalId", externalId);
    }
}
