/*
 * Syncs customers, optionally together with their account rows when accountSync is set. The flag
 * is fixed at construction and passed to the LastUpdateResolver and to every count, read and save,
 * so one instance works in a single mode throughout. getLastUpdate extends the header timestamp
 * with the nested account timestamps, and syncLastUpdate stores that combined value. As a result,
 * the saved sync mark moves past changes that touched only account data.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import pl.com.galnolix.pos72db.CustomerDbFactory;
import pl.com.galnolix.pos72db.WriteMode;
import unnamed.ConfigException;
import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.DbAccessException;
import unnamed.DbChangeType;
import unnamed.DbConnection;
import unnamed.RecordList;
import unnamed.ResultCursor;

class CustomerSync extends SyncElement {
	
	/**
	 * Selects customer-only or customer-plus-account mode; assigned once in the constructor.
	 */
	private boolean accountSync = false;
	
	private final PendingJobHandler owner;

	@Override public DbChangeType getType() {
		return DbChangeType.CUSTOMER;
	}

	CustomerSync(PendingJobHandler owner_, DataSource2 source,
			DataSource2 dest, SyncSettings settings, final String connector,
			final String sync_name, int junk_limit_days_, boolean accountSync_) {
		super(owner_, source, dest, settings, connector,sync_name,junk_limit_days_,
				"Customer",
				new LastUpdateResolver(owner_, sync_name, accountSync_));
		owner = owner_;
		accountSync = accountSync_;
	}

	@Override public int countChanges(final DateSource lastUpdate_) throws ConfigException {
		DbConnection dbConnection = getConnection(isSourceSide());
		try
		{
			return CustomerDbFactory.countSinceLastUpdate(dbConnection, 
					lastUpdate_, accountSync);
		} 
		catch (DbAccessException e)
		{
			throw new ConfigException(e.getMessage(), e);
		}
	}

	@Override public ResultCursor getChanges(final DateSource since) throws ConfigException {
		DbConnection connection = getConnection(isSourceSide());
		try {
			// The mode flag and the id converter go to the query, so account mode reads differ
			// from customer-only reads.
			return CustomerDbFactory.findSinceLastUpdate(connection, 
					false, 
					accountSync, 
					true, 
					false, 
					since, 
					ApplicationContext.getIdConverter());
		} catch (DbAccessException e) {
			throw new ConfigException(e.getMessage(), e);
		}
	}

	@Override public void applyChanges(DataRecord changes, 
			DbConnection synch_connection, WriteMode write_mode) 
					throws ConfigException 
	{
		try {
			// Also forwards the side this instance reads from and the owner's options, along with
			// the data source of the opposite side.
			CustomerDbFactory.save(changes, 
					synch_connection, 
					getDataSource(!isSourceSide()), 
					write_mode, 
					getSettings(), 
					ApplicationContext.getIdConverter(), 
					accountSync, 
					isSourceSide(),
					owner.getOptions());
		} catch (DbAccessException e) {
			throw new ConfigException(e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the latest of the header timestamp and each account's lastupdate and
	 * lastupdatebalance. Example: header 10:00, account lastupdate 10:05 and lastupdatebalance
	 * 10:20 give 10:20.
	 */
	@Override public DateSource getLastUpdate(final DataRecord changed_header) {
		DateSource checked_value = super.getLastUpdate(changed_header);
		if (accountSync) {
			// Read only in account mode; the header must then carry a customeraccountsynch list.
			RecordList customerAccounts = changed_header.getRecordList("customeraccountsynch");
			for (int i = 0; i < customerAccounts.size(); i++) {
				DataRecord customerAccount = (DataRecord)customerAccounts.get(i);
				DateSource checked_value_candidate = 
					DateUtils.toDate(customerAccount.getTimestamp("lastupdate"));
				// Only a strictly later value replaces the current one, so equal timestamps keep
				// the earlier choice.
				if (checked_value_candidate.compareTo(checked_value) > 0)
					checked_value = checked_value_candidate;
				
				DateSource check_value_candidate = 
					DateUtils.toDate(customerAccount.getTimestamp("lastupdatebalance"));
				if (check_value_candidate.compareTo(checked_value) > 0)
					checked_value = check_value_candidate;					
			}
		}
	
		return checked_value;
	}
	
	@Override public void setLastUpdate(DateSource timestamp_, DbConnection synch_connection) 
			throws ConfigException 
	{
		// Delegates unchanged; this override does not include account timestamps.
		super.setLastUpdate(timestamp_, synch_connection);
	}
	
	@Override public DateSource syncLastUpdate(DataRecord changed_header, DbConnection synch_connection) 
			throws ConfigException 
	{
		// Uses the combined header and account value, not only the header timestamp.
		DateSource checked_value = getLastUpdate(changed_header);
		
		// Saves through the superclass on the caller's sync connection, then returns the same
		// value to the caller.
		super.saveLastUpdate(synch_connection, checked_value);
		
		return checked_value;
	}
	
	@Override
	public boolean isEmpty() {
		try {
			// The count uses the same mode flag as countChanges, but on the opposite side and from
			// time zero.
			if (CustomerDbFactory.countSinceLastUpdate(getConnection(!isSourceSide()),
					DateUtils.toDate(0L), accountSync) == 0)
				return true;
		} catch (ConfigException e) {
		} catch (DbAccessException e) {
		}
		return false;
	}
}
