/*
 * Saves and loads company and store details as name/value parameters in the Config table. The
 * company uses section "_DaneFirmy" and the store uses "_DaneSklepu". Each save first deletes the
 * section's known keys, then writes the fields present in the given record, and bank accounts are
 * flattened into numbered keys such as "kontobankowe_0_numer". Loading reverses this: it reads the
 * whole section into a map, fills missing fields with empty or zero defaults and rebuilds the
 * numbered keys into a "KontoBankowe" list. Saves run in their own transaction unless the
 * connection is already in one.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.SQLException;
import java.util.Iterator;

import pl.com.galnolix.pos72db.ConfigParamName;
import pl.com.galnolix.pos72db.Currency;
import pl.com.galnolix.pos72db.PosConfigDb;
import unnamed.ConfigException;
import unnamed.DataAccessException;
import unnamed.DataField;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataUtils;
import unnamed.DbConnectException;
import unnamed.DbConnection;
import unnamed.DbException;
import unnamed.FieldType;
import unnamed.RecordList;
import unnamed.ResultCursor;

/**
 * Zapis i odczyt danych firmy oraz danych sklepu w tabeli Config.
 */
public class ConfigDataSync {
  /**
   * Rolls back and only prints a failure, so the exception that caused the rollback stays the one
   * the caller sees.
   */
  private static void rollbackQuietly(DbConnection dbConn) {
    try {
      dbConn.rollback();
    } catch (SQLException e) {
      e.printStackTrace();
    } catch (DbConnectException e) {
      e.printStackTrace();
    }
  }

  /**
   * Deletes the section's stored keys before new values are written, so a field that is left out
   * of the save record or is null in it keeps no old value. Number and Rola are deleted only when
   * the record carries them, so a save without them leaves their stored values in place. Key names
   * are lower-cased to match the names writeDataSectionFields writes.
   */
  private static void writeDataSection(DbConnection dbConn, String sectionName, DataRecord values) throws DbException {
    PosConfigDb.deleteParam(dbConn, "Config", sectionName, "Name".toLowerCase(), false);
    if (values.hasField("Number")) {
      PosConfigDb.deleteParam(dbConn, "Config", sectionName, "Number".toLowerCase(), false);
    };
    PosConfigDb.deleteParam(dbConn, "Config", sectionName, "City".toLowerCase(), false);
    PosConfigDb.deleteParam(dbConn, "Config", sectionName, "ZIPCode".toLowerCase(), false);
    PosConfigDb.deleteParam(dbConn, "Config", sectionName, "Street".toLowerCase(), false);
    PosConfigDb.deleteParam(dbConn, "Config", sectionName, "House".toLowerCase(), false);
    PosConfigDb.deleteParam(dbConn, "Config", sectionName, "Apartment".toLowerCase(), false);
    PosConfigDb.deleteParam(dbConn, "Config", sectionName, "BankName".toLowerCase(), false);
    PosConfigDb.deleteParam(dbConn, "Config", sectionName, "BankAccount".toLowerCase(), false);
    PosConfigDb.deleteParam(dbConn, "Config", sectionName, "NIP".toLowerCase(), false);
    PosConfigDb.deleteParam(dbConn, "Config", sectionName, "PhoneNumber".toLowerCase(), false);
    if (values.hasField("Rola")) {
      PosConfigDb.deleteParam(dbConn, "Config", sectionName, "Rola".toLowerCase(), false);
    }
    PosConfigDb.deleteParam(dbConn, "Config", sectionName, "Wojewodztwo".toLowerCase(), false);
    PosConfigDb.deleteParam(dbConn, "Config", sectionName, "Powiat".toLowerCase(), false);
    PosConfigDb.deleteParam(dbConn, "Config", sectionName, "Gmina".toLowerCase(), false);
    PosConfigDb.deleteParam(dbConn, "Config", sectionName, "Poczta".toLowerCase(), false);
    PosConfigDb.deleteParam(dbConn, "Config", sectionName, "Email".toLowerCase(), false);
    
    // Bank account keys are removed by their own delete call, placed before any write for the
    // section.
    PosConfigDb.deleteBankAccountParams(dbConn, sectionName, false); 
  }

  /**
   * If the connection is not yet in a transaction, this call begins one and owns it: it commits on
   * success and rolls back on any Throwable. Inside a caller's transaction it neither commits nor
   * rolls back, leaving that to the caller. Every failure reaches the caller as a ConfigException,
   * and the connection is released in all cases.
   */
  public static void saveStoreData(DbConnection dbConn, DataRecord values) throws ConfigException {
    boolean needsRollback = false;
    try {
      if (!dbConn.isInTransaction()) {
        dbConn.beginTransaction();
        needsRollback = true;      
      }
      else
        needsRollback = false;
      writeDataSectionFields(dbConn, values, "_DaneSklepu");
      if (needsRollback)
        dbConn.commit();    
    } 
    catch (Throwable e) {
      if (needsRollback)
        rollbackQuietly(dbConn);
      throw new ConfigException(e.getMessage(), e); 
    }
    finally {
      dbConn.release();
    }    
  }
  
