/*
 * Reads and writes rows of the VatRate table through static methods that build SQL strings and run
 * them with DbSessionFactory or NamedQueryHelper. Reads map rows into records with
 * VatRateRowMapper. Deletion never removes a row; it only clears IsActive. saveVatRate chooses
 * among insert, insert with a given id, and update by the record's id state and the WriteMode.
 * synchronizeVatRates imports a cursor of rates in a single transaction and can deactivate rates
 * that are missing from the import. Methods that call getContext rely on setContext having been
 * called first, because the static converter starts as null.
 */
package pl.com.galnolix.pos72db;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.CommitException;
import unnamed.DataAccessException;
import unnamed.DataException;
import unnamed.DataMap;
import unnamed.DataUtils;
import unnamed.DateSource;
import unnamed.DbConnectException;
import unnamed.DbConnection;
import unnamed.DbSessionFactory;
import unnamed.DataRecord;
import unnamed.IdConverter;
import unnamed.IdSequenceFactory;
import unnamed.JsonHelper;
import unnamed.NamedQueryHelper;
import unnamed.ObjectId;
import unnamed.ResultCursor;
import unnamed.RowMapper;
import unnamed.SqlParameter;

public class VatRateDao
{
   /**
    * Starts as null and is set only by setContext. It converts between ObjectId values and integer
    * keys for id parameters and for the VatRateId put into saved records.
    */
   private static IdConverter context = null;
   /**
    * A fixed converter used by the synchronization preload and the product check. It is
    * independent of setContext.
    */
   private static IdConverter defaultContext = IdSequenceFactory.defaultConverter();

   private static IdConverter getContext()
   {
      return context;
   }

   public static void setContext(IdConverter context)
   {
      VatRateDao.context = context;
   }

   /**
    * Both the six-column list and the trailing space are shared by every select below, which
    * appends its WHERE clause.
    */
   private static String selectBaseSql()
   {
      return
          "SELECT Creation,LastUpdate,IsActive,VatRateId,Value, ExternalId FROM VatRate " ;
   }

   private static String selectByIdSql()
   {
      return
          selectBaseSql()
          + " WHERE VatRateId=?" ;
   }

   private static String selectByValueSql()
   {
      return
          selectBaseSql()
          + " WHERE Value=?" ;
   }

   /**
    * Selects only rows whose IsActive column is 1, which excludes soft-deleted rates.
    */
   private static String selectActiveSql()
   {
      return
          selectBaseSql()
          + " WHERE isActive=1 " ;
   }

   /**
    * The VALUES list is left open after three placeholders: 1 IsActive, 2 Value, 3 ExternalId.
    * This matches mapRowParams, so callers append the date and id parts starting at position 4.
    */
   private static String insertBaseSql()
   {
      return
          "INSERT INTO VatRate(IsActive,Value,ExternalId,Creation,LastUpdate) VALUES(?,?,?"  ;
   }

   /**
    * Both dates come from the database server clock, so the caller supplies only parameters 1 to
    * 3.
    */
   private static String insertSql()
   {
      return
          insertBaseSql()
          + ",getdate(),getdate())" ;
   }

   /**
    * Creation comes from parameter 4 and LastUpdate from the server clock.
    */
   private static String insertSqlWithGivenDate()
   {
     return
         insertBaseSql()
         + ",?,getDate())" ;
   }

   /**
    * When crtDateOnly is true, Creation and LastUpdate are parameters 4 and 5 and the id is
    * parameter 6. When it is false, LastUpdate uses the server clock and the id moves to parameter
    * 5. saveVatRate adds its parameters in these two layouts.
    */
   private static String insertWithIdSql(boolean crtDateOnly)
   {
     String result = "";
     if (crtDateOnly)
     {
       result ="INSERT INTO VatRate(IsActive,Value,ExternalId,Creation,LastUpdate,VatRateId) VALUES(?,?,?,?,?,?)"  ;
     }
     else
     {
       result =
         "INSERT INTO VatRate(IsActive,Value,ExternalId,Creation,LastUpdate,VatRateId) VALUES(?,?,?,?,getDate(),?)"  ;
     }
     return result;
   }

   private static String updateBaseSql()
   {
      return
       "UPDATE VatRate SET  IsActive=?,Value= ?, ExternalId=?"   ;
   }

