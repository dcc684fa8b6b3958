/*
 * Moves code definitions, each with a nested list of elements, between two data sources as one
 * sync step. countChanges and getChanges read definitions changed since a timestamp from the
 * connection chosen by isSourceSide(). applyChanges writes one received record into the sync
 * connection: it saves the header and its elements inside one transaction, then deletes the stored
 * elements that the incoming record no longer lists, so the target ends with the element set that
 * was sent. isEmpty is fixed at false.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.galnolix.pos72db.CodeDefinitionDb;
import pl.com.galnolix.pos72db.CodeDefinitionElementDb;
import unnamed.ConfigException;
import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DbChangeType;
import unnamed.DbConnection;
import unnamed.RecordList;
import unnamed.ResultCursor;

class CodeDefinitionSync extends SyncElement {
	
	private final PendingJobHandler owner;

	@Override public DbChangeType getType() {
		return DbChangeType.CODE_DEFINITION;
	}

	CodeDefinitionSync(PendingJobHandler owner_, DataSource2 source, DataSource2 dest, 
			SyncSettings settings, final String connector, final String sync_name,
			int junk_limit_days_) {
		super(owner_, source, dest, settings, connector,sync_name,junk_limit_days_,
				"CodeDefinition");
		owner = owner_;
	}

	/**
	 * Every failure, including runtime errors, is rewrapped as ConfigException with the original
	 * kept as cause.
	 */
	@Override public int countChanges(final DateSource lastUpdate_) throws ConfigException {
		try {
			return CodeDefinitionDb.countSinceLastUpdate(getConnection(isSourceSide()), 
					lastUpdate_, true);
		}
		catch (Throwable e) {
			throw new ConfigException(e.getMessage(), e);
		}
	}

	@Override public ResultCursor getChanges(final DateSource since) throws ConfigException {
		try {
			return CodeDefinitionDb.findSinceLastUpdate(getConnection(isSourceSide()), 
					since, true);
		}
		catch (Throwable e) {
			throw new ConfigException(e.getMessage(), e);
		}
	}

	
	/**
	 * A constant false means callers never treat this step's target as empty.
	 */
	@Override public boolean isEmpty() {
		return false;
	}

    @Override public void applyChanges(DataRecord changes, DbConnection synch_db_conn,
    		pl.com.galnolix.pos72db.WriteMode write_mode) 
    				throws ConfigException
    {
		try {
			CodeDefinitionDb codeDefinition = new CodeDefinitionDb(changes);
			HashMap<String, Object> deleteElementsFromDb = new HashMap<String, Object>();
			// Loads the elements currently stored for this definition, keyed by element id. Each
			// incoming element removes its key below, so whatever is left afterwards is the set to
			// delete.
			deleteElementsFromDb = CodeDefinitionElementDb.findByDefinitionId(synch_db_conn,  codeDefinition.getId(), false);

			RecordList elements = changes.getRecordList("CodeDefinitionElement");
			
	        List<CodeDefinitionElementDb> elementsList = new ArrayList<CodeDefinitionElementDb>();
			// Element objects are built from the nested CodeDefinitionElement list before the
			// transaction starts, so a bad element record fails before anything is written.
			for (int i=0; i<elements.size(); i++) {
				DataRecord elementRecord = (DataRecord)elements.get(i);
				elementsList.add(new CodeDefinitionElementDb(elementRecord));
			}

			synch_db_conn.startTransaction();
	        codeDefinition.save(true, synch_db_conn, false);
	        for (int i=0; i<elementsList.size(); i++) {
	        	final CodeDefinitionElementDb element = elementsList.get(i);
				// Each element is pointed at the id of the definition saved just above, so it
				// links to that header.
				element.setDefinitionId(codeDefinition.getId());
				element.save(true, synch_db_conn, false);
				// The key is the decimal string of the element id, for example element 7 removes
				// key "7". Only keys in that form are taken out of the delete set.
				deleteElementsFromDb.remove(Integer.toString(element.getElementId()));
	        }
	        // elements still in the map are no longer part of the definition
	        for (final String key : deleteElementsFromDb.keySet()) {
	        	CodeDefinitionElementDb element = (CodeDefinitionElementDb)deleteElementsFromDb.get(key);
	        	CodeDefinitionElementDb.delete(synch_db_conn, element.getDefinitionId(), element.getElementId(), false);
	        }
	        synch_db_conn.commit();
		}
		catch (Throwable e) {
			// Aborts only when a transaction is actually open. Failures while loading existing
			// elements or building records happen before startTransaction and skip the abort.
			if (synch_db_conn.isTransactionActive())
				synch_db_conn.abort();
			throw new ConfigException(e.getMessage(), e);
		}
    }
}
