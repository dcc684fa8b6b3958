/*
 * Syncs discount levels through DiscountLevelDb. Changes are counted and read on the side chosen
 * by isSourceSide(), and the application's id converter is passed to both reads and writes.
 * applyChanges writes only records whose LevelNumber is below 10; other records are skipped
 * without error and return normally. isEmpty counts every row on the opposite side since time
 * zero.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ConfigException;
import unnamed.DataAccessException;
import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.DbChangeType;
import unnamed.DbConnection;
import unnamed.ResultCursor;

class DiscountLevelSync extends SyncElement {

	private final PendingJobHandler owner;

	@Override public DbChangeType getType() {
		return DbChangeType.DISCOUNT_LEVEL;
	}

	DiscountLevelSync(PendingJobHandler owner_, DataSource2 source, DataSource2 dest, 
			SyncSettings settings, final String connector, final String sync_name,
			int junk_limit_days_) 
	{
		super(owner_, source, dest, settings, connector,sync_name,junk_limit_days_,
				"DiscountLevelId");
		owner = owner_;
	}

	@Override public int countChanges(final DateSource lastUpdate_) throws ConfigException {
		// Not wrapped: a ConfigException from the helper reaches the caller directly.
		return DiscountLevelDb.countSinceLastUpdate(getConnection(isSourceSide()), 
				lastUpdate_, false);
	}

	@Override public ResultCursor getChanges(final DateSource since) throws ConfigException {
		// The flag true and the id converter are passed so the rows come back ready to send.
		return DiscountLevelDb.
				readDiscountLevelsSince(getConnection(isSourceSide()), since, true, ApplicationContext.getIdConverter());
	}

    @Override public void applyChanges(DataRecord changes, DbConnection synch_db_conn,
    		pl.com.galnolix.pos72db.WriteMode write_mode) 
    				throws ConfigException
    {
		try {
			// Example: LevelNumber 9 is written, while 10 or higher returns without writing and
			// without any error.
			if (changes.getInteger("LevelNumber").intValue() < 10)
				DiscountLevelDb.writeDiscountLevel(synch_db_conn, changes, write_mode, false, 
						ApplicationContext.getIdConverter());
		} catch (DataAccessException e) {
			// A failed write is printed and rethrown, so the caller does not treat it as applied.
			e.printStackTrace();
			throw new ConfigException(e.getMessage(), e);
		}
    }
    
    @Override
    public boolean isEmpty() {
        try {
            // Any ConfigException is swallowed, so a failed check is reported as not empty.
            if (DiscountLevelDb.countSinceLastUpdate(getConnection(!isSourceSide()),
                    DateUtils.toDate(0L), true) == 0)
                return true;
        } catch (ConfigException e) {
        }
        return false;
    }
}