   /**
    * The id is parameter 4, right after the three shared parameters. Creation is left untouched.
    */
   private static String updateSql()
   {
      return
          updateBaseSql() +
      ",LastUpdate=getdate() WHERE VatRateId=?" ;
   }

   /**
    * Uses the same parameter layouts as insertWithIdSql. With true the order is 4 Creation, 5
    * LastUpdate, 6 id. With false it is 4 Creation, 5 id, and LastUpdate uses the server clock.
    */
   private static String updateWithDatesSql(boolean crtDateOnly)
   {
      String result = "";

      if (crtDateOnly)
      {
        result =
          updateBaseSql() +
          ",Creation=?,LastUpdate=? WHERE VatRateId=?" ;
      }
      else
      {
        result =
          updateBaseSql() +
          ",Creation=?,LastUpdate=getDate() WHERE VatRateId=?" ;
      }
      return result;
   }

   /**
    * Soft delete: the row stays in the table, IsActive becomes 0 and LastUpdate is refreshed, so
    * reads of active rates skip it.
    */
   private static String deactivateSql()
   {
      return
          "UPDATE VatRate SET  IsActive=0, LastUpdate=getdate() WHERE VatRateId=?";
   }

   private static String selectLastUpdateSql()
   {
      return
          "Select LastUpdate from VatRate "
          + " WHERE VatRateId=?" ;
   }

    /**
     * The returned record is built locally from aId and a true IsDeleted flag, not read back from
     * the table. The identity flag passed to executeUpdate is fixed at true.
     */
    public static DataRecord deleteVatRate(ObjectId aId, DbConnection aConnection) throws DataException
    {
      try
      {
       DbSessionFactory.executeUpdate(aConnection,
                         deactivateSql(),
                         DbSessionFactory.idParams(aId,  getContext()),
                         "",
                         true);

        DataMap result = new DataMap();
        result.put("VatRateId", aId) ;
        result.put("IsDeleted", Boolean.valueOf(true));
        return result;
      } catch (DataException anException)
      {
        throw new DataException(anException.getMessage(), anException);
      }
    }

    /**
     * Works like the two-argument overload, but the caller chooses the identity flag;
     * synchronizeVatRates passes false.
     */
    public static DataRecord deleteVatRate(ObjectId aId, DbConnection aConnection, boolean anHasIdentity) throws DataException
    {
      try
      {
       DbSessionFactory.executeUpdate(aConnection,
                         deactivateSql(),
                         DbSessionFactory.idParams(aId,  getContext()),
                         "",
                         anHasIdentity);

        DataMap result = new DataMap();
        result.put("VatRateId", aId) ;
        result.put("IsDeleted", Boolean.valueOf(true));
        return result;
      } catch (DataException anException)
      {
        throw new DataException(anException.getMessage(), anException);
      }
    }

    /**
     * The id parameter is converted with the static context, while the returned row's id is built
     * with aContext through VatRateRowMapper.
     */
    public static DataRecord readVatRateById(ObjectId anId, DbConnection aConnection, IdConverter aContext, boolean anHasIdentity) throws DataException  {
      try
      {
        return
        DbSessionFactory.readRecord(aConnection,
                          selectByIdSql(),
                          DbSessionFactory.idParams(anId, getContext()),
                          new VatRateRowMapper(aContext),
                          "blad vatRateReadById",
                           anHasIdentity);
      } catch ( DataException anException )
      {
        throw new DataException(anException.getMessage(), anException);
      }
    }

    /**
     * Binds the external id as a named parameter instead of a positional one, and selects all
     * columns of the table.
     */
    public static DataRecord readVatRateByExternalId(String anExternalId, DbConnection aConnection, IdConverter aContext, boolean anHasIdentity) throws DataException
    {
      try
      {
          String sql =
         "select * from VatRate where ExternalId = :dExternalId";

        ArrayList params = NamedQueryHelper.newParams() ;
        params.add(NamedQueryHelper.stringParam("dExternalId", anExternalId));
        return
        NamedQueryHelper.readRecord(aConnection,
                           sql,
                           params,
                           new VatRateRowMapper(aContext),
                           "[vatRateReadByExtId] ",
                           anHasIdentity);
      } catch ( DataException anException )
      {
        throw new DataException( anException.getMessage(), anException );
      }
    }

