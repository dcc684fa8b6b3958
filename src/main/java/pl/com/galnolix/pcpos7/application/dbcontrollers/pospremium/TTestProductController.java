/*
 * Exercises product writes against a test database in three write modes, printing what it reads
 * and letting the write layer's exceptions show which mode rejects which step. main opens one
 * session and calls runProductTests once per WriteMode, in the order NORMAL, SYNCHRONIZATION,
 * SYNCHRONIZATION_WITH_CHECK. Each run catches its own exceptions, so a failure in one mode does
 * not stop the next. A run lists products changed since a date through printProducts and
 * printProduct, inserts a new product with ten barcodes, updates it under the id the insert
 * returned, and finally inserts a third record whose id is one above that id. All runs share the
 * same connection, so rows written under an earlier mode remain for the later ones.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.logging.Level;

import pl.com.galnolix.pos72db.WriteMode;
import unnamed.LoggerException;
import unnamed.LoggerFactory;
import unnamed.Logger;
import unnamed.ConfigException;
import unnamed.DocumentException;
import unnamed.DbQueryException;
import unnamed.DbSession;
import unnamed.DbConnection;
import unnamed.CommitException;
import unnamed.DbConnectException;
import unnamed.DbSessionFactory;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.ResultCursor;
import unnamed.DataAccessException;
import unnamed.DataUtils;
import unnamed.ObjectId;
import unnamed.DataRecord;
import unnamed.FieldType;
import unnamed.RecordList;
import unnamed.IdConverter;
import unnamed.IdSequenceFactory;
import unnamed.DbOperationException;
import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.Amount;
import unnamed.AmountFactory;

public class TTestProductController {
	
	/**
	 * Returns null when logger creation fails; main checks for that and exits before connecting.
	 */
	private static Logger createLogger()  {
		Logger logger=null;
		try {
			logger=LoggerFactory.create("pl.com.galnolix.pcpos.log","c:\\Projects\\PcPos7 Premium\\test_",1*1024*1024,16,Level.INFO);
		} catch (LoggerException e) {
			e.printStackTrace();
		}
		return logger;
	}

	public static void main(String[] args) {
		Logger logger = createLogger();
		if (logger == null) {
			return;
		}
		logger.log(Level.INFO,"Rozpoczęcie pracy, Test bazy Premium ");		
		ApplicationContext.setLogger(logger);
		ApplicationContext.setIdConverter(IdSequenceFactory.createConverter());
			
		
			try {
				Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");					 
				Connection connection = DriverManager.getConnection("jdbc:odbc:pcposdemo","dba","<password>");
				DbSession sess = DbSessionFactory.createSession(connection, 10, "Baza testowa", 1, null);

				// The printed messages state the expected outcomes: in NORMAL mode the insert with
				// an explicit id should or may fail, and in SYNCHRONIZATION mode the update should
				// fail.
				System.out
				.println("****na INSERT z ID  powinien/moze wyrzucic blad gdy WriteMode.NORMAL");
				runProductTests(sess.getConnection(), WriteMode.NORMAL);

				System.out
				.println("****na UPDATE powinien wyrzucic blad gdy WriteMode.SYNCHRONIZATION");
				runProductTests(sess.getConnection(), WriteMode.SYNCHRONIZATION);

				runProductTests(sess.getConnection(), WriteMode.SYNCHRONIZATION_WITH_CHECK);
				sess.closeSession();
			} catch (SQLException e1) {
				e1.printStackTrace();
			
			} catch (DbConnectException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

		logger.log(Level.INFO,"Koniec pracy, Test bazy Premium ");
	}
        /**
         * Prints one product record on one line, then its Barcodes list, its VatRate sub-record
         * and its Categories list. A DataAccessException from any getter stops output for this
         * record only; the trace is printed and the caller carries on.
         */
        static void printProduct(DataRecord rec) {
		
		try {
			
			System.out.println("*****************************************************************");
			System.out.println(rec.getId("ProductId")+" "+rec.getBoolean("IsDeleted")+" "+rec.getBoolean("IsReadOnly")+" "+
					rec.getString("Name")+ rec.getId("VatRateId")+" "+rec.getId("UnitNameId")+" "+rec.getId("PackageId")+" "+
					rec.getId("ProductGroupId")+" "+rec.getObject("Price1")+" "+rec.getObject("Price2")+" "+rec.getObject("Price3")+" "+rec.getObject("Price4")+" "+
					rec.getObject("PricePurchase")+" "+rec.getInt("Type")+" "+rec.getInt("PriceModifyLevel")+" "+rec.getString("PKWIU")+" "+
					rec.getInt("IsExisable")+" "+rec.getInt("IsSeparateFiscalPrinter")+" "+rec.getString("AbbrevName")+" "+
					rec.getInt("KitchenPrinterNumber")+" "+rec.getObject("Quantity")+" "+rec.getDate("Creation")+" "+rec.getDate("LastUpdate") );
			
			System.out.println("Barcodes:");			
			// Barcodes and Categories are RecordLists whose entries are cast to DataRecord and
			// read by index from 0 to size - 1.
			RecordList rl = rec.getList("Barcodes");
			for (int b=0;b<rl.size();b++) {
				
				DataRecord bc=(DataRecord)rl.get(b);
				System.out.println(bc.getString("Code")+" "+bc.getId("ProductId")+" "+bc.getBoolean("IsDefault")+" "+bc.getObject("Multiplier"));
				
			}
			System.out.println("VatRate:");
			DataRecord vr=rec.getSubRecord("VatRate");
				System.out.println(vr.getId("VatRateId")+" "+vr.getObject("Value")+" "+vr.getBoolean("IsTaxFree")+" "+vr.getBoolean("IsDeleted")+
						" "+vr.getBoolean("IsReadOnly") );
			System.out.println("Categories");
			rl = rec.getList("Categories");
			for (int b=0;b<rl.size();b++) {
				
				DataRecord bc=(DataRecord)rl.get(b);
				System.out.println(bc.getId("Cat")+" ");
				
			}

		} catch (DataAccessException e) {
			
			e.printStackTrace();
		}
		
	}
	/**
	 * Drains the cursor and hands each record to printProduct. A DataAccessException from next or
	 * getRecord ends the loop early, but a failure inside printProduct does not, because
	 * printProduct catches it itself.
	 */
	static void printProducts(ResultCursor resultCursor) {
		System.out.println("Czytanie   wszystkich: productReadListForBuffer");
		try {
			while (resultCursor.next()) {
				DataRecord rec = resultCursor.getRecord();
				printProduct(rec);

			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		System.out.println("koniec Czytanie wszystkich");
	}

	/**
	 * Runs the read, insert, update and insert-with-id sequence for one write mode. Any caught
	 * exception aborts the rest of the sequence for this mode only. A CommitException also prints
	 * a note about the expected SYNCHRONIZATION failure on update, together with the mode in use.
	 */
	static void runProductTests(DbConnection connection, WriteMode writeMode) {
		System.out.println("START "+writeMode.toString());
		try {

		// wypisz produkty
		DateSource date =DateUtils.parse("yyyyMMdd", "20060701");   
		System.out.println("wypisz od daty"+date.toString());
		// The cursor covers products changed since the parsed date; the remaining flag and null
		// arguments are passed to DocumentLoader as they stand.
		ResultCursor rcr = DocumentLoader.readProductsSince(IdSequenceFactory.createConverter(), connection, true, date,
					null, false, null, false, null, false, false, false);
		
		printProducts(rcr);
		IdConverter keyGenerator = IdSequenceFactory.createConverter();
		keyGenerator.toId(1);
		DataMap r = new DataMap();
		// This single id is reused as VatRateId, UnitNameId and ProductGroupId, so those
		// references must resolve to id 1 in the test database.
		ObjectId objectId = keyGenerator.toId(1);
		
		Amount amount = AmountFactory.of(16);

		// A fresh id from DataUtils.newId marks the record for insertion; the id actually stored
		// is read back from the record the write returns.
		r.put("ProductId", DataUtils.newId());
		r.put("IsDeleted", Boolean.valueOf(false));
		r.put("IsReadOnly", Boolean.valueOf(false));
		r.put("Name", "123");
		r.put("VatRateId", objectId);
		r.put("UnitNameId", objectId);
		r.put("ProductGroupId", objectId);
		r.put("Price1", amount.toDecimal());
		r.put("Price2", amount.toDecimal());
		r.put("Price3", amount.toDecimal());
		r.put("Price4", amount.toDecimal());
		r.put("Type", Integer.valueOf(1));
		r.put("PriceModifyLevel", Integer.valueOf(2));
		r.put("PKWIU", "zupa");
		r.put("IsExisable", Integer.valueOf(3));
		r.put("IsSeparateFiscalPrinter", Integer.valueOf(4));
		r.put("KitchenPrinterNumber", Integer.valueOf(8));
		r.put("AbbrevName", "X");
		r.put("DefaultBarcode", "xa");
		r.put("PackageId", DataUtils.newId());
		DateSource date1 = DateUtils.parse("yyyyMMdd", "10070810");
		r.put("Creation", DateUtils.toDateTime(date1).toTimestamp());
		r.put("LastUpdate", DateUtils.toDateTime(date1).toTimestamp());
		// Builds ten barcode structs for i = 10 to 19. Each code is "c1" plus i plus the current
		// millisecond time, so for i = 10 a code starts "c110" and codes differ between runs.
		// Multipliers run from 87 to 96.
		DataList data = new DataList(FieldType.STRUCT);
		for(int i=10;i<20;i++){
			DataMap r2 = new DataMap();
			r2.put("Code", (new StringBuilder()).append("c1").append(i).append((new Date()).getTime()).toString());
			r2.put("IsDefault", Boolean.valueOf(true));
			r2.put("Multiplier", AmountFactory.of(77 + i).toDecimal());


			try {
				// A failed add is only printed, so the list can end up with fewer than ten
				// barcodes.
				data.add(r2);
			} catch (DataAccessException e1) {
				e1.printStackTrace();
			}
			  }
			  r.put("Barcodes", data);
		System.out.println("INSERT");
		// The SELECT @@IDENTITY text is passed so the loader can fetch the last identity value
		// after inserting. The returned record carries the stored ProductId that the update uses.
		DataRecord d = DocumentLoader.writeProduct(r, connection,
				"Select @@IDENTITY as LastId", writeMode, false, ApplicationContext.getLogger(), false);
		ObjectId productId = d.getId("ProductId");
		// Holds the same fields as the insert, but with the stored ProductId, a new name and
		// default barcode, and fresh barcodes prefixed "xs", so this write targets the existing
		// row.
		DataMap r1 = new DataMap();
		r1.put("ProductId", productId);
		r1.put("IsDeleted", Boolean.valueOf(false));
		r1.put("IsReadOnly", Boolean.valueOf(false));
		r1.put("Name", "zmieniony123");
		r1.put("VatRateId", objectId);
		r1.put("UnitNameId", objectId);
		r1.put("ProductGroupId", objectId);
		r1.put("Price1", amount.toDecimal());
		r1.put("Price2", amount.toDecimal());
		r1.put("Price3", amount.toDecimal());
		r1.put("Price4", amount.toDecimal());
		r1.put("Type", Integer.valueOf(1));
		r1.put("PriceModifyLevel", Integer.valueOf(2));
		r1.put("PKWIU", "zupa");
		r1.put("IsExisable", Integer.valueOf(3));
		r1.put("IsSeparateFiscalPrinter", Integer.valueOf(4));
		r1.put("KitchenPrinterNumber", Integer.valueOf(8));
		r1.put("AbbrevName", "X");
		r1.put("DefaultBarcode", "Xc");
		
		r1.put("Creation", DateUtils.toDateTime(date1).toTimestamp());
		r1.put("LastUpdate", DateUtils.toDateTime(date1).toTimestamp());
		
		ObjectId oc = keyGenerator.toId(1);
		
		r1.put("PackageId", productId);

		DataList data1 = new DataList(FieldType.STRUCT);
		for(int i=10;i<20;i++){
			DataMap r2 = new DataMap();
			r2.put("Code", (new StringBuilder()).append("xs").append(i).append((new Date()).getTime()).toString());
			r2.put("IsDefault", Boolean.valueOf(true));
			r2.put("Multiplier", AmountFactory.of(77 + i).toDecimal());
			try {
				data1.add(r2);
			} catch (DataAccessException e) {
				e.printStackTrace();
			}
			  }
		r1.put("Barcodes", data1);

		System.out.println("UPDATE");
		DocumentLoader.writeProduct(r1, connection,
				"Select @@IDENTITY as LastId", writeMode, false, ApplicationContext.getLogger(), false);
		// The third write uses an explicit id one above the inserted one: toLong converts
		// productId, 1 is added and toId converts it back, so a stored id of 500 becomes 501. As
		// the message in main states, NORMAL mode may reject this insert.
		System.out.println("INSERT z id");
		IdConverter keyGenerator2 = IdSequenceFactory.createConverter();
		ObjectId ni =keyGenerator2.toId(keyGenerator2.toLong(productId)+1);
		r1 = new DataMap();
		r1.put("ProductId", ni);
		r1.put("IsDeleted", Boolean.valueOf(false));
		r1.put("IsReadOnly", Boolean.valueOf(false));
		r1.put("Name", "zmieniony123");
		r1.put("VatRateId", oc);
		r1.put("UnitNameId", oc);
		r1.put("ProductGroupId", oc);
		r1.put("Price1", amount.toDecimal());
		r1.put("Price2", amount.toDecimal());
		r1.put("Price3", amount.toDecimal());
		r1.put("Price4", amount.toDecimal());
		r1.put("Type", Integer.valueOf(1));
		r1.put("PriceModifyLevel", Integer.valueOf(2));
		r1.put("PKWIU", "zupa");
		r1.put("IsExisable", Integer.valueOf(3));
		r1.put("IsSeparateFiscalPrinter", Integer.valueOf(4));
		r1.put("KitchenPrinterNumber", Integer.valueOf(8));
		r1.put("AbbrevName", "X");
		r1.put("DefaultBarcode", "Xc");
		
		r1.put("Creation", DateUtils.toDateTime(date1).toTimestamp());
		r1.put("LastUpdate", DateUtils.toDateTime(date1).toTimestamp());
		keyGenerator.toId(1);
		r1.put("PackageId", productId);
		DataList data2 = new DataList(FieldType.STRUCT);
		for(int i=10;i<20;i++){
			DataMap r2 = new DataMap();
			r2.put("Code", (new StringBuilder()).append("xs").append(i).append((new Date()).getTime()).toString());
			r2.put("IsDefault", Boolean.valueOf(true));
			r2.put("Multiplier", AmountFactory.of(77 + i).toDecimal());
			try {
				data2.add(r2);
			} catch (DataAccessException e) {
				e.printStackTrace();
			}
			  }
		r1.put("Barcodes", data2);
		DocumentLoader.writeProduct(r1, connection,
				"Select @@IDENTITY as LastId", writeMode, false, ApplicationContext.getLogger(), false);
		}
		catch (DbOperationException e) {
			e.printStackTrace();
		} catch (ConfigException e) {
			e.printStackTrace();
		} catch (DataAccessException e) {
			e.printStackTrace();
		} catch (CommitException e) {
			System.out.println("W trybie mode.SYNCHRONIZATION na UPDATE powino sie wysypac \n jest tryb: "+writeMode);
			e.printStackTrace();
		}	catch (DbQueryException e) {
			e.printStackTrace();
		}	catch (DocumentException e) {
			e.printStackTrace();
		}

	}
}
