package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.IdConverter;

/** What the elements of a synchronisation write with: the converter of the other database's ids. */
public class SyncSettings {

    private final IdConverter idConverter;

    public SyncSettings(IdConverter idConverter) {
        this.idConverter = idConverter;
    }

    public IdConverter getIdConverter() {
        return idConverter;
    }
}