    /**
     * Looks a rate up by exact equality on Value.
     */
    public static DataRecord readVatRateByValue( Amount aValue, DbConnection aConnection, IdConverter aContext, boolean anHasIdentity) throws DataException
    {
      try
      {
        // Only values above zero are rescaled to AmountFactory.SCALE before binding. Zero and
        // negatives, such as the -1 marker for tax-free rates, are bound unchanged.
        if( aValue.compareTo(AmountFactory.ZERO) == 1 )
        {
          aValue = aValue.scale( AmountFactory.SCALE);
        }
        ArrayList params = DbSessionFactory.newParams();
        params.add(DbSessionFactory.amountParam(1, aValue));
        return
        DbSessionFactory.readRecord( aConnection, selectByValueSql(), params, new VatRateRowMapper(aContext), "blad vatRateReadById", anHasIdentity);
      } catch ( DataException anException )
      {
        throw new DataException( anException.getMessage(), anException);
      }
    }

    /**
     * allActive switches to the query that filters on IsActive=1. Without it every row is
     * returned, deactivated ones included. Neither query takes parameters, so the list stays
     * empty.
     */
    public static ResultCursor readAllVatRates(DbConnection aConnection, IdConverter aContext, boolean anHasIdentity, boolean allActive ) throws DataException
    {
      ArrayList params = new ArrayList();
      try
      {
        String sql = selectBaseSql();
        if (allActive) sql = selectActiveSql();
        return DbSessionFactory.readCursor( aConnection, sql, params, new VatRateRowMapper(aContext), anHasIdentity);
      } catch (DataException anException )
      {
        throw new DataException(anException.getMessage(), anException);
      }
    }

    /**
     * Defaults to the identity flag true and to active rates only.
     */
    public static ResultCursor readAllVatRates(DbConnection aConnection, IdConverter aContext) throws DataException {
      return readAllVatRates(aConnection, aContext, true, true);
    }

    public static ResultCursor openVatRates(DbConnection aConnection, IdConverter aContext) throws DataException {
      return readAllVatRates(aConnection, aContext);
    }

    /**
     * Builds parameters 1 to 3, which every insert and update here shares. IsActive is 0 only when
     * the record has IsDeleted set to true; a missing key gives 1. A tax-free record stores -1 as
     * its value in place of its "value" field. A missing ExternalId becomes an empty string.
     * Callers append their own parameters starting at position 4.
     */
    private static ArrayList<SqlParameter> mapRowParams(DataRecord aVatRate) throws DataAccessException {
    ArrayList<SqlParameter> params = new ArrayList();
    try {
      int isActive = (aVatRate.contains("IsDeleted")?(aVatRate.getBoolean("IsDeleted")?0:1):1);
      params.add(DbSessionFactory.intParam(1, isActive)); 
      if(aVatRate.getBoolean("IsTaxFree"))
      {
        params.add(DbSessionFactory.decimalParam(2, new BigDecimal(-1))); 
      } else 
      {
        params.add(DbSessionFactory.decimalParam(2, aVatRate.getBigDecimal("value"))); 
      }
      if(!aVatRate.contains("ExternalId"))
          params.add(DbSessionFactory.stringParam(3, new String("")));
      else
      	  params.add(DbSessionFactory.stringParam(3, aVatRate.getString("ExternalId")));
      return params;
    } catch (DataAccessException anException) {
      throw anException;
    }
  }

