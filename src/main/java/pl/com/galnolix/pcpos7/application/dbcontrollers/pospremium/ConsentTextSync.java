/*
 * Syncs consent text records through the Consent class, following the same shape as the other sync
 * steps. Reads open a connection on the side chosen by isSourceSide() and close it in finally.
 * applyChanges saves one received record on the sync connection. isEmpty counts every row on the
 * opposite side since time zero and is true only when none exist.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import pl.com.galnolix.pos72db.Consent;
import pl.com.galnolix.pos72db.WriteMode;
import unnamed.ConfigException;
import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.DbAccessException;
import unnamed.DbChangeType;
import unnamed.DbConnection;
import unnamed.ResultCursor;

class ConsentTextSync extends SyncElement {
	
	private final PendingJobHandler owner;

	@Override public DbChangeType getType() {
		return DbChangeType.CONSENT_TEXT;
	}

	ConsentTextSync(PendingJobHandler owner_, DataSource2 source, DataSource2 dest, 
			SyncSettings settings, final String connector, final String sync_name,
			int junk_limit_days_) {
		super(owner_, source, dest, settings, connector,sync_name,junk_limit_days_,
				"ConsentText");
		owner = owner_;
	}

	@Override public int countChanges(final DateSource lastUpdate_) throws ConfigException {
		DbConnection connection = null;
		try {
			connection = getConnection(isSourceSide());
			return Consent.countSinceLastUpdate(connection, lastUpdate_);
		} catch (Exception e) {
			// Any exception is turned into a ConfigException holding just the message. The
			// original cause is not attached.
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
			return Consent.findSinceLastUpdate(connection, since);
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
		// The record is converted before the try, so errors building the object are not wrapped in
		// ConfigException.
		Consent consentText = new Consent(changes);
		try {
			consentText.save(true, synch_db_conn, false);
		} catch (DbAccessException e) {
			// A failed save is printed and then rethrown as ConfigException, so the caller still
			// sees the failure.
			e.printStackTrace();
			throw new ConfigException(e.getMessage(), "");
		}
    }
    
	@Override
	public boolean isEmpty() {
		DbConnection connection = null;
		try {
			// Emptiness is judged on the side opposite to the one changes are read from.
			connection = getConnection(!isSourceSide());

			// A date of 0L counts all rows, so only a table with no rows at all reports empty.
			if (Consent.countSinceLastUpdate(connection, 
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
		// Lookup errors are printed and end here, so a failed check means "not empty".
		return false;
	}
}
