/*
 * Console check of the currency database controller, run under three write modes on one ODBC
 * session. main registers a logger and an id converter in ApplicationContext, then calls
 * runCurrencyTest for NORMAL, SYNCHRONIZATION and SYNCHRONIZATION_WITH_CHECK in turn. Each run
 * lists recent currencies, inserts one, reads it back, updates it and lists all. It then inserts a
 * second currency under the next id, lists again and deletes both. Currency codes have to differ
 * between runs and between records, so each code mixes a random number with a run counter held in
 * a static field.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Random;
import java.util.logging.Level;

import pl.com.galnolix.pos72db.CurrencyDbController;
import pl.com.galnolix.pos72db.WriteMode;
import unnamed.DataFormatException;
import unnamed.DataMap;
import unnamed.DataAccessException;
import unnamed.DataRecord;
import unnamed.DataUtils;
import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.DbConnectException;
import unnamed.DbOperationException;
import unnamed.DbSession;
import unnamed.DbSessionFactory;
import unnamed.IdConverter;
import unnamed.IdSequenceFactory;
import unnamed.LoggerException;
import unnamed.LoggerFactory;
import unnamed.Logger;
import unnamed.ObjectId;
import unnamed.ResultCursor;
import unnamed.AmountFactory;

public class TTestCurrencyController {

	/**
	 * Counts runCurrencyTest calls in this process; it is appended to every code, so the three
	 * runs started by one main get different codes even when the random part repeats.
	 */
	static int testCounter = 0;

	/**
	 * Returns a file logger, or null after printing the trace when the factory throws
	 * LoggerException.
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
		// A null logger ends the test before ApplicationContext is filled or the database is
		// opened.
		if (logger == null) {
			return;
		}

		logger.log(Level.INFO, "Rozpocz\u0119cie pracy, Test bazy Premium ");
		ApplicationContext.setLogger(logger);
		ApplicationContext.setIdConverter(IdSequenceFactory.getConverter());

		try {
			// Loads the JDBC-ODBC bridge driver so DriverManager can resolve the odbc URL; a
			// missing class skips all runs.
			Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			DbSession dbSession = DbSessionFactory.createSession(DriverManager
					.getConnection("jdbc:odbc:pcposdemo", "dba", "PASSWORD"),
					10, "Baza testowa", 1, null);

			// This banner warns that an insert may be rejected because of a duplicate currency
			// code.
			System.out.println("moze sie wysypac na unikalnosci kodu");
			System.out
					.println("****na INSERT z ID  powinien/moze wyrzucic blad gdy WriteMode.NORMAL");
			// All runs share one connection, so currencies a failed run leaves behind show up in
			// later listings.
			runCurrencyTest(dbSession.getConnection(),
					pl.com.galnolix.pos72db.WriteMode.NORMAL);

			System.out
					.println("****na UPDATE powinien wyrzucic blad gdy WriteMode.SYNCHRONIZATION");
			runCurrencyTest(dbSession.getConnection(),
					pl.com.galnolix.pos72db.WriteMode.SYNCHRONIZATION);
			runCurrencyTest(dbSession.getConnection(),
					pl.com.galnolix.pos72db.WriteMode.SYNCHRONIZATION_WITH_CHECK);

			// Reached whenever the session was created, because each run catches its own checked
			// exceptions.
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

	static void runCurrencyTest(DbConnection dbc, WriteMode writeMode) {
		testCounter++;
		// na wypadek sprawdzania czegos po kodach aby one byly unikalne
		Random r = new Random();
		// Random part of the code, from 0 to 9998: with random 512 and counter 2, the first
		// record's code is *TEST5122.
		int testRandom = r.nextInt(9999);
		System.out.println("START: " + writeMode.toString());
		try {

			IdConverter idc = IdSequenceFactory.getConverter();
			// The read calls take the locally fetched converter idc as an argument; the write and
			// delete calls take none.
			ResultCursor resultCursor = CurrencyDbController.readSince(
					idc, dbc, true, DateUtils.parse("yyyyMMdd", "20070810"));
			printAllCurrencies(resultCursor);

			DataMap fields = new DataMap();
			fields.put("CurrencyId", DataUtils.newRecordId());
			fields.put("IsDeleted", Boolean.valueOf(false));
			fields.put("IsReadOnly", Boolean.valueOf(false));
			fields.put("Name", "VVVVV");
			// Rate is the decimal form of AmountFactory's amount for 10, and the same rate is used
			// for all three records.
			fields.put("Rate", AmountFactory.create(10).toDecimal());
			fields.put("Code", "*TEST" + testRandom + testCounter);
			fields.put("IsDefaultCurrency", Boolean.valueOf(false));
			fields.put("IsPayoutAllowed", Boolean.valueOf(false));
			DateSource date = DateUtils.parse("yyyyMMdd", "10070810");
			fields.put("Creation", DateUtils.toDateTime(date).getValue());
			fields.put("LastUpdate", DateUtils.toDateTime(date).getValue());

			System.out.println("dodanie wartosci do tabelki ");
			System.out.println("INSERT");
			DataRecord currencyFromDatabase = CurrencyDbController.write(fields, dbc,
					lastIdQuery(), writeMode, false, false);

			// The id used for the read, the update and the first delete comes from the record that
			// write returns.
			ObjectId currencyId = currencyFromDatabase.getId("CurrencyId");
			System.out.println("Czytanie po id:");
			DataRecord currencyRead = CurrencyDbController.readById(
					idc, currencyId, dbc, false);
			printCurrency(currencyRead);

			System.out.println("Update");
			DataMap fields2 = new DataMap();
			fields2.put("CurrencyId", currencyId);
			fields2.put("IsDeleted", Boolean.valueOf(false));
			fields2.put("IsReadOnly", Boolean.valueOf(false));
			fields2.put("Name", "PLN");
			fields2.put("Rate", AmountFactory.create(10).toDecimal());
			// The update keeps the inserted code, so the visible change is Name going from VVVVV
			// to PLN.
			fields2.put("Code", "*TEST" + testRandom + testCounter);
			fields2.put("IsDefaultCurrency", Boolean.valueOf(false));
			fields2.put("IsPayoutAllowed", Boolean.valueOf(false));
			fields2.put("Creation", DateUtils.toDateTime(date).getValue());
			fields2.put("LastUpdate", DateUtils.toDateTime(date).getValue());

			CurrencyDbController.write(fields2, dbc, lastIdQuery(), writeMode, false,
					false);

			// wypisz wszystkie
			resultCursor = CurrencyDbController.readAll(idc, dbc, true);
			printAllCurrencies(resultCursor);

			// dodaj jeszcze jedna walute aby sprawdzic czy usuwanie poprawne
			System.out.println("INSERT z id");
			IdConverter idc2 = IdSequenceFactory.getConverter();
			// The next id is the first one's int plus one, so an id whose int is 41 gives the one
			// for 42.
			ObjectId currencyId2 = idc2.fromInt(idc2.toInt(currencyId) + 1);
			DataMap f3 = new DataMap();
			f3.put("CurrencyId", currencyId2);
			f3.put("IsDeleted", Boolean.valueOf(false));
			f3.put("IsReadOnly", Boolean.valueOf(false));
			f3.put("Name", "PLN");
			f3.put("Rate", AmountFactory.create(10).toDecimal());
			// The extra asterisk makes this code differ from the first record's, as in *TEST*5122
			// beside *TEST5122.
			f3.put("Code", "*TEST*" + testRandom + testCounter);
			f3.put("IsDefaultCurrency", Boolean.valueOf(false));
			f3.put("IsPayoutAllowed", Boolean.valueOf(false));
			f3.put("Creation", DateUtils.toDateTime(date).getValue());
			f3.put("LastUpdate", DateUtils.toDateTime(date).getValue());
			CurrencyDbController.write(f3, dbc, lastIdQuery(), writeMode, false,
					false);

			// wypisz wszystkie
			resultCursor = CurrencyDbController.readAll(idc, dbc, true);
			printAllCurrencies(resultCursor);

			System.out.println("USUWANIE" + currencyId.toString());
			// The deletes run in sequence; a failure on the first skips the second.
			CurrencyDbController.delete(currencyId, dbc, false);
			System.out.println("USUWANIE" + currencyId2.toString());
			CurrencyDbController.delete(currencyId2, dbc, false);

		} catch (DbOperationException e) {
			e.printStackTrace();
		} catch (DataAccessException e) {
			e.printStackTrace();
		} catch (DataFormatException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Prints the id, name, rate and deleted flag of one currency; the code and dates are not
	 * shown.
	 */
	static void printCurrency(DataRecord dr) {
		try {
			String s = dr.getId("CurrencyId") + " " + dr.getString("Name")
					+ " " + dr.getAmount("Rate") + " "
					+ dr.getBoolean("IsDeleted");
			System.out.println(s);
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints each record left in the cursor; a DataAccessException stops the loop, but the closing
	 * line is still printed.
	 */
	static void printAllCurrencies(ResultCursor resultCursor) {
		try {
			while (resultCursor.next()) {
				DataRecord dataRecord = resultCursor.getRecord();
				printCurrency(dataRecord);
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		System.out.println("koniec Czytanie wszystkich");

	}

	/**
	 * Passed to each write: it selects the last identity value generated on the connection under
	 * the column name LastId.
	 */
	static String lastIdQuery() {
		return "Select @@IDENTITY as LastId";
	}

}