  /**
   * A VatRateId that reports isNew leads to an insert. Any other id leads to a write chosen by
   * aMode. For inserts, the int returned by executeUpdate is converted back through the static
   * context and merged into the returned record as VatRateId.
   */
  public static DataRecord saveVatRate(DataRecord aVatRate, DbConnection aConnection, String aProcessName, WriteMode aMode, boolean anIdentityInsert, boolean anAutoCommit) throws DataException
  {
    ArrayList<SqlParameter> params = new ArrayList();
    try
    {
      int id;
      if( aVatRate.getId("VatRateId").isNew())
      {
        // If aMode is none of the insert modes listed below, no SQL runs, and -1 is converted and
        // merged as the VatRateId.
        id = -1;

        params = mapRowParams(aVatRate);

        // Synchronization-style modes keep the record's own Creation date as parameter 4. NORMAL
        // lets the server set both dates.
        if( aMode == WriteMode.SYNCHRONIZATION || aMode == WriteMode.SYNCHRONIZATION_WITH_CHECK || aMode == WriteMode.REGENERATEDATABASE)
        {
          params.add(DbSessionFactory.dateParam(4,aVatRate.getDate("Creation")));
          id = DbSessionFactory.executeUpdate(aConnection, insertSqlWithGivenDate(), params, aProcessName, anAutoCommit);
        }
        if( aMode==WriteMode.NORMAL)
        {
         id = DbSessionFactory.executeUpdate(aConnection, insertSql(), params, aProcessName, anAutoCommit);
        }
        DataMap defaultValues = new DataMap();
        defaultValues.put("VatRateId", getContext().toId(id));
        aVatRate = DataUtils.merge(aVatRate,defaultValues);
      } else
      {
        params = mapRowParams(aVatRate);

        // In SYNCHRONIZATION mode an existing id is always inserted as a new row carrying that id,
        // with no check that the row exists. The parameters are 4 Creation and 5 key.
        if( aMode == WriteMode.SYNCHRONIZATION)
        {
          params.add(DbSessionFactory.dateParam(4, aVatRate.getDate("Creation")));
          params.add(DbSessionFactory.intParam(5, getContext().toKey(aVatRate.getId("VatRateId"))));
          int id1 = -1;
          String anSql;
          // On SQL Server, IDENTITY_INSERT must be switched on so an explicit VatRateId can go
          // into an identity column. The statement switches it off again in the same batch.
          if (anIdentityInsert)
            anSql = " SET IDENTITY_INSERT vatrate ON; " + insertWithIdSql(false) + "; SET IDENTITY_INSERT vatrate OFF";
          else
            anSql = insertWithIdSql(false);
          id1 = DbSessionFactory.executeUpdate(aConnection, anSql, params, "", anAutoCommit);
          DataMap defaultValues = new DataMap();
          defaultValues.put("VatRateId",getContext().toId(id1));
          aVatRate = DataUtils.merge(aVatRate,defaultValues);
        }
        // The LastUpdate lookup decides between update and insert. A lookup that throws, whether
        // because the row is missing or the query failed, sets result to false, and the record is
        // then inserted with its given id.
        if( aMode == WriteMode.SYNCHRONIZATION_WITH_CHECK || aMode == WriteMode.REGENERATEDATABASE)
        {        
          boolean result = true;
          DataRecord oldRecord = null;
          try
          {
            oldRecord = DbSessionFactory.readRecord(aConnection, selectLastUpdateSql(), DbSessionFactory.idParams(aVatRate.getId("VatRateId"), getContext()), new VatRateLastUpdateMapper(), "", false);
          }
          catch (DataException | unnamed.DbQueryException anException)
          {
            result = false;
          }
          boolean anCrtDateOnly = false;
          if (result)
          {
             // REGENERATEDATABASE skips the write and returns the record unchanged when the stored
             // row is strictly newer. For example, stored LastUpdate 10:05 against incoming 10:00
             // skips the write. Equal times still write.
             if (aMode == WriteMode.REGENERATEDATABASE && oldRecord.getDate("LastUpdate").after(aVatRate.getDate("LastUpdate")))
             {
               return aVatRate;
             }
          }
          params.add(DbSessionFactory.dateParam(4, aVatRate.getDate("Creation")));
          // Parameters must match the crtDateOnly layout used below. REGENERATEDATABASE writes 4
          // Creation, 5 LastUpdate and 6 id. SYNCHRONIZATION_WITH_CHECK writes 4 Creation and 5 id
          // and lets the server set LastUpdate.
          if (aMode == WriteMode.REGENERATEDATABASE)
          {
            params.add(DbSessionFactory.dateParam(5, aVatRate.getDate("LastUpdate")));
            params.add(DbSessionFactory.intParam(6, getContext().toKey(aVatRate.getId("VatRateId"))));
            anCrtDateOnly = true;
          }
          else
            params.add(DbSessionFactory.intParam(5, getContext().toKey(aVatRate.getId("VatRateId"))));
          
          if (result == false)
          {
            String anSql;
            if (anIdentityInsert)
              anSql = " SET IDENTITY_INSERT vatrate ON; " + insertWithIdSql(anCrtDateOnly) + "; SET IDENTITY_INSERT vatrate OFF";
            else
              anSql = insertWithIdSql(anCrtDateOnly);
            int id1 = DbSessionFactory.executeUpdate(aConnection, anSql, params, "", anAutoCommit);
            DataMap defaultValues = new DataMap();
            defaultValues.put("VatRateId",getContext().toId(id1));
            aVatRate = DataUtils.merge(aVatRate,defaultValues);}
          else
          {
            DbSessionFactory.executeUpdate(aConnection,
                              updateWithDatesSql(anCrtDateOnly),
                              params,
                              "",
                              anAutoCommit);
          }
        }
        // NORMAL updates IsActive, Value and ExternalId, refreshes LastUpdate, and leaves Creation
        // as stored.
        if( aMode==WriteMode.NORMAL)
        {
          params.add(DbSessionFactory.intParam(4, getContext().toKey(aVatRate.getId("VatRateId"))));
          DbSessionFactory.executeUpdate(aConnection,
                            updateSql(),
                            params,
                            "",
                            anAutoCommit);
        }
      }
      return aVatRate;
    } catch(DataAccessException e)
    {
      // Both exception types are rethrown as DataException, with a fixed prefix added to the
      // message and the cause kept.
      throw new DataException("Błąd w funkcji TDbLibVatRate.vatRate "+e.getMessage(), e);
    } catch(DataException e)
    {
      e.printStackTrace();
      throw new DataException("Błąd w funkcji TDbLibVatRate.vatRate "+e.getMessage(), e);
    }
    }