  /**
   * Same transaction handling as saveStoreData, applied to the "_DaneFirmy" section.
   */
  public static void saveCompanyData(DbConnection dbConn, DataRecord values) throws ConfigException {
    boolean needsRollback = false;
    try {      
      if (!dbConn.isInTransaction()) {
        dbConn.beginTransaction(); 
        needsRollback = true;
      }
      else
        needsRollback = false;
      writeDataSectionFields(dbConn, values, "_DaneFirmy");
      if (needsRollback)
        dbConn.commit();
    } 
    catch (Throwable e) {  
      if (needsRollback)
        rollbackQuietly(dbConn);
      throw new ConfigException(e.getMessage(), e); 
    }
    finally {
      dbConn.release();
    }
  }
  
  /**
   * Only recognised field names and KontoBankowe are written; any other field in the record is
   * ignored. Values are stored as text under lower-cased names.
   */
  private static void writeDataSectionFields(DbConnection dbConn, DataRecord values, String sectionName) throws Exception {    
    writeDataSection(dbConn, sectionName, values);
    
    Iterator iv = values.fieldIterator();
    while (iv.hasNext()) {
      DataField field = (DataField)iv.next();
      String fieldName = field.getName();
      if (fieldName.equalsIgnoreCase("Name") || 
          fieldName.equalsIgnoreCase("Number") || 
          fieldName.equalsIgnoreCase("City") || 
          fieldName.equalsIgnoreCase("ZIPCode") || 
          fieldName.equalsIgnoreCase("Street") ||
          fieldName.equalsIgnoreCase("BankName") ||
          fieldName.equalsIgnoreCase("BankAccount") || 
          fieldName.equalsIgnoreCase("NIP") || 
          fieldName.equalsIgnoreCase("PhoneNumber") || 
          fieldName.equalsIgnoreCase("Rola") ||
          fieldName.equalsIgnoreCase("House") ||
          fieldName.equalsIgnoreCase("Apartment") ||
          fieldName.equalsIgnoreCase("Poczta")||
          fieldName.equalsIgnoreCase("Wojewodztwo") ||
          fieldName.equalsIgnoreCase("Powiat") ||
          fieldName.equalsIgnoreCase("Gmina") ||
          fieldName.equalsIgnoreCase("Email")) {
        try {
          // Number and Rola must hold Integer values, otherwise the cast fails and the save ends
          // in a ConfigException. A null is stored as "0" rather than skipped, unlike the text
          // fields.
          if (fieldName.equalsIgnoreCase("Number") || fieldName.equalsIgnoreCase("Rola")) {
            if (field.getValue() != null) 
              PosConfigDb.writeParamChunks(dbConn, "Config", sectionName, fieldName.toLowerCase(), ((Integer)field.getValue()).toString());
            else
              PosConfigDb.writeParamChunks(dbConn, "Config", sectionName, fieldName.toLowerCase(), ((Integer)0).toString());                
          }
          else {
            // A null text field is not written, so after the earlier delete its key is absent.
            // Loading then fills such a gap with an empty string for every text field except
            // Email.
            if (field.getValue() != null) 
              PosConfigDb.writeParamChunks(dbConn, "Config", sectionName, fieldName.toLowerCase(), (String)field.getValue());
          }
        } catch (DbException e) {
          throw new ConfigException(e.getMessage(), e);
        }            
      }
      else if (fieldName.equalsIgnoreCase("KontoBankowe")) {
        // The value must be a RecordList, and each element at position i becomes keys carrying
        // that index. For example, the second account's number goes to "kontobankowe_1_numer".
        RecordList list = (RecordList) field.getValue();
        for (int i=0;i<list.size();i++) {
          DataRecord dr = (DataRecord) list.get(i);
           
          String fieldName01 = "KontoBankowe_" + Integer.toString(i) + "_BankNazwa";
          String fieldName02 = "KontoBankowe_" + Integer.toString(i) + "_Nazwa";
          String fieldName03 = "KontoBankowe_" + Integer.toString(i) + "_Numer";
          String fieldName04 = "KontoBankowe_" + Integer.toString(i) + "_Domyslne";
          String fieldName05 = "KontoBankowe_" + Integer.toString(i) + "_CurrencyId";
          
          // Missing account fields are written as empty strings and Domyslne as 0, so every
          // account index gets its bank name, name, number and default-flag keys. The loader
          // relies on the number key to find where the list ends.
          String BankNazwa = "";
          String Nazwa = "";
          String Numer = "";
          Integer Domyslne = 0;
          Integer WalId = null;               
        
          if (dr.getValue("BankNazwa") != null)
            BankNazwa = dr.getString("BankNazwa");
          if (dr.getValue("Nazwa") != null)
            Nazwa = (String) dr.getString("Nazwa");
          if (dr.getValue("Numer") != null)
            Numer = dr.getString("Numer");
          if (dr.getValue("Domyslne") != null)
            Domyslne = dr.getInteger("Domyslne");
          // WalId holds an external currency id, which is turned into an integer string and looked
          // up with Currency.findByExternalId. The local id found is what gets stored.
          if (dr.isNotNull("WalId")) {
            String walidExtId = Integer.toString(DataUtils.toInteger(dr.getValue("WalId")).intValue());
            Currency cnc = Currency.findByExternalId(dbConn, walidExtId, false);
            if (cnc != null)
              WalId = cnc.getId();
          }
          PosConfigDb.writeParamChunks(dbConn, "Config", sectionName, fieldName01.toLowerCase(), BankNazwa);
          PosConfigDb.writeParamChunks(dbConn, "Config", sectionName, fieldName02.toLowerCase(), Nazwa);
          PosConfigDb.writeParamChunks(dbConn, "Config", sectionName, fieldName03.toLowerCase(), Numer);
          PosConfigDb.writeParamChunks(dbConn, "Config", sectionName, fieldName04.toLowerCase(), Domyslne.toString());
          // When WalId is absent or matches no currency, the currency key for that index is
          // deleted so no earlier currency id stays with the account.
          if (WalId != null)
            PosConfigDb.writeParamChunks(dbConn, "Config", sectionName, fieldName05.toLowerCase(), WalId.toString());
          else
            PosConfigDb.deleteParam(dbConn, "Config", sectionName, fieldName05.toLowerCase(), false);              
        }
      }
    }  
  }
  
  
  /** The company data (loadCompanyOrStoreData, whose read closes the connection). */
  public static DataMap readCompanyData(DbConnection dbConn, boolean closeConnection) throws ConfigException {
    // Always loads the company section. The connection is closed in finally only when
    // closeConnection is set, so it is closed even when loading throws.
    try {
      return loadCompanyOrStoreData(dbConn, true);
    } finally {
      if (closeConnection)
        dbConn.close();
    }
  }

