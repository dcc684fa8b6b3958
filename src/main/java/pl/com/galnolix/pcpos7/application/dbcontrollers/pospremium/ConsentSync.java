/*
 * Syncs consent records between the source and destination sides. countChanges and getChanges open
 * a connection on the side chosen by isSourceSide() and close it in finally. applyChanges saves
 * one record through ConsentDb with the shared settings on the caller's sync connection. isEmpty
 * checks the other side by counting all consents changed since time zero and reports empty only on
 * a count of 0.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import pl.com.galnolix.pos72db.ConsentDb;
import pl.com.galnolix.pos72db.WriteMode;
import unnamed.ConfigException;
import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.DbAccessException;
import unnamed.DbChangeType;
import unnamed.DbConnection;
import unnamed.ResultCursor;

class ConsentSync extends SyncElement {
	
	private final PendingJobHandler owner;

	@Override public DbChangeType getType() {
		return DbChangeType.CONSENT;
	}

	ConsentSync(PendingJobHandler owner_, DataSource2 source, DataSource2 dest, 
			SyncSettings settings, final String connector, final String sync_name,
			int junk_limit_days_) {
		super(owner_, source, dest, settings, connector,sync_name,junk_limit_days_,
				"Consent");
		owner = owner_;
	}

	@Override public int countChanges(final DateSource lastUpdate_) throws ConfigException {
		DbConnection connection = null;
		try {
			connection = getConnection(isSourceSide());
			return ConsentDb.countSinceLastUpdate(connection, lastUpdate_);
		} catch (Exception e) {
			// Any exception becomes a ConfigException that carries only the message, without the
			// cause.
			throw new ConfigException(e.getMessage());
		} finally {
			if (connection != null)
				connection.close();
		}
	}

	@Override public ResultCursor getChanges(final DateSource since) throws ConfigException {
		DbConnection connection = null;
		try {
			connection = getConnection(isSourceSide());
			return ConsentDb.findSinceLastUpdate(connection, since);
		} catch (DbAccessException e) {
			throw new ConfigException(e.getMessage(), "");
		}
		finally {
			if (connection != null)
				connection.close();			
		}
	}

    @Override public void applyChanges(DataRecord changes, DbConnection synch_db_conn,
    		WriteMode write_mode) throws ConfigException
    {
		ConsentDb consent = new ConsentDb(changes);
		try {
			// Unlike the plain saves in this package, the save also receives getSettings().
			consent.save(true, getSettings(), synch_db_conn, false);
		} catch (DbAccessException e) {
			throw new ConfigException(e.getMessage(), "");
		}
    }
    
	@Override
	public boolean isEmpty() {
		DbConnection connection = null;
		try {
			// Uses the side opposite to the one changes are read from.
			connection = getConnection(!isSourceSide());

			// Time zero (0L) as the lower bound makes every row count. For example, 12 stored
			// consents give 12, so the side is not empty.
			if (ConsentDb.countSinceLastUpdate(connection, 
					DateUtils.toDate(0L)) == 0)
				return true;

		} catch (ConfigException e) {
			e.printStackTrace();
		} catch (DbAccessException e) {
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.close();
		}
		// Reached when the count is nonzero or a lookup failed. Errors are only printed and never
		// make the side look empty.
		return false;
	}
}