    /**
     * Returns rows changed at or after aLastUpdate, oldest first. anHasIdentity only reaches query
     * building; readCursor always receives true.
     */
    public static ResultCursor readVatRatesSince(DbConnection aConnection, IdConverter aContext, boolean anHasIdentity, DateSource aLastUpdate)
                 throws DataException
    {
    	try
    	{
    		String query = countSinceSelect(anHasIdentity) ;
    	  ArrayList params = sinceParams(aLastUpdate);

    	  ResultCursor result = DbSessionFactory.readCursor(aConnection, query, params, new VatRateRowMapper(aContext), true);

    	  return result;
    	} catch (DataException anException)
    	{
    		throw new DataException(anException.getMessage(), anException);
    	} 
    }

    /**
     * Both branches add the same ORDER BY, so the result is always in ascending LastUpdate order
     * whatever the flag.
     */
    private static String countSinceSelect(boolean anHasIdentity)
    {
    	String query = "" ;


   		query = selectBaseSql() + " WHERE VatRate.LASTUPDATE>=?" ;

	   	if(anHasIdentity)
   	{
   			query += " ORDER BY VatRate.LASTUPDATE";
   	}
   		else
   		{
   				query += " ORDER BY VatRate.LASTUPDATE";
   		}

   	return query;
    }

    private static ArrayList<SqlParameter> sinceParams(DateSource aLastUpdate)
    {
    	ArrayList<SqlParameter> result = new ArrayList<SqlParameter>() ;

    	result.add(DbSessionFactory.dateSourceParam(1, aLastUpdate));

    	return result ;
    }

    /**
     * The count is aliased Ile in SQL. countVatRatesSince maps that alias to the key "Count"
     * before reading it.
     */
    private static String countSinceSql()
    {
      return
      "Select Count(*) as Ile From VatRate "
      +   "Where LastUpdate>=?";
    }

    /**
     * Counts rows with LastUpdate at or after the given date. Both catch blocks throw a fixed
     * message with the connection info and do not attach the original exception.
     */
    public static int countVatRatesSince(DbConnection aConnection, DateSource aLastUpdate) throws
        DataException
    {
      String anInfo = aConnection.getInfo();
      try
      {
        return
            DbSessionFactory.readRecord(aConnection,
                              countSinceSql(),
                              DbSessionFactory.dateParams(aLastUpdate),
                              DbSessionFactory.aliasMapper("Count", "Ile"),
                              "", true).getInt("Count");
      }
      catch (DataAccessException anException)
      {
        throw new DataException("[TDbLibVatRate:vatRateCountSinceLastUpdate]" + anInfo +
                                   "Wystąpił błąd przy odczycie ilości stawek vat w bazie");
      }
      catch (DataException anException)
      {
        throw new DataException("[TDbLibVatRate:vatRateCountSinceLastUpdate]" + anInfo +
                                 "Wystąpił błąd przy odczycie ilości stawek vat w bazie");
      }
    }

