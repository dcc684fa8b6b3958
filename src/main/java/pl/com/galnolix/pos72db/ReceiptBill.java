/*
 * Read-only record for ReceiptBill rows attached to a receipt position, exposing the bill's value,
 * interest, fee and type. findByReceiptAndPos loads every row for one receipt and position.
 * Failures leave through rethrow, which throws any Throwable without declaring a checked
 * exception.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.Amount;
import unnamed.DataAccessException;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.DbRecordBase;
import unnamed.NamedQueryHelper;
import unnamed.ResultCursor;
import unnamed.RowMapper;
import unnamed.SqlException;

public class ReceiptBill extends DbRecordBase
                         implements Cloneable {

    /**
     * Maps types 0 to 3 to a label beginning with a space; any other value, including negatives,
     * yields an empty string.
     */
    public static String typeLabel(int type) {
        String result = "";
        switch (type) {
        case 0 : {
            result = " zwyk\u0142y";
            break;
        }
        case 1 : {    
            result = " NRB";
            break;
        }
        case 2 : {
            result = " energetyczny";
            break;
        }
        case 3 : {
            result = " PaySafeCard";
            break;
        }
        }
        return result;
    }
    
    public ReceiptBill() {
        fillFromRow(new DataMap());
    }

    public ReceiptBill(DataRecord row) {
        fillFromRow(row);
    }
    
    public Amount getValue() {
    	return getAmount("Value");
    }
    
    public Amount getInterest() {
    	return getAmount("Interest");
    }
    
    public Amount getFee() {
    	return getAmount("Fee");
    }
    
    public Integer getType() {
    	return getInteger("Type");
    }

    /**
     * Monetary columns go through copyAmountField and text through copyStringField. finishLoad
     * runs after all of them are copied.
     */
    private void fillFromRow(DataRecord r) {
        values = new HashMap<String, Object>();
        copyField("BillId", r);
        copyField("ReceiptId", r, false);
        copyField("PosId", r, false);
        copyAmountField("Value", r, true);
        copyAmountField("Interest", r, true);
        copyAmountField("Fee", r, true);
        copyStringField("Issuer", r, true);
        copyStringField("Reason", r, true);
        copyStringField("Barcode", r, true);
        copyField("Type", r, true);
        super.finishLoad();
    }
    
   
  /**
   * Returns an empty list when nothing matches. An SqlException becomes a DataAccessException
   * carrying only its message, without the cause. The cursor is closed in the inner finally before
   * anything reaches the outer catch.
   */
  public static ArrayList<ReceiptBill> findByReceiptAndPos(DbConnection connection,
                                                           int paragonId,
                                                           int pos) {
      ResultCursor cursor;
      String sql;
      ArrayList parms;
      DataRecord row;
      ReceiptBill record;
      try {
          sql = "SELECT * FROM ReceiptBill WHERE ReceiptId =:dReceiptId AND PosId =:dPosId ";
          parms = NamedQueryHelper.newParams();
          parms.add(NamedQueryHelper.param("dReceiptId", paragonId));
          parms.add(NamedQueryHelper.param("dPosId", pos));
          cursor = null;
          try {
              ArrayList<ReceiptBill> list = new ArrayList<ReceiptBill>();
              cursor = NamedQueryHelper.query(connection, sql, parms, (RowMapper) null, false);
              while (cursor.hasNext()) {
                  row = cursor.current();
                  record = new ReceiptBill(row);
                  list.add(record);
              }
              return (list);
          } catch (SqlException ex) {
              throw new DataAccessException(ex.getMessage());
          } finally {
              if (cursor != null)
                  cursor.close();
          }
      } catch (Throwable e) {
    	  // rethrow always throws, so the outer throw is never reached. Its presence makes this
    	  // path end in a throw statement, so no return is needed.
    	  throw rethrow(e);
      }
  }    

    @Override
    public Object clone() {
        ReceiptBill rec = new ReceiptBill();
        super.copyValuesTo(rec.values);
        return rec;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased at run time, so no ClassCastException occurs
        // and the original object, checked or not, is thrown unchanged.
        throw (T) thrown;
    }
}