  /**
   * Builds the map for the company section when loadingCompanyData is true, otherwise for the
   * store section. Database and data access errors become ConfigException. A non-numeric stored
   * Number or Rola fails with the unchecked NumberFormatException from the Integer constructor.
   */
  public static DataMap loadCompanyOrStoreData(DbConnection dbConn, boolean loadingCompanyData) throws ConfigException {
    DataMap retVal = new DataMap();
    try {
      // The BDO register number is read from the "_pcm" section, not from the data section, and is
      // added under "bdo" only when set.
      String bdo = PosConfigDb.readConfigValue(dbConn, ConfigParamName.registerNumberBDO, "_pcm", false);
      if (bdo != null)
        retVal.put("bdo", bdo);
      String sectionName = loadingCompanyData ? "_DaneFirmy":"_DaneSklepu";
      ResultCursor cur = PosConfigDb.queryParamGroup(dbConn, "Config", sectionName);
      while (cur.next()) {
        DataRecord rec = cur.getRecord();
        
        String fieldName = rec.getString("Name");
        // Each row supplies a parameter name and its text value. Names go into the map as read,
        // and only Number and Rola are converted to Integer.
        if (fieldName.equalsIgnoreCase("Number")) { 
          Integer fieldValue = new Integer(rec.getString("Value"));
          retVal.put(fieldName, fieldValue);
        }
        else if (fieldName.equalsIgnoreCase("Rola")) { 
          Integer fieldValue = new Integer(rec.getString("Value"));
          retVal.put(fieldName, fieldValue);
        }
        else {
          String fieldValue = rec.getString("Value");
          retVal.put(fieldName, fieldValue);
        }
      }
      cur.close();
      
      // These defaults make each listed field present and non-null for callers: text fields become
      // empty strings, and Number and Rola become 0.
      if (!retVal.hasField("Name") || retVal.getString("Name") == null) retVal.put("Name", new String());
      if (!retVal.hasField("Value") || retVal.getString("Value") == null) retVal.put("Value", new String());
      if (!retVal.hasField("City") || retVal.getString("City") == null) retVal.put("City", new String());
      if (!retVal.hasField("ZIPCode") || retVal.getString("ZIPCode") == null) retVal.put("ZIPCode", new String());
      if (!retVal.hasField("Street") || retVal.getString("Street") == null) retVal.put("Street", new String());
      if (!retVal.hasField("House") || retVal.getString("House") == null) retVal.put("House", new String());
      if (!retVal.hasField("Apartment") || retVal.getString("Apartment") == null) retVal.put("Apartment", new String());
      if (!retVal.hasField("BankName") || retVal.getString("BankName") == null) retVal.put("BankName", new String());
      if (!retVal.hasField("BankAccount") || retVal.getString("BankAccount") == null) retVal.put("BankAccount", new String());
      if (!retVal.hasField("NIP") || retVal.getString("NIP") == null) retVal.put("NIP", new String());
      if (!retVal.hasField("PhoneNumber") || retVal.getString("PhoneNumber") == null) retVal.put("PhoneNumber", new String());
      if (!retVal.hasField("Number") || retVal.getInteger("Number") == null) retVal.put("Number", new Integer(0));
      if (!retVal.hasField("Rola") || retVal.getInteger("Rola") == null) retVal.put("Rola", new Integer(0));
      if (!retVal.hasField("Poczta") || retVal.getString("Poczta") == null) retVal.put("Poczta", new String());
      if (!retVal.hasField("Wojewodztwo") || retVal.getString("Wojewodztwo") == null) retVal.put("Wojewodztwo", new String());
      if (!retVal.hasField("Powiat") || retVal.getString("Powiat") == null) retVal.put("Powiat", new String());
      if (!retVal.hasField("Gmina") || retVal.getString("Gmina") == null) retVal.put("Gmina", new String());
         
      // Rebuilds the account list from numbered keys, starting at index 0 and stopping at the
      // first index without a _Numer key, so a gap ends the list. For example, with keys for
      // indexes 0 and 1 the loop adds two maps and stops at i = 2.
      DataList bankAccounts = new DataList(FieldType.STRUCT);        
      int i = 0;
      while (true) {        
        String fieldName01 = "KontoBankowe_" + Integer.toString(i) + "_BankNazwa";
        String fieldName02 = "KontoBankowe_" + Integer.toString(i) + "_Nazwa";
        String fieldName03 = "KontoBankowe_" + Integer.toString(i) + "_Numer";
        String fieldName04 = "KontoBankowe_" + Integer.toString(i) + "_Domyslne";        
        String fieldName05 = "KontoBankowe_" + Integer.toString(i) + "_CurrencyId";
        
        String BankNazwa = "";
        String Nazwa = "";
        String Numer = "";
        String Domyslne = "0";
        String WalId = null;  
        
        if (!retVal.hasField(fieldName03))
          break;
       
        if (retVal.hasField(fieldName01))
          BankNazwa = retVal.getString(fieldName01);
        if (retVal.hasField(fieldName02))
          Nazwa = retVal.getString(fieldName02);
        if (retVal.hasField(fieldName03))
          Numer = retVal.getString(fieldName03);
        if (retVal.hasField(fieldName04))
          Domyslne = retVal.getString(fieldName04);
        if (retVal.hasField(fieldName05))
          WalId = retVal.getString(fieldName05);
       
        DataMap bankAccount = new DataMap();
        bankAccount.put("BankNazwa", BankNazwa);
        bankAccount.put("Nazwa", Nazwa);
        bankAccount.put("Numer", Numer);
        bankAccount.put("Domyslne", Integer.valueOf(Integer.parseInt(Domyslne)));
        
        // An account whose Domyslne value is 1 also supplies the top-level BankName and
        // BankAccount, replacing what the section held. If several accounts are marked, the last
        // one wins.
        if (Integer.parseInt(retVal.getString(fieldName04)) == 1) { 
          if (retVal.hasField("BankName"))
            retVal.remove("BankName");
          retVal.put("BankName", BankNazwa);
          
          if (retVal.hasField("BankAccount"))
            retVal.remove("BankAccount");
          retVal.put("BankAccount", Numer);
        }
        
        // CurrencyId is added only for accounts that stored one, so callers must allow it to be
        // missing.
        if (WalId != null)
          bankAccount.put("CurrencyId", Integer.valueOf(Integer.parseInt(WalId)));
        
        bankAccounts.add(bankAccount);
        i++;
      }
      retVal.put("KontoBankowe", bankAccounts);
      return retVal;
    }
    catch (DbException e) {
      throw new ConfigException(e.getMessage(), e);
    }
    catch (DataAccessException e) {
      throw new ConfigException(e.getMessage(), e);
    }    
  }
  
}