    /**
     * Both dates come from the server clock, and the parameters are positions 1 to 3 from
     * mapRowParams.
     */
    private static String insertSqlWithDefaultDates()
    {
      return
          "INSERT INTO VatRate(IsActive,Value,ExternalId,Creation,LastUpdate) VALUES(?,?,?,getdate(),getdate())";
    }

    /**
     * The steps run in a fixed order. In synchronize mode the active rates are preloaded into the
     * map before the transaction opens. Every write then passes autoCommit false so it joins one
     * transaction, and the leftovers are deactivated before the commit. Any CommitException or
     * DataException rolls the whole import back. The connection is released in finally only when
     * anAutoCommit is true.
     */
    public static void synchronizeVatRates(ResultCursor aList, boolean anIsSynchronizeMode, DbConnection aConnection, String aProcessName, boolean anAutoCommit) throws DataException
    {
      // active rates with an external id, keyed by value; those left over at the end are deactivated
      Map<Integer, ObjectId> vatRgateMap = new HashMap<Integer, ObjectId>();
      try
      {
        if (anIsSynchronizeMode)
        {
          // Uses defaultContext rather than the static context, so the preload works even if
          // setContext was never called.
          ResultCursor vatRateList = DbSessionFactory.readCursor(aConnection, selectActiveSql(), new ArrayList(), new VatRateRowMapper(defaultContext), false);
          try
          {
            for (; vatRateList.next(); )
            {
              DataRecord currentRate = vatRateList.getRecord();
              // VatRateRowMapper turns a null ExternalId into an empty string, so trim always has
              // a string to work on.
              String extId =  currentRate.getString("ExternalId").trim();
              if (!((Boolean)currentRate.getBoolean("IsDeleted")) && extId.length() != 0)
              {
                // The key is the integer part of the rate value, for example 23.00 gives 23. Two
                // active rates with the same integer part share a key, and the one read last stays
                // in the map.
                vatRgateMap.put(JsonHelper.getAmount(currentRate, "Value").intValue(), currentRate.getId("VatRateId"));
              }  
            }
            vatRateList.close();
          }
          catch (DataAccessException anE)
          {
            throw new DataException("Błąd w funkcji dataExchangeVatRateSaveList "
                                      + anE.getMessage(), anE);
          }
        }

        beginTransaction(aConnection);
        try
        {
          for (; aList.next(); )
          {
            DataRecord vatRate = aList.getRecord();
            DataRecord row = null;
            ArrayList<SqlParameter> params = new ArrayList();
            // Incoming records with a non-empty VatRateExtId are matched to an existing row by
            // exact value. Records without one always become new rows further down.
            String rateExtId = vatRate.getString("VatRateExtId");
            if (rateExtId != null && !rateExtId.equals("")  )
            {
              BigDecimal value = vatRate.getBigDecimal("Value"); 
              // Removing the value marks this rate as present in the import, so it will not be
              // deactivated at the end.
              vatRgateMap.remove(AmountFactory.fromDecimal(value).intValue());

              params = new ArrayList();
              params.add(DbSessionFactory.decimalParam(1, value));
              // A null row means no stored rate has this exact value, which leads to an insert
              // with server dates. Otherwise the found vatrateid is updated.
              row = DbSessionFactory.findRecord(aConnection, "SELECT vatrateid FROM VatRate WHERE value=?", params, (RowMapper) null, false);
              params = mapRowParams(vatRate);
              params.add(DbSessionFactory.stringParam(3, rateExtId));
              if (row == null)
              {
                DbSessionFactory.executeUpdate(aConnection, insertSqlWithDefaultDates(),
                                  params,
                                  "", false);

              }
              else
              {
                String sqlInsertUpdate = "UPDATE VatRate SET  IsActive=?,Value=?,ExternalId=?,LastUpdate=getdate() WHERE vatrateid=?";

                params.add(DbSessionFactory.intParam(4, row.getInt("vatrateid")));

                DbSessionFactory.executeUpdate(aConnection, sqlInsertUpdate,
                                  params,
                                  "", false);
              }
              // Skips the plain insert below, which is only for records without an external id.
              continue;
            }
              
             
            try
            {
              params = mapRowParams(vatRate);
              // Each record without an external id is inserted as a new row every time, with no
              // lookup by value first.
              int id = DbSessionFactory.executeUpdate(aConnection, insertSql(),
                                          params,
                                          aProcessName, false);
              DataMap defaultValues = new DataMap();
              defaultValues.put("VatRateId", getContext().toId(id));
              row = DataUtils.merge(vatRate, defaultValues);
            }
            catch (DataAccessException e)
            {
              throw new DataException("Błąd w funkcji TDbLibVatRate.vatRate " + e.getMessage(), e);
            }
            catch (DataException e)
            {
              throw new DataException("Błąd w funkcji TDbLibVatRate.vatRate " + e.getMessage(), e);
            }
          }
        }
        catch (DataAccessException e)
        {
          throw new DataException("Błąd w funkcji TDbLibVatRate.vatRate " + e.getMessage(), e);
        }

        // Rates that were active with an external id but did not appear in the import are
        // soft-deleted, unless an active product still uses them.
        if (anIsSynchronizeMode)
        {
          if (vatRgateMap.size() > 0)
          {
            Iterator<ObjectId> it = vatRgateMap.values().iterator();
            ObjectId vtaId = null;
            while (it.hasNext())
            {
              vtaId = it.next();
              if (!hasActiveProducts(vtaId, aConnection))
                deleteVatRate(vtaId, aConnection, false);              
            }
          }
        }
        commitTransaction(aConnection);
      } catch (CommitException e){
        rollbackTransaction(aConnection);
        throw new DataException("Błąd w funkcji TDbLibVatRate.vatRate " + e.getMessage(), e);
      } catch (DataException e){
        rollbackTransaction(aConnection);
        throw new DataException("Błąd w funkcji TDbLibVatRate.vatRate " + e.getMessage(), e);
      } finally{
        if (anAutoCommit)
          aConnection.release();
      }
    }

