/*
 * Console check of the barcode-format database controller, run once per write mode against an ODBC
 * data source. main builds a file logger and registers it and an id converter in
 * ApplicationContext. It then opens one session and hands its connection to runWriteModeCheck for
 * NORMAL, SYNCHRONIZATION and SYNCHRONIZATION_WITH_CHECK, in that order. Each run inserts a
 * record, reads it back by id, updates it, lists all and recent records, inserts a second record
 * under the next id and deletes both. Nothing is asserted: results and stack traces go to standard
 * output, and the printed banners say which failure is expected in which mode.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;

import pl.com.galnolix.pos72db.WriteMode;
import unnamed.DbConnection;
import unnamed.DbConnectException;
import unnamed.DbSession;
import unnamed.DbSessionFactory;
import unnamed.DbTransactionException;
import unnamed.ConfigException;
import unnamed.DataAccessException;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataUtils;
import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.DbOperationException;
import unnamed.IdConverter;
import unnamed.IdSequenceFactory;
import unnamed.LoggerException;
import unnamed.LoggerFactory;
import unnamed.Logger;
import unnamed.ObjectId;
import unnamed.ResultCursor;

public class TTestBarecodeFormatController {

	/**
	 * Returns a file logger, or null when the factory throws LoggerException, in which case the
	 * trace is printed and the caller has to treat null as a reason to stop.
	 */
	private static Logger createLogger() {
		Logger logger = null;
		try {
			logger = LoggerFactory.createFileLogger("pl.com.galnolix.pcpos.log",
					"c:\\Projects\\PcPos7 Premium\\test_", 1024 * 1024, 16,
					Level.INFO);
		} catch (LoggerException eLog) {
			eLog.printStackTrace();
		}
		return logger;

	}

	public static void main(String[] args) {

		Logger logger = createLogger();
		// Without a logger nothing is registered in ApplicationContext, so the test ends before
		// the driver is loaded or any database work starts.
		if (logger == null) {
			return;
		}

		logger.log(Level.INFO, "Rozpocz\u0119cie pracy, Test bazy Premium ");
		ApplicationContext.setLogger(logger);
		ApplicationContext.setIdConverter(IdSequenceFactory.getConverter());

		try {
			// Loads the JDBC-ODBC bridge driver so DriverManager can resolve the odbc URL below;
			// if the class is absent, ClassNotFoundException skips all three runs.
			Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			DbSession dbSession = DbSessionFactory.createSession(DriverManager
					.getConnection("jdbc:odbc:pcposdemo", "dba", "PASSWORD"),
					10, "Baza testowa", 1, null);

			System.out
					.println("****na INSERT z ID  powinien/moze wyrzucic blad gdy WriteMode.NORMAL");
			// All three runs share the one session connection, so anything a failed run leaves in
			// the table shows up in the following runs' listings.
			runWriteModeCheck(dbSession.getConnection(),
					pl.com.galnolix.pos72db.WriteMode.NORMAL);

			System.out
					.println("****na UPDATE powinien wyrzucic blad gdy WriteMode.SYNCHRONIZATION");
			runWriteModeCheck(dbSession.getConnection(),
					pl.com.galnolix.pos72db.WriteMode.SYNCHRONIZATION);
			runWriteModeCheck(dbSession.getConnection(),
					pl.com.galnolix.pos72db.WriteMode.SYNCHRONIZATION_WITH_CHECK);

			// Reached whenever the session was created, because each run catches its own checked
			// exceptions and a failing run does not jump past this close.
			dbSession.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (DbConnectException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		logger.log(Level.INFO, "Koniec pracy, Test bazy Premium ");
	}

	/**
	 * Runs one create, read, update, list, insert and delete cycle for a single write mode; the
	 * first checked failure is printed and ends the cycle, so later steps, including the deletes,
	 * are skipped.
	 */
	static void runWriteModeCheck(DbConnection dbc, WriteMode writeMode) {
		try {
			System.out.println("START: " + writeMode.toString());

			// testowanie na wartoœciach
			DataMap fields = new DataMap();
			// The first write uses a fresh record id from DataUtils and is announced as the
			// INSERT; the record it returns, not this map, supplies the id used afterwards.
			fields.put("BarcodeFormatId", DataUtils.newRecordId());
			fields.put("IsDeleted", Boolean.valueOf(false));
			fields.put("Name", "123");
			fields.put("Prefix", "TEST");
			fields.put("NumberLength", Integer.valueOf(1));
			fields.put("PluGroupIdentifier", Integer.valueOf(2));
			fields.put("PriceVerifier", Boolean.valueOf(true));
			fields.put("WeighedInterpretation", Integer.valueOf(10));
			fields.put("WeighedPrecision", Integer.valueOf(10));
			// One parsed date fills Creation and LastUpdate in all three field maps, so every row
			// written in a run carries the same timestamps.
			DateSource date = DateUtils.parse("yyyyMMdd", "10070810");
			fields.put("Creation", DateUtils.toDateTime(date).getValue());
			fields.put("LastUpdate", DateUtils.toDateTime(date).getValue());

			System.out.println("INSERT");
			DataRecord barcodeFormatFromDatabase = BarcodeFormatDbController.write(fields, dbc,
					lastIdQuery(), writeMode, false, false);
			// The id used for the read, the update and the delete is whatever the controller
			// reports in the written record.
			ObjectId bindId = barcodeFormatFromDatabase.getId("BarcodeFormatId");
			System.out.println("Czytanie po id :barcodeFormatReadById");
			DataRecord dr = BarcodeFormatDbController.readById(bindId, dbc, false);

			printBarcodeFormat(dr);

			System.out.println("UPDATE " + bindId.toString() + ": vatRateWrite");

			DataMap fields2 = new DataMap();
			// Reusing bindId makes this map address the row just inserted, and the changed Name,
			// Prefix, PriceVerifier and weighed values make the update visible in the listing. The
			// banner in main expects this write to fail under SYNCHRONIZATION, which lands in the
			// DbTransactionException catch at the end.
			fields2.put("BarcodeFormatId", bindId);
			fields2.put("IsDeleted", Boolean.valueOf(false));
			fields2.put("Name", "1212323");
			fields2.put("Prefix", "UPDATE");
			fields2.put("NumberLength", Integer.valueOf(1));
			fields2.put("PluGroupIdentifier", Integer.valueOf(2));
			fields2.put("PriceVerifier", Boolean.valueOf(false));
			fields2.put("WeighedInterpretation", Integer.valueOf(4));
			fields2.put("WeighedPrecision", Integer.valueOf(6));
			fields2.put("Creation", DateUtils.toDateTime(date).getValue());
			fields2.put("LastUpdate", DateUtils.toDateTime(date).getValue());

			BarcodeFormatDbController.write(fields2, dbc, lastIdQuery(), writeMode, false,
					false);

			// wypisanie wszystkich
			ResultCursor resultCursor = BarcodeFormatDbController.readAll(dbc);
			printAllBarcodeFormats(resultCursor);

			// od daty...
			DateSource dateFrom = DateUtils.parse("yyyyMMdd",
					"20070810");
			System.out.println("Wypisanie od daty" + dateFrom.toString());
			resultCursor = BarcodeFormatDbController.readSince(dbc, dateFrom);
			printAllBarcodeFormats(resultCursor);

			// dodanie nowego powinno mu sie udac
			System.out.println("INSERT z id");
			IdConverter idConverter = IdSequenceFactory.getConverter();
			// The second id is derived from the first: the converter maps bindId to an int, adds
			// one and maps back, so an id whose int is 41 gives the one for 42. main's banner
			// notes that this insert with an explicit id may fail under NORMAL.
			ObjectId bindId2 = idConverter.fromInt(idConverter.toInt(bindId) + 1);

			DataMap fields3 = new DataMap();
			fields3.put("BarcodeFormatId", bindId2);
			fields3.put("IsDeleted", Boolean.valueOf(false));
			fields3.put("Name", "TEST");
			fields3.put("Prefix", "TEST");
			fields3.put("NumberLength", Integer.valueOf(1));
			fields3.put("PluGroupIdentifier", Integer.valueOf(2));
			fields3.put("PriceVerifier", Boolean.valueOf(true));
			fields3.put("WeighedInterpretation", Integer.valueOf(10));
			fields3.put("WeighedPrecision", Integer.valueOf(10));
			fields3.put("Creation", DateUtils.toDateTime(date).getValue());
			fields3.put("LastUpdate", DateUtils.toDateTime(date).getValue());

			BarcodeFormatDbController.write(fields3, dbc, lastIdQuery(), writeMode, false,
					false);

			// The deletes sit in their own try, so a DbTransactionException there prints only its
			// trace and never reaches the outer SYNCHRONIZATION message; a failure on the first
			// delete still skips the second.
			try {
				System.out.println("USUWANIE" + bindId.toString());
				BarcodeFormatDbController.delete(bindId, dbc, false);
				System.out.println("USUWANIE" + bindId2.toString());
				BarcodeFormatDbController.delete(bindId2, dbc, false);
			} catch (DbTransactionException e) {
				e.printStackTrace();
			}
		} catch (DbOperationException e) {
			e.printStackTrace();
		} catch (ConfigException e) {
			e.printStackTrace();
		} catch (DataAccessException e) {
			e.printStackTrace();
		} catch (DbTransactionException e) {
			System.out.println("W trybie mode.SYNCHRONIZATION na UPDATE powino sie wysypac \n jest tryb: "
							+ writeMode);
			e.printStackTrace();
		}

	}

	static void printBarcodeFormat(DataRecord dr) {
		try {
			String s = dr.getId("BarcodeFormatId")+ " " + dr.getBoolean("IsDeleted") + " "
					+ dr.getString("Name") + " " + dr.getString("Prefix") + " "
					+ dr.getInt("NumberLength") + " "
					+ dr.getInt("PluGroupIdentifier") + " "
					+ dr.getBoolean("PriceVerifier")
					+ " " + dr.getInt("WeighedInterpretation") + " "
					+ dr.getInt("WeighedPrecision") + " " + dr.getDate("Creation")
					+ dr.getDate("LastUpdate");
			System.out.println(s);
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints every record left in the cursor, then a closing line; a DataAccessException stops the
	 * loop early, but the closing line is still printed.
	 */
	static void printAllBarcodeFormats(ResultCursor resultCursor) {
		try {
			while (resultCursor.next()) {
				DataRecord dataRecord = resultCursor.getRecord();
				printBarcodeFormat(dataRecord);
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		System.out.println("koniec Czytanie wszystkich");

	}

	/**
	 * Passed to every write call: it selects the last identity value generated on the connection
	 * under the column name LastId.
	 */
	static String lastIdQuery() {
		return "Select @@IDENTITY as LastId";
	}

}
