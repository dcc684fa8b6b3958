/*
 * Syncs currencies by delegating to CurrencyDb. Counting and reading use the connection chosen by
 * isSourceSide(), and the read also receives the application's id converter. applyChanges hands
 * the record, the sync connection, the data source of the opposite side, the write mode and the
 * settings to a single CurrencyDb.save call. isEmpty counts every row on the opposite side since
 * time zero.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import pl.com.galnolix.pos72db.CurrencyDb;
import pl.com.galnolix.pos72db.WriteMode;
import unnamed.ConfigException;
import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.DbAccessException;
import unnamed.DbChangeType;
import unnamed.DbConnection;
import unnamed.ResultCursor;

class CurrencySync extends SyncElement {
	
	private final PendingJobHandler owner;

	@Override public DbChangeType getType() {
		return DbChangeType.CURRENCY;
	}

	CurrencySync(PendingJobHandler owner_, DataSource2 source, DataSource2 dest, 
			SyncSettings settings, final String connector, final String sync_name,
			int junk_limit_days_) 
	{
		super(owner_, source, dest, settings, connector, sync_name, junk_limit_days_,
				"Currency");
		owner = owner_;
	}

	@Override public int countChanges(final DateSource lastUpdate_) 
			throws ConfigException 
	{
		try {
			// Only DbAccessException is converted; a ConfigException from getConnection passes
			// through unchanged.
			return CurrencyDb.countSinceLastUpdate(getConnection(isSourceSide()), lastUpdate_);
		}
		catch (DbAccessException e) {
			throw new ConfigException(e.getMessage(), e);
		}
	}

	@Override 
	public ResultCursor getChanges(final DateSource since) 
			throws ConfigException 
	{
		// The connection is obtained outside the try, so its ConfigException is not rewrapped.
		final DbConnection connection = getConnection(isSourceSide());
		try {
			return CurrencyDb.findSinceLastUpdate(ApplicationContext.getIdConverter(), connection, false, since);
		} catch (DbAccessException e) {
			throw new ConfigException(e.getMessage(), e);
		}
	}

	@Override public void applyChanges(DataRecord changes, 
			DbConnection synch_connection, WriteMode mode) 
					throws ConfigException 
	{
		try {
			// Besides the open connection, the save gets the data source of the side not read from
			// and the caller's write mode, unchanged.
			CurrencyDb.save(changes, 
					synch_connection, 
					getDataSource(!isSourceSide()), 
					mode, 
					getSettings(), 
					false);
		} catch (DbAccessException e) {
			throw new ConfigException(e.getMessage(), e);
		}
	}

	@Override
	public boolean isEmpty() {
		try {
			// A count of 0 since time zero means no currency rows exist on the other side; any
			// error yields false.
			if (CurrencyDb.countSinceLastUpdate(
					getConnection(!isSourceSide()), DateUtils.toDate(0L)) == 0)
				return true;
		} catch (ConfigException e) {
		} catch (DbAccessException e) {
		}
		return false;
	}
}
