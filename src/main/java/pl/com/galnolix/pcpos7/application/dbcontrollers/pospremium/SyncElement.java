package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import pl.com.galnolix.pos72db.WriteMode;
import unnamed.ConfigException;
import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.DbChangeType;
import unnamed.DbConnection;
import unnamed.DbTransactionException;
import unnamed.ResultCursor;

/**
 * One table (with what hangs on it) that PendingJobHandler keeps level between its two
 * databases: the changes are read on the source side and written on the destination, and the
 * time of the last change taken is kept there (see LastUpdateResolver).
 */
abstract class SyncElement {

    private final DataSource2 source;
    private final DataSource2 destination;
    private final SyncSettings settings;
    private final String label;
    private final LastUpdateResolver lastUpdates;

    SyncElement(PendingJobHandler owner, DataSource2 source, DataSource2 destination, SyncSettings settings,
            String connector, String syncName, int junkLimitDays, String label) {
        this(owner, source, destination, settings, connector, syncName, junkLimitDays, label,
                new LastUpdateResolver(owner, syncName, false));
    }

    SyncElement(PendingJobHandler owner, DataSource2 source, DataSource2 destination, SyncSettings settings,
            String connector, String syncName, int junkLimitDays, String label, LastUpdateResolver lastUpdates) {
        this.source = source;
        this.destination = destination;
        this.settings = settings;
        this.label = label;
        this.lastUpdates = lastUpdates;
    }

    public abstract DbChangeType getType();

    /** The number of changes since the time, on the side the changes are read from. */
    public abstract int countChanges(DateSource since) throws ConfigException;

    public abstract ResultCursor getChanges(DateSource since) throws ConfigException;

    /** Writes one change into the destination connection. */
    public abstract void applyChanges(DataRecord changes, DbConnection destination, WriteMode mode)
            throws ConfigException, DbTransactionException;

    /** True when the destination holds none of the element's rows. */
    public abstract boolean isEmpty();

    String getLabel() {
        return label;
    }

    /** The time of the change the record is. */
    public DateSource getLastUpdate(DataRecord record) {
        return DateUtils.toDate(record.getTimestamp("LastUpdate"));
    }

    public void setLastUpdate(DateSource lastUpdate, DbConnection destination) throws ConfigException {
        saveLastUpdate(destination, lastUpdate);
    }

    /** Keeps the time of the record as taken; gives it. */
    public DateSource syncLastUpdate(DataRecord record, DbConnection destination) throws ConfigException {
        DateSource lastUpdate = getLastUpdate(record);
        saveLastUpdate(destination, lastUpdate);
        return lastUpdate;
    }

    void saveLastUpdate(DbConnection destination, DateSource lastUpdate) {
        lastUpdates.save(destination, label, lastUpdate);
    }

    /** The time of the last change taken; 1900-01-01 before the first. */
    DateSource readLastUpdate(DbConnection destination) {
        return lastUpdates.read(destination, label);
    }

    /** Changes are read on the source side. */
    boolean isSourceSide() {
        return true;
    }

    DataSource2 getDataSource(boolean sourceSide) {
        return sourceSide ? source : destination;
    }

    DbConnection getConnection(boolean sourceSide) throws ConfigException {
        return getDataSource(sourceSide).getConnection();
    }

    SyncSettings getSettings() {
        return settings;
    }
}
