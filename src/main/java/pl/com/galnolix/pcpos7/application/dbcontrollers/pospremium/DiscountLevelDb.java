/*
 * Reads, counts, deactivates and writes rows of the DiscountLevel table through static helpers
 * that pass SQL text from the private builder methods to DbSessionFactory. Read results are turned
 * into records by DiscountLevelMapper, and a level is located by its LevelNumber column
 * throughout. Every public or package method takes a flag (toBuffer, forBuffer or useBuffer) that
 * decides whether the connection is ended in a finally block. The write method also opens a
 * transaction, commits it on success and rolls it back on failure. Identifiers handed back to
 * callers are built from the level number through the IdConverter.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.SQLException;
import java.util.ArrayList;

import pl.com.galnolix.pos72db.WriteMode;
import unnamed.CommitException;
import unnamed.ConfigException;
import unnamed.DataAccessException;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DbConnectException;
import unnamed.DbConnection;
import unnamed.DbSessionFactory;
import unnamed.IdConverter;
import unnamed.ObjectId;
import unnamed.QueryException;
import unnamed.ResultCursor;

public class DiscountLevelDb {

  private static String selectByLevelNumberSql(){
    return "SELECT * FROM DiscountLevel WHERE LevelNumber= ? ";  	
  }
  
  /**
   * Deactivates instead of deleting: the row stays in the table with isActive set to 0, and
   * LastUpdate moves to the server time so change-tracking queries pick it up.
   */
  private static String deactivateSql(){
    return "UPDATE DiscountLevel SET isActive=0, LastUpdate=getdate() "+
           " WHERE  LevelNumber= ? ";
  }
   
  private static String insertSql(){
    return "INSERT INTO DiscountLevel (LevelNumber, DiscountRate, LastUpdate, Creation, isActive) "+
           " VALUES (?, ?, getdate(), getdate(), ? ) ";
  }
 
  /**
   * With writeDates true there are five placeholders (number, rate, active flag, LastUpdate,
   * Creation). Otherwise LastUpdate comes from the server's getDate(), so only four are bound and
   * Creation becomes the fourth.
   */
  private static String insertLevelSql( boolean writeDates )
  {
    if( writeDates )
    {
      return "INSERT INTO DiscountLevel (LevelNumber, DiscountRate, isActive, LastUpdate, Creation) "+
          " VALUES (?, ?,?,?,?) ";
    }  
    return "INSERT INTO DiscountLevel (LevelNumber, DiscountRate, isActive, LastUpdate, Creation) "+
        " VALUES (?, ?,?,getDate(),?) ";
  }
  
  private static String selectAllSql(){
    return "SELECT * FROM DiscountLevel ";
  }
  
  private static String selectActiveSql(){
    return selectAllSql() + " WHERE isActive=1 ";
  }
  
  private static String updateSql(){
    return "UPDATE DiscountLevel " +
           "SET DiscountRate = ? " +
           ",LastUpdate=getdate(), isActive = ? " +
           "WHERE LevelNumber = ? ";
  }
  
  /**
   * Parameter order with useDates: rate, Creation, active flag, LastUpdate, LevelNumber (five).
   * Without it LastUpdate is server time and LevelNumber moves to position four.
   */
  private static String updateLevelSql( boolean useDates )
  {
    if( useDates )
    {
      return  "UPDATE DiscountLevel " +
      "SET DiscountRate = ?, Creation = ? " +
      ",isActive=?,LastUpdate=? WHERE LevelNumber = ? ";
    }
    return  "UPDATE DiscountLevel " +
    "SET DiscountRate = ?, Creation = ? " +
    ",isActive=?,LastUpdate=getDate() WHERE LevelNumber = ? ";
  }
  
	/**
	 * Counts every row whatever its isActive value; the result column is aliased Ile and renamed
	 * to Count when read.
	 */
	private static String countSinceLastUpdateSql(){
	  return "Select Count(*) as Ile From DiscountLevel "+
	         "Where LastUpdate>=?";
	}
  
	/**
	 * The comparison is inclusive, so a row whose LastUpdate equals the given date is returned.
	 */
	private static String selectSinceLastUpdateSql(){
	  return selectAllSql() + " WHERE LastUpdate>=?";
	}
	
  /**
   * Odczytuje listę poziomów rabatu zmienionych od podanej daty
   * */
	public static ResultCursor readDiscountLevelsSince(DbConnection dbc, DateSource date, 
			boolean toBuffer, IdConverter idconv) throws ConfigException {
		// Only QueryException is converted to ConfigException; the finally block ends the
		// connection whenever toBuffer is set, on success as well as on failure.
		try{
			// utwórz listę parametrów
			ArrayList pp = new ArrayList();
			pp.add( DbSessionFactory.param(1, date));
			// wykonaj zapytanie
			return DbSessionFactory.query(dbc, selectSinceLastUpdateSql(), pp, new DiscountLevelMapper(idconv), false);
		}
	  catch(QueryException e)
	  {
	    throw new ConfigException( e.getMessage(), e);
	  }				
		finally{
			if (toBuffer) {
				dbc.end();
			}
		}
	}
	
  /**
   * Odczytuje liczbę rekordów poziomów rabatu zmienionych od podanej daty, bez uwzględnienia, czy są usunięte czy nie 
   */
	static int countSinceLastUpdate(DbConnection dbc, DateSource date, boolean toBuffer)
	  throws ConfigException
	{    
	  String PROCEDURE_ID = "[TDbLibDiscount:discountLevelCountSinceLastUpdate]";
	  String prefix = PROCEDURE_ID+dbc.getLabel();
	  String errorMsg = prefix + "Wystąpił błąd przy odczycie ilości poziomow rabatow w bazie";
	  try{
      // columnAlias maps the SQL alias Ile to the field name Count, which is then read with getInt
      // and cast to int.
      return (int)DbSessionFactory
        .queryOneAliased(dbc, 
                  countSinceLastUpdateSql(), 
                  DbSessionFactory.dateParams( date ), 
                  DbSessionFactory.columnAlias("Count", "Ile"), "", false).getInt("Count");
    }
    catch( DataAccessException e)
    {
     throw new ConfigException( errorMsg);
    } 
		catch(QueryException e)
		{
			throw new ConfigException( prefix + "Wystąpił błąd przy odczycie ilości poziomów rabatów w bazie");
		}       
    finally{
      if( toBuffer ){
        dbc.end();
      }
    }
	}
	
	/**
   * Odczytuje poziom rabatu identyfikowany przez 'id'
   * @param db baza danych
   * @param id identyfikator poziomu rabatu
   * @param toBuffer czy zakończyć połączenie po odczycie
   * @return rekord danych z wczytanymi wpisami
   * @throws ConfigException
   */
  public static DataRecord readDiscountLevel(DbConnection db, ObjectId id, boolean toBuffer, IdConverter conv )
    throws ConfigException{
  	
    try
    {
      // sprawdź czy identyfikator ma poprawną wartość
      if( id.isNull()  )
      {                  
        throw new ConfigException( "Nieprawidłowa wartość identyfikatora: null" );
      }
      // odczytaj poziom rabatu
      // sporządź zapytanie
      DataRecord role =  DbSessionFactory.queryOne(db, selectByLevelNumberSql(), DbSessionFactory.idParams(id,conv), new DiscountLevelMapper(conv), false);
      // A missing row becomes an exception, so this method never returns null; the finally block
      // still ends the connection when toBuffer is set.
      if( role == null )
      {
        throw new ConfigException( "Poziom rabatu o id ="+ id.toString() + " nie został znaleziony w bazie");
      }
      return role;
    }
    catch(QueryException e)
    {
      throw new ConfigException( e.getMessage(), e);
    }               
    finally
    {
      if (toBuffer )
      {
        db.end();
      }
    }
  }

  /**
   * Wyszukaj poziom rabatu o podanym numerze
   * @param conn połączenie z bazą
   * @param levelNumber numer poziomu rabatu
   * @param forBuffer czy zakończyć połączenie po odczycie
   * @return identyfikator poziomu rabatu lub nowy pusty identyfikator, gdy poziomu nie ma w bazie
   * @throws ConfigException
   */
	private static ObjectId findDiscountLevelId( DbConnection conn, int levelNumber, boolean forBuffer, IdConverter conv)
	  throws ConfigException
	{
		try {						
      // utwórz listę parametrów
      ArrayList pp = new ArrayList();
      pp.add(  DbSessionFactory.param(1, levelNumber));
      // wykonaj zapytanie			
			DataRecord data = DbSessionFactory.queryOne(conn, selectByLevelNumberSql(), pp, new DiscountLevelMapper(conv), false);
			// Absence is signalled by a fresh id from the converter rather than by null; the
			// callers in this class detect it with isNull().
			if( data == null ){
				return conv.newId();
			}
			else {
				return data.getId("DiscountLevelId");
			}
		}
		catch( QueryException e){
			throw new ConfigException( e.getMessage(), e );
		} catch (DataAccessException e)
		{
			throw new ConfigException( e.getMessage(), e );
		}         
		finally{
			if (forBuffer) {
				conn.end();
			}
		}
	}

	/**
	 * Usuń poziom rabatowy o podanym identyfikatorze
	 * @throws ConfigException 
	 */
	public static DataRecord deleteDiscountLevel(DbConnection conn,
			ObjectId deleteId, IdConverter conv) throws ConfigException { 
		try {			
			// The null check sits inside the try, but only QueryException is caught, so this
			// ConfigException passes straight to the caller.
			if( deleteId.isNull() ) {
				throw new ConfigException("Usunięcie poziomu rabatu jest niemozliwe, identyfikator na wartość null");
			}
			// The row is deactivated, not removed, and nothing checks that a row actually matched.
			// The returned record reports the given id with IsDeleted true either way.
			DbSessionFactory.execute(conn, deactivateSql(), DbSessionFactory.idParams( deleteId, conv), "", true);
			DataMap out = new DataMap();
			out.put("DiscountLevelId", deleteId);
			out.put("IsDeleted", new Boolean(true));
			return out;
		} catch( QueryException e ){
			throw new ConfigException( e.getMessage(), e );
		}
	}

  /**
	 * Zapisz poziom rabatowy o podanych parametrach
	 * @param conn
	 * @param discountLevel
	 * @param writeMode
	 * @param useBuffer
	 * @param conv 
	 * @throws ConfigException
	 */
	public static DataRecord writeDiscountLevel(DbConnection conn,
			DataRecord discountLevel, WriteMode writeMode, boolean useBuffer, IdConverter conv)
	  throws ConfigException
	{
  	String PROCEDURE_ID = "[TDbLibDiscountLevel::discountLevelWrite]";
    String prefix = PROCEDURE_ID;
    String errorMsg = prefix + " Błąd podczas zapisu poziomu rabatu";
    
    // isActive is recomputed in every branch from the optional IsDeleted field (absent means
    // active) and is reported back as IsDeleted in the result.
    DataMap levelWritten = null;
    ObjectId levelId = null;
    int discountLevelExists = 0;
    boolean isActive = true;
    
		// The inner try rolls back on data, SQL, query and configuration errors. The outer one
		// wraps connection and commit failures without a rollback, and also SQL errors that escape
		// the inner handlers.
		try {
		try {
			conn.begin();
			
			switch( writeMode ){
				case NORMAL:
				{	
					levelId = discountLevel.getId("DiscountLevelId");					
					// Nowy poziom (bez identyfikatora) wstawiamy, chyba że istnieje usunięty poziom o tym numerze - wtedy aktualizujemy
					
					if(discountLevel.getInt("LevelNumber") < 0 || discountLevel.getInt("LevelNumber") > 9)
					{
					  throw new ConfigException ("Numery poziomów rabatowych muszą być z przedziału: 0 - 9");
					}					
					
					// Looks for an existing row with the same number. If one exists and its record
					// carries a true isDeleted field, the write below becomes an update instead of
					// an insert.
					ObjectId foundId = findDiscountLevelId(conn, discountLevel.getInt("LevelNumber"), false, conv);					
					if(!foundId.isNull())
					{
						DataRecord levelExists = DiscountLevelDb.readDiscountLevel(conn, foundId, false, conv);
						if(levelExists.hasField("isDeleted"))
						{
							if(levelExists.getBoolean("isDeleted")) discountLevelExists = 1;
						}						
					}					
					// Insert only when the incoming record has no id and no deleted row was found.
					// An existing row of the same number then means a duplicate and is rejected.
					if(levelId.isNull() && discountLevelExists == 0) 
					{
						if( !foundId.isNull() ){
							throw new ConfigException ("Poziom rabatowy o tym numerze istnieje już w bazie");
						}else{
							// utwórz listę parametrów
							ArrayList pp = new ArrayList();
							pp.add( DbSessionFactory.param(1, discountLevel.getInt("LevelNumber")));
							pp.add(DbSessionFactory.param(2, discountLevel.get("DiscountValue")));
							isActive = true;
							if (discountLevel.hasField("IsDeleted") ){
								isActive = !discountLevel.getBoolean("IsDeleted");
							}
							pp.add(DbSessionFactory.param(3, isActive ? 1 : 0 ));
							DbSessionFactory.execute(conn, insertSql(), pp, "", false);											
							// kopiuj identyfikator							
							levelId = conv.toId(discountLevel.getInt("LevelNumber"));
						}						
					}
					else {						
						// An incoming id must convert back to the same level number; for example
						// an id for level 3 sent with LevelNumber 5 is refused. A record without
						// an id that reached here matched a deleted row, so its id is built from
						// the number.
						if( !levelId.isNull() ){
							if( conv.toNumber( discountLevel.getId("DiscountLevelId")) != discountLevel.getInt("LevelNumber"))
							{
								throw new ConfigException ("Nie można zmienić numeru poziomu rabatowego");
							}
						}else
						{
						  levelId = conv.toId(discountLevel.getInt("LevelNumber"));
						}
						
					  // utwórz listę parametrów
            ArrayList pp = new ArrayList();
            
            pp.add(DbSessionFactory.param(1, discountLevel.get("DiscountValue")));
            isActive = true;
            if (discountLevel.hasField("IsDeleted") ){
              isActive = !discountLevel.getBoolean("IsDeleted");
            }
            pp.add(DbSessionFactory.param(2, isActive ? 1 : 0));
						pp.add(DbSessionFactory.param(3, discountLevel.getInt("LevelNumber")));
						// The update is keyed by LevelNumber and sets the active flag from
						// IsDeleted, so writing a deleted level with IsDeleted false reactivates
						// it.
						DbSessionFactory.execute(conn, updateSql(), pp, "", false);
					}
					break;
			  }	  
				// Inserts without any lookup. LastUpdate is taken from the server clock and
				// Creation from the incoming record.
				case SYNCHRONIZATION:{
          ArrayList pp = new ArrayList();
          pp.add(DbSessionFactory.param(1, discountLevel.getInt("LevelNumber")));
          pp.add(DbSessionFactory.param(2, discountLevel.get("DiscountValue")));
          isActive = true;
          if (discountLevel.hasField("IsDeleted") ){
            isActive = !discountLevel.getBoolean("IsDeleted");
          }
          pp.add(DbSessionFactory.param(3, isActive ? 1 : 0 ));
          pp.add(DbSessionFactory.param(4, discountLevel.getDate("Creation")));
          DbSessionFactory.execute(conn, insertLevelSql(false), pp, "", false);
          // kopiuj identyfikator         
          levelId = conv.toId(discountLevel.getInt("LevelNumber"));
					break;
				}
				// Both modes look the level up by number and insert when it is absent, otherwise
				// update it. Only REGENERATEDATABASE copies LastUpdate from the record instead of
				// using server time.
				case REGENERATEDATABASE:
				case SYNCHRONIZATION_WITH_CHECK:
				{
					ObjectId objectId = findDiscountLevelId( conn, discountLevel.getInt("LevelNumber"), false, conv );
					boolean dateWrite = false;
					if( objectId.isNull() ){						
						dateWrite = false;
						if (writeMode == WriteMode.REGENERATEDATABASE){
						  dateWrite = true;
						}												
						// tworzenie nowego obiektu
		        // utwórz listę parametrów
						ArrayList pp = new ArrayList();
  					pp.add(DbSessionFactory.param(1, discountLevel.getInt("LevelNumber") ));
  					pp.add(DbSessionFactory.param(2, discountLevel.get("DiscountValue")));
  					isActive = true;
  					if (discountLevel.hasField("IsDeleted") ){
  					  isActive = !discountLevel.getBoolean("IsDeleted");
            }
  					pp.add(DbSessionFactory.param(3, isActive ? 1 : 0));
  					// The extra date parameters must match the placeholder layout that
  					// insertLevelSql(dateWrite) returns.
  					if (dateWrite){
  					  pp.add(DbSessionFactory.param(4, discountLevel.getDate("LastUpdate")));
  					  pp.add(DbSessionFactory.param(5, discountLevel.getDate("Creation")));
  					}
  					else{  					  
  					  pp.add(DbSessionFactory.param(4, discountLevel.getDate("Creation")));
  					}
  					
  					DbSessionFactory.execute(conn,insertLevelSql(dateWrite), pp, "", false );
  					// kopiuj identyfikator  
  					levelId = conv.toId(discountLevel.getInt("LevelNumber"));
  					break;	
					}
					else
					{							
						if( writeMode == WriteMode.REGENERATEDATABASE ){
							DataRecord levelSearch = readDiscountLevel(conn, objectId, false, conv);
							dateWrite = true;
							// When the stored row is strictly newer than the incoming one, the
							// transaction is committed unchanged and the input record itself is
							// returned. For example, stored LastUpdate 12:05 against incoming
							// 12:00 skips the update, while equal times still update.
							if(levelSearch.getDate("LastUpdate").after(discountLevel.getDate("LastUpdate"))&& writeMode == WriteMode.REGENERATEDATABASE){
								// nic nie zmieniamy
								conn.commit();
								return discountLevel;
							}
						}	
						// edytujemy obiekt
						
						// utwórz listę parametrów
            ArrayList pp = new ArrayList();       

            pp.add(DbSessionFactory.param(1, discountLevel.get("DiscountValue")));
            pp.add(DbSessionFactory.param(2, discountLevel.getDate("Creation")));
            
            isActive = true;
            if (discountLevel.hasField("IsDeleted") ){
              isActive = !discountLevel.getBoolean("IsDeleted");
            }
            pp.add(DbSessionFactory.param(3, isActive ? 1 : 0));
						
						// Positions follow updateLevelSql(dateWrite): LastUpdate at 4 and
						// LevelNumber at 5 with dates, LevelNumber at 4 without.
						if( dateWrite ){
							pp.add(DbSessionFactory.param(4, discountLevel.getDate("LastUpdate")));
							pp.add(DbSessionFactory.param(5, discountLevel.getInt("LevelNumber")));
						}
						else {
							pp.add(DbSessionFactory.param(4, discountLevel.getInt("LevelNumber")));
							
						}
						
						DbSessionFactory.execute(conn, updateLevelSql(dateWrite), pp,"", false);
						levelId = conv.toId(discountLevel.getInt("LevelNumber"));
						break;															
					}
				}				
			};
      // The result is built after the switch and before the commit, so a commit failure discards
      // it; IsReadOnly is always reported as false.
      levelWritten = new DataMap();
      levelWritten.put("DiscountLevelId", levelId);
      levelWritten.put("IsDeleted", Boolean.valueOf( ! isActive ));
      levelWritten.put("IsReadOnly", new Boolean(false));
      levelWritten.put("LevelNumber", discountLevel.getInt("LevelNumber"));            
      levelWritten.put("DiscountValue", discountLevel.get("DiscountValue"));  
      conn.commit();
  			
		} 
		catch (DataAccessException e) 
		{
		  conn.rollback();
			throw new ConfigException(errorMsg, e);
		}
    catch (SQLException e) 
    {
      conn.rollback();
      throw new ConfigException(errorMsg, e);
    }
    catch (QueryException e) 
    {
    	e.printStackTrace();
      conn.rollback();
      throw new ConfigException(errorMsg, e);
    }
    catch (ConfigException e) 
    {
      conn.rollback();
      throw e;
    }
		}
    catch( DbConnectException e ) {
    	e.printStackTrace();
    	throw new ConfigException( errorMsg, e);
    }
    catch (CommitException e)
    {
      throw new ConfigException(errorMsg, e);
    }
    catch( SQLException e ){
      throw new ConfigException( errorMsg, e );
    }         
		finally {
			// This runs on every exit, including the early return for a newer stored row.
			if (useBuffer) {
				conn.end();
			}      
		}	
		// Reached only when no exception escaped, so the returned map is the one built above.
		return levelWritten;
	}

  /**
   * Returns only active rows. The connection is ended here only when the query fails; on success
   * it is left open for the returned cursor.
   */
  public static ResultCursor readDiscountLevelsForBuffer(DbConnection conn,
      IdConverter conv) throws ConfigException
  {
  	String PROCEDURE_ID = "[TDbLibDiscountLevel::discountLevelReadListForBuffer]";
    String errorMsg = PROCEDURE_ID + " Błąd podczas odczytu listy poziomów rabatu";  	
  	try{
  		return DbSessionFactory.query(conn, selectActiveSql(), DbSessionFactory.emptyParams(), 
  				new DiscountLevelMapper(conv), true);
  	}catch (QueryException e) {		
		// The connection is ended after a failed query too.
		conn.end();
		throw new ConfigException(errorMsg, e );		
	}
  }
	   
}