    /**
     * Returns true as soon as the query yields one row, meaning at least one active product uses
     * the rate. The cursor is closed before returning.
     */
    private static boolean hasActiveProducts( ObjectId aVatRateId, DbConnection aConnection) throws DataException
    {
      ResultCursor list = null;
      try
      {
        list = NamedQueryHelper.readCursor(aConnection, "SELECT ProductId FROM Product WHERE IsActive=1 AND VatRateId = :vrid", NamedQueryHelper.idParams("vrid", aVatRateId, defaultContext), (RowMapper) null, false);
        boolean result = list.next();
        list.close();
        return result;
      }
      catch (DataAccessException e)
      {
        throw new DataException("Błąd w funkcji dataExchangeActiveProductForVatRate "
                                  + e.getMessage(), e);
      }
    }

    /**
     * Wraps DbConnectException as a CommitException, so synchronizeVatRates treats a failure to
     * start the transaction like any other commit failure.
     */
    private static void beginTransaction(DbConnection aConnection) throws CommitException
    {
      try
      {
        aConnection.beginTransaction();
      }
      catch (CommitException anE)
      {
        throw new CommitException(anE.getMessage(), anE);
      }
      catch (DbConnectException anE)
      {
        throw new CommitException(anE.getMessage(), anE);
      }
    }

    /**
     * There is no throws clause here, so CommitException must be unchecked. Its catch in
     * synchronizeVatRates still receives a failed commit and triggers a rollback.
     */
    private static void commitTransaction(DbConnection aConnection)
    {
      try
      {
        aConnection.commit();
      }
      catch (SQLException anE) { throw new CommitException(anE.getMessage(), anE);
      }
      catch (DbConnectException anE) { throw new CommitException(anE.getMessage(), anE);
      }
    }

    /**
     * Rollback errors are only printed, so the exception that triggered the rollback is the one
     * the caller sees.
     */
    private static void rollbackTransaction(DbConnection aConnection)
    {
      try
      {
        aConnection.rollback();
      }
      catch (SQLException anE) { anE.printStackTrace();
      }
      catch (DbConnectException anE) { anE.printStackTrace();
      }
    }

}
