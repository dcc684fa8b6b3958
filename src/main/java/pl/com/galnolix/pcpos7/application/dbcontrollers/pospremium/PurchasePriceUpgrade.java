/*
 * Performs a one-time database upgrade that fills missing purchase prices on receipt items from
 * their retail prices. A text marker "upgradecenazakupu" in the "_mm" Config section records
 * completion. While the marker is empty, the UPDATE runs and the marker is set to the current
 * timestamp; once it holds any text, the upgrade is skipped. Marker and update are written in one
 * transaction, so a failure rolls back both and the next call tries again.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;

import pl.com.galnolix.pos72db.PosConfigDb;
import unnamed.CommitException;
import unnamed.ConfigException;
import unnamed.DataAccessException;
import unnamed.DateUtils;
import unnamed.DbConnectException;
import unnamed.DbConnection;
import unnamed.DbException;
import unnamed.DbSessionFactory;
import unnamed.DbSettings;
import unnamed.DbTransactionException;
import unnamed.Logger;
import unnamed.ProgressType;

/**
 * Klasa obsluguje upgrade cen zakupu w tabli DocItemExt. Jesli ceny zakupu na
 * pozycji dokumentu sa <= 0 to wypelniana jest cena z pola RetailPriceBrutto/Netto.
 *
 */
public class PurchasePriceUpgrade {

  /**
   * Turns begin failures into DbTransactionException, so upgradePurchasePrices handles them with
   * rollback and logging like its other errors.
   */
  private static void beginTransaction(DbConnection dbc)
      throws DbTransactionException {
    try {
      dbc.beginTransaction();
    } catch (CommitException e) {
      throw new DbTransactionException(e.getMessage(), e);
    } catch (DbConnectException e) {
      throw new DbTransactionException(e.getMessage(), e);
    }
  }

  /**
   * Commit failures are passed on as DbTransactionException, which the caller rolls back.
   */
  private static void commitTransaction(DbConnection dbc) throws DbTransactionException {
    try {
      dbc.commit();
    } catch (SQLException e) {
      throw new DbTransactionException(e.getMessage(), e);
    } catch (DbConnectException e) {
      throw new DbTransactionException(e.getMessage(), e);
    }
  }

  /**
   * Failures are only printed, so a failed rollback does not replace the error being logged.
   */
  private static void rollbackTransaction(DbConnection dbc) {
    try {
      dbc.rollback();
    } catch (SQLException e) {
      e.printStackTrace();
    } catch (DbConnectException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Gets a connection from ds and always releases it. Errors are logged as warnings rather than
   * thrown, and a ConfigException from getConnection is only printed. dbs and log may be null.
   */
  public static void upgradePurchasePrices(DataSource2 ds, DbSettings dbs, Logger log) {
    try {
      DbConnection dbConn = ds.getConnection();
      try {
        if (dbs != null) {
          dbs.setStatusText("Upgrade cen zakupu w bazie");
          dbs.setProgress(ProgressType.COUNT, 0);
        }
        String upgradeTS = PosConfigDb.readParamText(dbConn, "Config", "_mm", "upgradecenazakupu", false);
        
        if (upgradeTS.length() <= 0) { // Upgrade NIE byl do tej pory WYKONYWANY
          beginTransaction(dbConn);
          applyPriceUpdate(dbConn);
          
          String T = DateUtils.now().format("yyyy-MM-dd HH:mm:ss.SSS");
          
          // The marker is written before commit, so it and the price update succeed or fail
          // together.
          PosConfigDb.writeParamChunks(dbConn, "Config", "_mm", "upgradecenazakupu", T);
          if (log != null)
            log.log(Level.INFO, "Upgrade cen zakupu zakończony powodzeniem");
          commitTransaction(dbConn);
        }
      } catch (DataAccessException e) {
        rollbackTransaction(dbConn);
        e.printStackTrace();
        if (log != null)
          log.log(Level.WARNING, "Upgrade cen zakupu zakończony niepowodzeniem", e);
      } catch (DbException e) {
        rollbackTransaction(dbConn);
        e.printStackTrace();
        if (log != null)
          log.log(Level.WARNING, "Upgrade cen zakupu zakończony niepowodzeniem", e);
      } catch (DbTransactionException e) {
        rollbackTransaction(dbConn);
        e.printStackTrace();
        if (log != null)
          log.log(Level.WARNING, "Upgrade cen zakupu zakończony niepowodzeniem", e);
      } finally {
        dbConn.release();
      }
    } catch (ConfigException ce) {
      ce.printStackTrace();
    }
  }

  /**
   * Copies RetailPriceBrutto/Netto into PurchasePriceBrutto/Netto, and the corrected totals into
   * the corrected purchase prices. Only rows whose PurchasePriceNetto is zero or negative are
   * changed, and only when their receipt, matched on PosId and ReceiptId, has one of the types
   * from receiptTypeList.
   */
  private static String buildUpdateSql() {
    StringBuilder sql = new StringBuilder();

    sql.append("Update DocItemExt set ");
    sql.append("PurchasePriceBrutto = RetailPriceBrutto, ");
    sql.append("PurchasePriceNetto = RetailPriceNetto, ");
    sql.append("CorrectedPurchasePriceBrutto = CorrectedTotalPurchaseBrutto, ");
    sql.append("CorrectedPurchasePriceNetto = CorrectedTotalPurchaseNetto ");
    sql.append(" where PurchasePriceNetto<=0 and exists (select 1 from Receipt where Receipt.PosId = DocItemExt.PosId and Receipt.ReceiptId = DocItemExt.ReceiptId and Type IN ").append(receiptTypeList()).append(")");
    

    return sql.toString();
  }
  
  /**
   * Returns a fixed SQL IN list of receipt type codes, which is appended as literal text into the
   * statement.
   */
  private static String receiptTypeList() { 
    StringBuilder rt = new StringBuilder();
    
    rt.append("(1001, 1008, 1005, 1012, 1010)");
    return rt.toString();
  }

  /**
   * The statement has no placeholders, so an empty parameter list is passed.
   */
  private static void applyPriceUpdate(DbConnection dbConn) throws DbException {
    ArrayList params = new ArrayList();
    DbSessionFactory.execute(dbConn, buildUpdateSql(), params, "", false);
  }

}
