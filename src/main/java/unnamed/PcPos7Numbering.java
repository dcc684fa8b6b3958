/*
 * Reads and updates per-item stock amounts and document counters through one PrinterSession, with
 * each query passing the magId read from the record of the configured printer number. Callers
 * construct it, then call connect and init, or open, which does both; init opens the session and
 * loadMagId resolves magId, throwing if that printer number is not found. Each public operation
 * delegates to a private worker that uses the session's connection and turns DataAccessException
 * into PrinterException. If a call fails while the session is disconnected, the public method
 * reconnects and retries once. readBlock and the other methods placed after close forward to these
 * operations.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Level;
import pl.com.galnolix.pos72db.DocumentKind;

public class PcPos7Numbering {
   private Logger logger = null;
   private String host = "";
   private String user = "";
   private String password = "";
   private String database = "";
   private int printerNumber = -1;
   private PrinterSession session = null;
   private DataRecord printer = null;
   /**
    * Stays -1 until loadMagId finds the printer, so stock and counter calls made before init run
    * with -1.
    */
   private int magId = -1;
   /**
    * Keyed by each record's numer column and filled by loadPrinters; an offline record replaces an
    * online one with the same number.
    */
   private HashMap<Integer, DataRecord> printers;

   public PcPos7Numbering(String host, String user, String password, String database, Logger logger, int printerNumber) {
      this.logger = logger;
      this.host = host;
      this.user = user;
      this.password = password;
      this.database = database;
      this.printerNumber = printerNumber;
      // Only builds the session object; nothing connects until connect or open is called.
      this.session = new PrinterSession(host, user, password, database, logger, "PcPos7 Numeracja dokumentow");
   }

   public void connect() throws PrinterException {
      this.session.connect();
   }

   /**
    * Opens the session first and then resolves magId from the printer records, so a missing
    * printer number makes init throw after the session is already open.
    */
   public void init() throws PrinterException {
      this.session.open();
      this.loadMagId();
   }

   /**
    * Returns AmountFactory.ZERO when findStock yields no row for this item and magId. Otherwise it
    * subtracts, so stanmag 10 with blokadamag 3 gives 7.
    */
   private Amount queryStock(int itemId) throws PrinterException {
      Amount stock = AmountFactory.ZERO;

      try {
         DataRecord stockRecord = StockDao.findStock(itemId, this.magId, this.session.getConnection(), true);
         if (stockRecord != null) {
            // available stock is the stock level minus the blocked quantity
            Amount stockLevel = AmountFactory.parse(stockRecord.getString("stanmag"));
            Amount blockedLevel = AmountFactory.parse(stockRecord.getString("blokadamag"));
            stock = stockLevel.subtract(blockedLevel);
         }

         return stock;
      } catch (DataAccessException e) {
         e.printStackTrace();
         throw new PrinterException(e.getLocalizedMessage(), e);
      }
   }

   /**
    * If the first attempt throws and the session then reports itself disconnected, this reconnects
    * and runs the query once more, letting a second failure propagate; while still connected, the
    * original exception is rethrown. The other public stock and counter methods follow the same
    * pattern.
    */
   public Amount getStock(int itemId) throws PrinterException {
      try {
         return this.queryStock(itemId);
      } catch (PrinterException e) {
         // retry once after reconnecting if the session was lost
         if (!this.session.isConnected()) {
            // connect only reconnects the session and does not rerun loadMagId, so the magId from
            // init is reused.
            this.connect();
            return this.queryStock(itemId);
         } else {
            e.printStackTrace();
            throw e;
         }
      }
   }

   /**
    * Returns StockDao.updateStock's boolean unchanged, with blokUpdate passed through; the
    * connection is closed in finally whether the update succeeds or throws.
    */
   private boolean updateStockDb(int itemId, Amount amount, boolean blokUpdate) throws PrinterException {
      DbConnection con = this.session.getConnection();

      boolean result;
      try {
         result = StockDao.updateStock(itemId, this.magId, amount, blokUpdate, con);
      } catch (DataAccessException e) {
         e.printStackTrace();
         throw new PrinterException(e.getLocalizedMessage(), e);
      } finally {
         con.close();
      }

      return result;
   }

   public boolean updateStock(int itemId, Amount amount, boolean blokUpdate) throws PrinterException {
      try {
         return this.updateStockDb(itemId, amount, blokUpdate);
      } catch (PrinterException e) {
         if (!this.session.isConnected()) {
            this.connect();
            return this.updateStockDb(itemId, amount, blokUpdate);
         } else {
            e.printStackTrace();
            throw e;
         }
      }
   }

   /**
    * Stores stanMag for this item and magId through StockDao.writeStock and closes the connection
    * afterwards, also on failure.
    */
   private void writeStockValue(int itemId, Amount stanMag) throws PrinterException {
      DbConnection con = this.session.getConnection();

      try {
         StockDao.writeStock(itemId, this.magId, stanMag, con);
      } catch (DataAccessException e) {
         e.printStackTrace();
         throw new PrinterException(e.getLocalizedMessage(), e);
      } finally {
         con.close();
      }

   }

   public void setStockValue(int itemId, Amount stanMag) throws PrinterException {
      try {
         this.writeStockValue(itemId, stanMag);
      } catch (PrinterException e) {
         if (!this.session.isConnected()) {
            this.connect();
            this.writeStockValue(itemId, stanMag);
         } else {
            e.printStackTrace();
            // Unlike the other public methods, this one wraps the exception in a new
            // PrinterException instead of rethrowing it, so callers receive the original as the
            // cause.
            throw new PrinterException(e.getLocalizedMessage(), e);
         }
      }

   }

   /**
    * Counterpart of writeStockValue for the blocked quantity, written through
    * StockDao.writeBlocked.
    */
   private void writeStockBlock(int itemId, Amount blokadaMag) throws PrinterException {
      DbConnection con = this.session.getConnection();

      try {
         StockDao.writeBlocked(itemId, this.magId, blokadaMag, con);
      } catch (DataAccessException e) {
         e.printStackTrace();
         throw new PrinterException(e.getLocalizedMessage(), e);
      } finally {
         con.close();
      }

   }

   public void setStockBlock(int itemId, Amount blokadaMag) throws PrinterException {
      try {
         this.writeStockBlock(itemId, blokadaMag);
      } catch (PrinterException e) {
         if (!this.session.isConnected()) {
            this.connect();
            this.writeStockBlock(itemId, blokadaMag);
         } else {
            e.printStackTrace();
            throw e;
         }
      }

   }

   /**
    * Builds the counter code from the document kind and index with PosContext.counterCode, looks
    * up that row within magId, and returns its counter column. findCounter gets false as its
    * fourth argument here and true in queryNextCounter; that argument is the only difference
    * between the two.
    */
   private int queryCounter(DocumentKind docKind, int counterIndex) throws PrinterException {
      DbConnection con = this.session.getConnection();

      int result;
      try {
         DataRecord counter = CounterDao.findCounter(con, PosContext.counterCode(docKind, counterIndex), this.magId, false, true);
         result = counter.getInt("counter");
      } catch (DataAccessException e) {
         e.printStackTrace();
         throw new PrinterException(e.getLocalizedMessage(), e);
      } finally {
         con.close();
      }

      return result;
   }

   /**
    * Stores n for the same counter code and magId that queryCounter reads.
    */
   private void writeCounter(DocumentKind docKind, int counterIndex, int n) throws PrinterException {
      DbConnection con = this.session.getConnection();

      try {
         CounterDao.writeCounter(con, PosContext.counterCode(docKind, counterIndex), this.magId, n, true);
      } catch (DataAccessException e) {
         e.printStackTrace();
         throw new PrinterException(e.getLocalizedMessage(), e);
      } finally {
         con.close();
      }

   }

   public int getCounter(DocumentKind docKind, int counterIndex) throws PrinterException {
      try {
         return this.queryCounter(docKind, counterIndex);
      } catch (PrinterException e) {
         if (!this.session.isConnected()) {
            this.connect();
            return this.queryCounter(docKind, counterIndex);
         } else {
            e.printStackTrace();
            throw e;
         }
      }
   }

   public void setCounter(DocumentKind docKind, int counterIndex, int n) throws PrinterException {
      try {
         this.writeCounter(docKind, counterIndex, n);
      } catch (PrinterException e) {
         if (!this.session.isConnected()) {
            this.connect();
            this.writeCounter(docKind, counterIndex, n);
         } else {
            e.printStackTrace();
            throw e;
         }
      }

   }

   private int queryNextCounter(DocumentKind docKind, int counterIndex) throws PrinterException {
      DbConnection con = this.session.getConnection();

      int result;
      try {
         DataRecord counter = CounterDao.findCounter(con, PosContext.counterCode(docKind, counterIndex), this.magId, true, true);
         result = counter.getInt("counter");
      } catch (DataAccessException e) {
         e.printStackTrace();
         throw new PrinterException(e.getLocalizedMessage(), e);
      } finally {
         con.close();
      }

      return result;
   }

   /**
    * readIndexedValue forwards here; on a reconnect, the query and its fourth-argument true are
    * issued a second time.
    */
   public int getNextCounter(DocumentKind docKind, int counterIndex) throws PrinterException {
      try {
         return this.queryNextCounter(docKind, counterIndex);
      } catch (PrinterException e) {
         if (!this.session.isConnected()) {
            this.connect();
            return this.queryNextCounter(docKind, counterIndex);
         } else {
            e.printStackTrace();
            throw e;
         }
      }
   }

   /**
    * updateBlokadaMag reaches StockDao.updateStockPair as 1 or 0, and blokadaMag is passed even
    * when the flag is false.
    */
   private void writeStockPair(int itemId, Amount stanMag, boolean updateBlokadaMag, Amount blokadaMag) throws PrinterException {
      DbConnection con = this.session.getConnection();

      try {
         StockDao.updateStockPair(itemId, this.magId, stanMag, blokadaMag, updateBlokadaMag ? 1 : 0, con);
      } catch (DataAccessException e) {
         e.printStackTrace();
         throw new PrinterException(e.getLocalizedMessage(), e);
      } finally {
         con.close();
      }

   }

   public void setStockPair(int itemId, Amount stanMag, boolean updateBlokadaMag, Amount blokadaMag) throws PrinterException {
      try {
         this.writeStockPair(itemId, stanMag, updateBlokadaMag, blokadaMag);
      } catch (PrinterException e) {
         if (!this.session.isConnected()) {
            this.connect();
            this.writeStockPair(itemId, stanMag, updateBlokadaMag, blokadaMag);
         } else {
            e.printStackTrace();
            throw e;
         }
      }

   }

   /**
    * Rebuilds the printer map and looks up printerNumber. When the number is found, magid from
    * that record goes into magId. When it is missing, both printer queries run again and their
    * numbers are sorted, then a PrinterException is thrown naming the requested number. Depending
    * on whether any numbers were found, the message adds either a fixed notice or the count and
    * list. magId stays unchanged in that case.
    */
   public void loadMagId() throws PrinterException {
      this.printers = this.loadPrinters();
      this.printer = this.printers.get(this.printerNumber);
      if (this.printer == null) {
         ResultCursor drukarkiOnlineCursor = null;
         try {
            drukarkiOnlineCursor = this.openCursor(true);
            // Numbers from the online and offline queries share this list, so a number returned by
            // both appears and is counted twice.
            ArrayList<Integer> drukarkiNumery = new ArrayList<Integer>();

            while(drukarkiOnlineCursor.hasNext()) {
               DataRecord drukarkaRekord = drukarkiOnlineCursor.getRecord();
               int drukarkaNumer = drukarkaRekord.getInt("numer");
               drukarkiNumery.add(drukarkaNumer);
            }

            drukarkiOnlineCursor.close();
            drukarkiOnlineCursor = this.openCursor(false);

            while(drukarkiOnlineCursor.hasNext()) {
               DataRecord drukarkaRekord = drukarkiOnlineCursor.getRecord();
               int drukarkaNumer = drukarkaRekord.getInt("numer");
               drukarkiNumery.add(drukarkaNumer);
            }

            drukarkiOnlineCursor.close();
            // Sorts ascending, so [7, 3, 5] becomes [3, 5, 7].
            Collections.sort(drukarkiNumery, new IntegerComparator(this));
            String lDrukarki = "";
            int liczbaDrukarkOnline = 0;

            // Puts ", " before every entry but the first: [3, 5, 7] gives "3, 5, 7" and a count of
            // 3.
            for(int d : drukarkiNumery) {
               ++liczbaDrukarkOnline;
               String stringElement = "" + d;
               if (liczbaDrukarkOnline == 1) {
                  lDrukarki = lDrukarki + stringElement;
               } else {
                  lDrukarki = lDrukarki + ", " + stringElement;
               }
            }

            String message = "Brak w systemie Pcm drukarki o numerze: " + this.printerNumber;
            if (liczbaDrukarkOnline == 0) {
               message = message + "\n\rW systemie Pc Market brak drukarek typu PcPos7 online. Dodaj drukarkę po stronie PC Market";
            } else {
               message = message + "\n\rIlość drukarek typu PcPos7 online: " + liczbaDrukarkOnline;
               message = message + "\n\rLista numerów drukarek: " + lDrukarki;
            }

            throw new PrinterException(message);
         } catch (DataAccessException e) {
            // The cursor may be null if openCursor itself failed, so it is only closed when one
            // was obtained.
            if (drukarkiOnlineCursor != null) {
               drukarkiOnlineCursor.close();
            }
            throw new PrinterException(e.getMessage(), e);
         }
      } else {
         try {
            // A DataAccessException from reading magid is wrapped in PrinterException, leaving
            // magId unchanged.
            this.magId = this.printer.getInt("magid");
         } catch (DataAccessException e) {
            throw new PrinterException(e.getMessage(), e);
         }
      }
   }

   /**
    * Reads online records first and offline records second into one map, so later puts win. For
    * example, online 3 and 5 with offline 5 and 7 give keys 3, 5 and 7, with 5 holding the offline
    * record. A DataAccessException is logged at SEVERE and the map built so far is returned,
    * possibly empty.
    */
   private HashMap<Integer, DataRecord> loadPrinters() throws PrinterException {
      ResultCursor drukarki = null;
      HashMap<Integer, DataRecord> prthashmap = new HashMap<Integer, DataRecord>();

      try {
         drukarki = this.openCursor(true);

         while(drukarki.hasNext()) {
            DataRecord rekDrukarka = drukarki.getRecord();
            int numer = rekDrukarka.getInt("numer");
            prthashmap.put(numer, rekDrukarka);
         }

         drukarki.close();
         drukarki = this.openCursor(false);

         while(drukarki.hasNext()) {
            DataRecord rekDrukarka = drukarki.getRecord();
            int numer = rekDrukarka.getInt("numer");
            prthashmap.put(numer, rekDrukarka);
         }

         drukarki.close();
         // Setting the cursor to null after the explicit close keeps finally from closing it
         // again; finally only closes a cursor left open by an exception.
         drukarki = null;
      } catch (DataAccessException e) {
         this.logger.log(Level.SEVERE, e.getMessage(), e);
      } finally {
         if (drukarki != null) {
            drukarki.close();
         }

      }

      return prthashmap;
   }

   /**
    * Connects the session if it is down, then runs the online or offline printer query depending
    * on tylkoOnline; each caller closes the returned cursor itself.
    */
   private ResultCursor openCursor(boolean tylkoOnline) throws PrinterException {
      if (!this.session.isConnected()) {
         this.session.connect();
      }

      ResultCursor drukarki;
      try {
         if (tylkoOnline) {
            drukarki = PrinterQueryDao.queryOnline(this.session.getConnection(), true);
         } else {
            drukarki = PrinterQueryDao.queryOffline(this.session.getConnection(), true);
         }

         return drukarki;
      } catch (PrinterException e) {
         throw e;
      }
   }

   // The names the data-exchange source (DbDataSource) calls the worker by.

   /** connect, then init. */
   public void open() throws PrinterException {
      this.connect();
      this.init();
   }

   /**
    * Closes only the session; a later open reconnects and reloads magId.
    */
   public void close() {
      this.session.close();
   }

   /**
    * Forwards to updateStock, passing the block argument where an Amount is expected.
    */
   public boolean readBlock(int itemId, block amount, boolean blokUpdate) throws PrinterException {
      return this.updateStock(itemId, amount, blokUpdate);
   }

   /**
    * Wraps the available amount from getStock, stock minus blocked, in a new block.
    */
   public block readRecord(int itemId) throws PrinterException {
      return new block(this.getStock(itemId));
   }

   /**
    * Sets the stored stock value, while writeRecord below sets the blocked quantity.
    */
   public void writeBlock(int itemId, block stanMag) throws PrinterException {
      this.setStockValue(itemId, stanMag);
   }

   public void writeRecord(int itemId, block blokadaMag) throws PrinterException {
      this.setStockBlock(itemId, blokadaMag);
   }

   /**
    * readIndexed reads the counter through getCounter, and readIndexedValue uses getNextCounter.
    */
   public int readIndexed(DocumentKind docKind, int counterIndex) throws PrinterException {
      return this.getCounter(docKind, counterIndex);
   }

   public int readIndexedValue(DocumentKind docKind, int counterIndex) throws PrinterException {
      return this.getNextCounter(docKind, counterIndex);
   }

   public void writeIndexed(DocumentKind docKind, int counterIndex, int n) throws PrinterException {
      this.setCounter(docKind, counterIndex, n);
   }

   /**
    * Forwards unchanged to setStockPair, including the flag deciding how blokadaMag is handled.
    */
   public void writeBlockPair(int itemId, block stanMag, boolean updateBlokadaMag, block blokadaMag) throws PrinterException {
      this.setStockPair(itemId, stanMag, updateBlokadaMag, blokadaMag);
   }
}
