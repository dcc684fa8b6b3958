/*
 * Syncs gastro set elements and their per-element option lists. getChanges selects GastroElement
 * rows joined to their set product, filtered and ordered by the product's LastUpdate, and maps
 * each row through GastroSetProductMapper, which receives this instance, the id converter and the
 * read connection. applyChanges upserts one element and then each entry of its nested
 * GastroElementList inside one transaction, choosing UPDATE or INSERT by an existence lookup on
 * the key columns. Database errors roll the transaction back and become ConfigException. The
 * private helpers turn transaction calls into DbTransactionException and supply the SQL text bound
 * by name.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.SQLException;
import java.util.ArrayList;

import pl.com.galnolix.pos72db.GastroElementDb;
import unnamed.CommitException;
import unnamed.ConfigException;
import unnamed.DataAccessException;
import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.DbAccessException;
import unnamed.DbChangeType;
import unnamed.DbConnectException;
import unnamed.DbConnection;
import unnamed.DbTransactionException;
import unnamed.IdConverter;
import unnamed.NamedQueryHelper;
import unnamed.RecordList;
import unnamed.ResultCursor;
import unnamed.RowMapper;

class GastroElementSync extends SyncElement {

	private final PendingJobHandler owner;

	@Override 
	public DbChangeType getType() {
		return DbChangeType.GASTRO_ELEMENTS;
	}

	GastroElementSync(PendingJobHandler owner_, DataSource2 source, DataSource2 dest, 
			SyncSettings settings, final String connector, final String sync_name,
			int junk_limit_days_) 
	{
		super(owner_, source, dest, settings, connector, sync_name, junk_limit_days_,
				"GastroElement");
		owner = owner_;
	}

	@Override 
	public int countChanges(final DateSource lastUpdate_) 
			throws ConfigException {
		// Counts directly through GastroElementDb without wrapping; a ConfigException from the
		// helper passes through.
		return GastroElementDb.countSinceLastUpdate(
				getConnection(isSourceSide()), 
				lastUpdate_);
	}
	
	@Override 
	public ResultCursor getChanges(final DateSource since) 
			throws ConfigException
	{
		// Change detection follows the set product's LastUpdate: the query filters and orders on
		// Product.LastUpdate, with :dlastupdate bound to since below.
		final String gastroSetProductQuery = "SELECT GastroElement.*, Product.LastUpdate " +
				"FROM GastroElement " +
				"LEFT JOIN Product " +
				" ON (GastroElement.GastroSetProductId=Product.ProductId) " +
					"WHERE Product.LastUpdate >= :dlastupdate " +
					"ORDER BY Product.LastUpdate ";
		final DbConnection connection = getConnection(isSourceSide());
		final ArrayList params = NamedQueryHelper.newParams();
		// The bound is inclusive (>=), so rows stamped exactly at since are read again on the next
		// run.
		params.add(NamedQueryHelper.param("dlastupdate", since.toTimestamp()));
		
		try {
			return NamedQueryHelper.query(connection, 
					gastroSetProductQuery, params,
					new GastroSetProductMapper(this, 
							ApplicationContext.getIdConverter(), connection), true);
		}
		catch (DbAccessException e) {
			throw new ConfigException(e.getMessage(), e);
		}
	}
	
	@Override 
	public void applyChanges(DataRecord changes, DbConnection synch_db_conn,
			pl.com.galnolix.pos72db.WriteMode write_mode) 
			throws ConfigException, DbTransactionException 
	{
		IdConverter conv = ApplicationContext.getIdConverter();
		// Started before the try, so a failure to begin is thrown as DbTransactionException and no
		// rollback is attempted.
		beginTransaction(synch_db_conn);
		try {
			ArrayList params = new ArrayList();
			// The set product id arrives in external form and is converted to the internal id
			// before both the lookup and the write.
			params.add(NamedQueryHelper.param("GastroSetProductId", 
					conv.toInternalId(changes.getLong("GastroSetProductId"))));
			params.add(NamedQueryHelper.param("Ordinal", 
					changes.getInteger("Ordinal")));
			boolean elementExists = false;
			// Existence is decided by the (GastroSetProductId, Ordinal) pair; findFirst returning
			// null means no row, so INSERT is chosen.
			if (NamedQueryHelper.findFirst(synch_db_conn,
					 "select GastroSetProductId from GastroElement "
					+" where GastroSetProductId = :GastroSetProductId and Ordinal = :Ordinal", 
					params, 
					(RowMapper) null,
					false) != null)
				elementExists = true;
			
			params.add(NamedQueryHelper.param("Type", 
					changes.getInteger("Type")));
			RecordList elementList = changes.getRecordList("GastroElementList");
			params.add(NamedQueryHelper.param("Type", 
					changes.getInteger("Type")));
			params.add(NamedQueryHelper.param("Price", 
					changes.getValue("Price")));
			params.add(NamedQueryHelper.param("Quantity", 
					changes.getValue("Quantity")));
			params.add(NamedQueryHelper.param("Name", 
					changes.getString("Name")));
			params.add(NamedQueryHelper.param("IsDifferentPrice", 
					changes.getInteger("IsDifferentPrice")));
			params.add(NamedQueryHelper.param("GastroElementOrdinal", 
					changes.getInteger("GastroElementOrdinal")));
			// Both statements bind parameters by name, so the same list serves either the UPDATE
			// or the INSERT.
			if (elementExists) {
				NamedQueryHelper.execute(synch_db_conn, getUpdateElementSql(), params, "", false);
			}
			else {
				NamedQueryHelper.execute(synch_db_conn, getInsertElementSql(), params, "", false);
			}
			
			// Each list entry is upserted separately, keyed by (GastroSetProductId, Ordinal,
			// ListOrdinal), with its ids bound as they appear in the record.
			for (int i=0; i<elementList.size(); i++) {
				DataRecord elementListRecord = (DataRecord)elementList.get(i);
				ArrayList paramsElementList = new ArrayList();
				paramsElementList.add(NamedQueryHelper.param("GastroSetProductId", 
						elementListRecord.getValue("GastroSetProductId")));
				paramsElementList.add(NamedQueryHelper.param("Ordinal", 
						elementListRecord.getInteger("Ordinal")));
				paramsElementList.add(NamedQueryHelper.param("ListOrdinal", 
						elementListRecord.getInteger("ListOrdinal")));
				
				boolean elementListExists = false;
				// The lookup runs with only the three key parameters, before the value columns are
				// appended to the same list.
				if (NamedQueryHelper.findFirst(synch_db_conn,
						"select GastroSetProductId from GastroElementList "
						+" where GastroSetProductId = :GastroSetProductId and Ordinal = :Ordinal and ListOrdinal = :ListOrdinal", 
						paramsElementList, 
						(RowMapper) null,
						false) != null)
					elementListExists = true;
						
				paramsElementList.add(NamedQueryHelper.param("ListOrdinal", 
						elementListRecord.getInteger("ListOrdinal")));
				paramsElementList.add(NamedQueryHelper.param("ElementProductId", 
						elementListRecord.getValue("ElementProductId")));
				paramsElementList.add(NamedQueryHelper.param("Price", 
						elementListRecord.getValue("Price")));
				paramsElementList.add(NamedQueryHelper.param("Quantity", 
						elementListRecord.getValue("Quantity")));
				paramsElementList.add(NamedQueryHelper.param("isDefault", 
						elementListRecord.getInteger("isDefault")));
				paramsElementList.add(NamedQueryHelper.param("IsPriceFromProduct", 
						elementListRecord.getInteger("IsPriceFromProduct")));
				// As for the element, UPDATE is used when the keyed row exists and INSERT
				// otherwise.
				if (elementListExists)
					NamedQueryHelper.execute(synch_db_conn, getUpdateElementListSql(), 
							paramsElementList, "", false);
				else
					NamedQueryHelper.execute(synch_db_conn, getInsertElementListSql(), 
							paramsElementList, "", false);
			}
			
			// Commit errors surface as DbTransactionException from commitTransaction.
			commitTransaction(synch_db_conn);
		}
		catch (DataAccessException e) {
			// Rollback happens only for these two data errors; a DbTransactionException from
			// commitTransaction propagates without a rollback here.
			rollbackTransaction(synch_db_conn);
			throw new ConfigException(e.getMessage(), e);
		}
		catch (DbAccessException e) {
			rollbackTransaction(synch_db_conn);
			throw new ConfigException(e.getMessage(), e);
		}
	}
	
	@Override
	public boolean isEmpty() {
		try {
			if (GastroElementDb.countSinceLastUpdate(getConnection(!isSourceSide()), 
					DateUtils.toDate(0L)) == 0)
				return true;
		} catch (ConfigException e) {
		}
		return false;
	}

	/**
	 * Turns both failures startTransaction can raise into DbTransactionException, keeping the
	 * cause.
	 */
	private void beginTransaction(DbConnection synch_db_conn) 
			throws DbTransactionException 
	{
		try {
			synch_db_conn.startTransaction();
		} catch (CommitException e) {
			throw new DbTransactionException(e.getMessage(), e);
		} catch (DbConnectException e) {
			throw new DbTransactionException(e.getMessage(), e);
		}
	}
	
	/**
	 * Turns commit failures, SQL or connection related, into DbTransactionException so
	 * applyChanges can declare a single transaction error type.
	 */
	private void commitTransaction(DbConnection synch_db_conn) 
			throws DbTransactionException 
	{
		try {
			synch_db_conn.commit();
		} catch (SQLException e) {
			throw new DbTransactionException(e.getMessage(), e);
		} catch (DbConnectException e) {
			throw new DbTransactionException(e.getMessage(), e);
		}
	}

	/**
	 * Rollback failures are only printed, so the ConfigException thrown by the caller is not
	 * replaced.
	 */
	private void rollbackTransaction(DbConnection synch_db_conn) {
		try {
			synch_db_conn.rollback();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (DbConnectException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The named parameters match the keys added to the params list in applyChanges; the WHERE
	 * clause uses the same pair as the existence check.
	 */
	private String getUpdateElementSql() {
		return "UPDATE GastroElement SET Type=:Type, Price=:Price, Quantity=:Quantity, Name=:Name, IsDifferentPrice=:IsDifferentPrice, GastroElementOrdinal=:GastroElementOrdinal " +
				"WHERE GastroSetProductId=:GastroSetProductId AND Ordinal=:Ordinal ";
	}
	
	/**
	 * Updates one option row identified by the three key columns used in the existence lookup.
	 */
	private String getUpdateElementListSql() {
		return "UPDATE GastroElementList SET ElementProductId=:ElementProductId, Price=:Price, Quantity=:Quantity, isDefault=:isDefault,IsPriceFromProduct=:IsPriceFromProduct " +
				"WHERE GastroSetProductId=:GastroSetProductId AND Ordinal=:Ordinal AND ListOrdinal =:ListOrdinal ";
	}
	/**
	 * The insert sets all eight columns, so every one of them must be present in the parameter
	 * list.
	 */
	private String getInsertElementSql() {
		return "INSERT INTO GastroElement (GastroSetProductId,Ordinal,Type,Price,Quantity,Name,IsDifferentPrice,GastroElementOrdinal) " +
				"VALUES (:GastroSetProductId,:Ordinal,:Type,:Price,:Quantity,:Name,:IsDifferentPrice,:GastroElementOrdinal)";
	}
	/**
	 * Column order here does not matter for binding, because values are matched by parameter name.
	 */
	private String getInsertElementListSql() {
		return "INSERT INTO GastroElementList (GastroSetProductId,Ordinal,ListOrdinal,ElementProductId,Price,Quantity,isDefault,IsPriceFromProduct) " +
				"VALUES (:GastroSetProductId,:Ordinal,:ListOrdinal,:ElementProductId,:Price,:Quantity,:isDefault,:IsPriceFromProduct)";
	}

	/**
	 * Selects every list entry of one element, bound through the dGastroSetProductId and dOrdinal
	 * parameters.
	 */
	final String getSelectElementListSql() {
		return "SELECT GastroElementList.* " +
				"FROM GastroElementList " +
				" WHERE GastroElementList.GastroSetProductId=:dGastroSetProductId " +
						"and GastroElementList.Ordinal=:dOrdinal";
	}
}
