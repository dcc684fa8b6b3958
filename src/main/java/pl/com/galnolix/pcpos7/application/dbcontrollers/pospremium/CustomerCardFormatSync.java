/*
 * Syncs customer card formats by delegating counting, reading and writing to CustomerCardFormatDb,
 * and passes the application's id converter to both reads and writes. countChanges and isEmpty use
 * the same count call, but with the flag false in countChanges and true in isEmpty, and on
 * opposite sides. No method here converts errors itself, so ConfigException from the helpers
 * propagates directly.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ConfigException;
import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.DbChangeType;
import unnamed.DbConnection;
import unnamed.ResultCursor;

class CustomerCardFormatSync extends SyncElement {

	private final PendingJobHandler owner;

	@Override public DbChangeType getType() {
		return DbChangeType.CUSTOMER_CARD_FORMAT;
	}

	CustomerCardFormatSync(PendingJobHandler owner_, DataSource2 source, DataSource2 dest, 
			SyncSettings settings, final String connector, final String sync_name,
			int junk_limit_days_) {
		super(owner_, source, dest, settings, connector,sync_name,junk_limit_days_,
				"CustomerCardFormat");
		owner = owner_;
	}

	@Override public int countChanges(final DateSource lastUpdate_) throws ConfigException {
		// There is no try block: failures from the lookup surface as the ConfigException the
		// helper throws.
		return CustomerCardFormatDb.countFormatsSinceLastUpdate(getConnection(isSourceSide()), 
				lastUpdate_, false);
	}

	@Override public ResultCursor getChanges(final DateSource since) throws ConfigException {
		// The id converter is passed so that row ids can be translated while the rows are read.
		return CustomerCardFormatDb.readFormatsSinceLastUpdate(getConnection(isSourceSide()), since, 
				ApplicationContext.getIdConverter(), true);
	}

    @Override public void applyChanges(DataRecord changes, DbConnection synch_db_conn,
    		pl.com.galnolix.pos72db.WriteMode write_mode) 
    				throws ConfigException
    {
    	// The write mode comes from the caller unchanged; the same converter is passed so ids can
    	// be mapped back on write.
    	CustomerCardFormatDb.writeCardFormat(synch_db_conn, changes, write_mode, false,
    			ApplicationContext.getIdConverter());
    }
    
    @Override
    public boolean isEmpty() {
        try {
            // Counts from time zero on the opposite side; a ConfigException is swallowed and
            // counts as not empty.
            if (CustomerCardFormatDb.countFormatsSinceLastUpdate(getConnection(!isSourceSide()),
                    DateUtils.toDate(0L), true) == 0)
                return true;
        } catch (ConfigException e) {
        }
        return false;
    }
}
