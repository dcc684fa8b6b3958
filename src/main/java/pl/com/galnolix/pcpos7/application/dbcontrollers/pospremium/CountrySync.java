/*
 * Syncs country rows. getChanges copies each changed row into a map, adds CountryIdExt (the
 * internal CountryId converted through the application's id converter), and returns the rows as an
 * in-memory cursor. applyChanges saves one received record through Country. countChanges and
 * isEmpty count rows changed since a date, on the read side and on the opposite side respectively.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;

import pl.com.galnolix.pos72db.Country;
import pl.com.galnolix.pos72db.WriteMode;
import unnamed.ConfigException;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataUtils;
import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.DbAccessException;
import unnamed.DbChangeType;
import unnamed.DbConnection;
import unnamed.ResultCursor;

class CountrySync extends SyncElement {

	private final PendingJobHandler owner;

	@Override public DbChangeType getType() {
		return DbChangeType.COUNTRY;
	}

	CountrySync(PendingJobHandler owner_, DataSource2 source, DataSource2 dest, SyncSettings settings, final String connector, final String sync_name,
			int junk_limit_days_) 
	{
		super(owner_, source, dest, settings, connector, sync_name, junk_limit_days_,
				"Country");
		owner = owner_;
	}

	@Override public int countChanges(final DateSource lastUpdate_) 
			throws ConfigException 
	{
		try {
			return Country.countSinceLastUpdate(getConnection(isSourceSide()), 
					lastUpdate_, 
					true);
		}
		catch (DbAccessException e) {
			// Only DbAccessException is wrapped here; the localized message and the cause are both
			// kept.
			throw new ConfigException(e.getLocalizedMessage(), e);
		}
	}

	@Override public ResultCursor getChanges(final DateSource since) 
			throws ConfigException 
	{
		final DbConnection connection = getConnection(isSourceSide());
		try {
			// The whole result is copied into this list and the query cursor is closed, so the
			// returned cursor does not depend on the open query.
			final ArrayList list = new ArrayList();
			final ResultCursor change_list = Country.queryUpdatedSince(connection, false, since, true);
			while (change_list.next()) {
				final DataMap dr = DataUtils.toDataMap(change_list.getCurrent());
				final Integer country_id = DataUtils.toInteger(dr.get("CountryId"));
				// Stores the external form of the id next to the internal one. A row with a null
				// CountryId fails on intValue() and aborts the whole batch as a ConfigException
				// through the catch below.
				dr.put("CountryIdExt", ApplicationContext.getIdConverter().toExternalId(country_id.intValue()));
				list.add(dr);
			}
			change_list.close();
			return (DataUtils.toCursor(list));
		}
		catch (Throwable e) {
			throw new ConfigException(e.getLocalizedMessage(), e);
		}
	}

	@Override public void applyChanges(DataRecord changes, 
			DbConnection rdbms_connection, WriteMode write_mode) 
					throws ConfigException 
	{
		try {
			Country country = new Country(changes);
			// The record is saved as received; no id conversion is applied on this side.
			country.save(true, rdbms_connection, false);
		} catch (Throwable e) {
			throw new ConfigException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public boolean isEmpty() {
		try {
			// Any error is swallowed and falls through to false, so an unreachable side is treated
			// as not empty.
			if (Country.countSinceLastUpdate(getConnection(!isSourceSide()),
					DateUtils.toDate(0L), true) == 0)
				return true;
		} catch (ConfigException e) {
		} catch (DbAccessException e) {
		}
		return false;
	}
}
