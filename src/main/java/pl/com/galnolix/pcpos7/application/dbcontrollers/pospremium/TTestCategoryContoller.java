/*
 * Console check of the category database controller, whose records carry a nested list of category
 * values. main sets up the logger and id converter in ApplicationContext, opens one ODBC session
 * and runs runCategoryTest for NORMAL, SYNCHRONIZATION and SYNCHRONIZATION_WITH_CHECK, in that
 * order, on the same connection. Each run lists recent categories, inserts one and reads it back.
 * It then writes that category twice more with different sets of child values, lists everything,
 * inserts a second category under the next id and deletes both. Controller calls take the
 * converter back from ApplicationContext, so main has to register it before any run.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;

import pl.com.galnolix.pos72db.CategoryDbController;
import pl.com.galnolix.pos72db.WriteMode;
import unnamed.DataFormatException;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataAccessException;
import unnamed.DataRecord;
import unnamed.DataUtils;
import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.DbConnectException;
import unnamed.DbSession;
import unnamed.DbSessionFactory;
import unnamed.CommitException;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.IdSequenceFactory;
import unnamed.LoggerException;
import unnamed.LoggerFactory;
import unnamed.Logger;
import unnamed.ObjectId;
import unnamed.RecordList;
import unnamed.ResultCursor;
import unnamed.DbOperationException;

public class TTestCategoryContoller {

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
		// A missing logger stops the test before ApplicationContext is filled, and the runs read
		// their converter from there.
		if (logger == null) {
			return;
		}

		logger.log(Level.INFO, "Rozpocz\u0119cie pracy, Test bazy Premium ");
		ApplicationContext.setLogger(logger);
		ApplicationContext.setIdConverter(IdSequenceFactory.getConverter());

		try {
			// Loads the JDBC-ODBC bridge driver so DriverManager can resolve the odbc URL; a
			// missing class skips every run.
			Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			DbSession dbSession = DbSessionFactory.createSession(DriverManager
					.getConnection("jdbc:odbc:pcposdemo", "dba", "PASSWORD"),
					10, "Baza testowa", 1, null);

			System.out
					.println("****na INSERT z ID  powinien/moze wyrzucic blad gdy WriteMode.NORMAL");
			// The three runs share one connection, so categories a failed run does not delete
			// appear in the listings of the runs after it.
			runCategoryTest(dbSession.getConnection(),
					pl.com.galnolix.pos72db.WriteMode.NORMAL);

			System.out
					.println("****na UPDATE powinien wyrzucic blad gdy WriteMode.SYNCHRONIZATION");
			runCategoryTest(dbSession.getConnection(),
					pl.com.galnolix.pos72db.WriteMode.SYNCHRONIZATION);
			runCategoryTest(dbSession.getConnection(),
					pl.com.galnolix.pos72db.WriteMode.SYNCHRONIZATION_WITH_CHECK);

			// Reached whenever the session was created, since each run catches its own checked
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

	/**
	 * Drives one cycle for a single mode; a checked failure is printed and ends the cycle, so the
	 * deletes at the end run only when every earlier step succeeded.
	 */
	static void runCategoryTest(DbConnection dbc, WriteMode writeMode) {

		System.out.println("START: " + writeMode.toString());

		try {

			// wypisanie
			DateSource ds1 = DateUtils.parse("yyyyMMdd", "20070806");
			System.out.println("Czytanie od daty " + ds1.toString());
			// This call and every later category call take the converter from ApplicationContext,
			// which main set before calling this method.
			ResultCursor resultCursor = pl.com.galnolix.pos72db.CategoryDbController.readSince(dbc, true, ds1, ApplicationContext.getIdConverter());
			printAllCategories(resultCursor);

			// tworzenie obiektu
			DataMap f2 = new DataMap();
			// The insert carries only top-level fields and no CategoryValues entry; child values
			// are added by the two writes that follow.
			f2.put("CategoryId", DataUtils.newRecordId());
			f2.put("IsDeleted", Boolean.valueOf(false));
			f2.put("IsReadOnly", Boolean.valueOf(false));
			f2.put("Name", "zxc");

			DateSource ds2 = DateUtils.parse("yyyyMMdd", "10070810");
			f2.put("Creation", DateUtils.toDateTime(ds2).getValue());
			f2.put("LastUpdate", DateUtils.toDateTime(ds2).getValue());

			System.out.println("INSERT categoryWrite");
			// The id in the returned record, not the one generated above, is used for the read and
			// for all later writes and deletes.
			DataRecord dr = pl.com.galnolix.pos72db.CategoryDbController.write(f2, dbc, lastIdQuery(), writeMode,
					false, ApplicationContext.getIdConverter(), false);

			// czytanie i wypisywanie obiektu
			System.out.println("Czytanie po id :categoryReadById");
			ObjectId id = dr.getId("CategoryId");
			dr = pl.com.galnolix.pos72db.CategoryDbController.readById(id, dbc, ApplicationContext.getIdConverter(), false);
			System.out.println("koniec Czytanie po id" + id.toString());
			printCategory(dr);

			/**
			 * tworzenie objektu Category z wartoœciami
			 */

			DataMap dataMap = new DataMap();
			dataMap.put("CategoryId", id);
			dataMap.put("IsDeleted", Boolean.valueOf(false));
			dataMap.put("IsReadOnly", Boolean.valueOf(false));
			dataMap.put("Name", "XXX");
			dataMap.put("Creation", DateUtils.toDateTime(ds2).getValue());
			dataMap.put("LastUpdate", DateUtils.toDateTime(ds2).getValue());

			// Child values go into a STRUCT-typed DataList, which is stored under CategoryValues
			// on the parent map.
			DataList dataList = new DataList(
					FieldType.STRUCT);
			for (int i = 10; i < 20; i++) {
				DataMap dataMap2 = new DataMap();
				IdConverter idConverter = IdSequenceFactory.getConverter();
				// Each child id is built from two ints, the loop index and the parent's int id:
				// index 10 with a parent whose int is 41 gives the pair {10, 41}. The loop makes
				// ten children, numbered 10 to 19.
				dataMap2.put("CategoryValueId", idConverter.fromInts(new int[] { i,
								idConverter.toInt(id) }));

				dataMap2.put("Name", "zyjesz" + i);

				dataList.add(dataMap2);
				dataMap.put("CategoryValues", dataList);
			}

			DataMap dataMap2 = new DataMap();
			IdConverter idConverter = IdSequenceFactory.getConverter();
			// One more child gets a fresh id from newId instead of the pair scheme, so the list
			// sent with the update holds eleven entries.
			dataMap2.put("CategoryValueId", idConverter.newId());
			dataMap2.put("Name", "zyjeszXXXX");
			dataList.add(dataMap2);
			dataMap.put("CategoryValues", dataList);

			System.out.println("UPDATE " + id.toString() + ": vatRateWrite");
			// This write reuses the inserted id, so it is the UPDATE that main's banner expects to
			// fail under SYNCHRONIZATION, which lands in the CommitException catch.
			pl.com.galnolix.pos72db.CategoryDbController.write(dataMap, dbc, lastIdQuery(), writeMode, false,
					ApplicationContext.getIdConverter(), false);

			/**
			 * tworzenie objektu Category z insertem 30.39
			 */

			DataMap dataMap3 = new DataMap();
			dataMap3.put("CategoryId", id);
			dataMap3.put("IsDeleted", Boolean.valueOf(false));
			dataMap3.put("IsReadOnly", Boolean.valueOf(false));
			dataMap3.put("Name", "X77");
			dataMap3.put("Creation", DateUtils.toDateTime(ds2).getValue());
			dataMap3.put("LastUpdate", DateUtils.toDateTime(ds2).getValue());

			DataList dataList2 = new DataList(
					FieldType.STRUCT);
			// Same pair scheme with indexes 30 to 39, so these ten children have different ids
			// from the 10 to 19 set; the converter used is the one fetched before the first loop.
			for (int i = 30; i < 40; i++) {
				DataMap dataMap4 = new DataMap();
				IdSequenceFactory.getConverter();
				dataMap4.put("CategoryValueId", idConverter.fromInts(new int[] { i,
								idConverter.toInt(id) }));

				dataMap4.put("Name", "zyjesz" + i);

				dataList2.add(dataMap4);
				dataMap3.put("CategoryValues", dataList2);
			}

			DataMap dataMap5 = new DataMap();
			IdSequenceFactory.getConverter();
			dataMap5.put("CategoryValueId", idConverter.newId());
			dataMap5.put("Name", "zyjeszXXXX");
			dataList2.add(dataMap5);
			dataMap3.put("CategoryValues", dataList2);

			System.out.println("insert z id " + id.toString() + ": vatRateWrite");
			// Written under the same parent id again, with Name set to X77 and the second child
			// list plus one more newId child.
			pl.com.galnolix.pos72db.CategoryDbController.write(dataMap3, dbc, lastIdQuery(), writeMode, false,
					ApplicationContext.getIdConverter(), false);

			// wypisanie wszystkich
			System.out.println("Czytanie wszystkich: vatRateReadListForBuffer");
			pl.com.galnolix.pos72db.CategoryDbController.readAll(ApplicationContext.getIdConverter(), dbc);
			resultCursor = pl.com.galnolix.pos72db.CategoryDbController.readAll(ApplicationContext.getIdConverter(), dbc);
			printAllCategories(resultCursor);

			// dodanie nowego powinno mu sie udac
			System.out.println("INSERT z id");
			IdConverter idc = IdSequenceFactory.getConverter();
			// The second category's id is the first one's int plus one, so 41 gives the id for 42;
			// main's banner warns that an insert with an explicit id may fail under NORMAL.
			ObjectId id2 = idc.fromInt(idc.toInt(id) + 1);

			DataMap f3 = new DataMap();
			f3.put("CategoryId", id2);
			f3.put("IsDeleted", Boolean.valueOf(false));
			f3.put("IsReadOnly", Boolean.valueOf(false));
			f3.put("Name", "X77");
			f3.put("Creation", DateUtils.toDateTime(ds2).getValue());
			f3.put("LastUpdate", DateUtils.toDateTime(ds2).getValue());
			pl.com.galnolix.pos72db.CategoryDbController.write(f3, dbc, lastIdQuery(), writeMode, false,
					ApplicationContext.getIdConverter(), false);

			System.out.println("USUWANIE" + id.toString());
			// The deletes run back to back; a failure on the first skips the second delete and the
			// STOP line.
			pl.com.galnolix.pos72db.CategoryDbController.delete(id, dbc, ApplicationContext.getIdConverter(), false);
			pl.com.galnolix.pos72db.CategoryDbController.delete(id2, dbc, ApplicationContext.getIdConverter(), false);
			System.out.println("STOP: " + writeMode.toString());
		} catch (DbOperationException e) {
			e.printStackTrace();
		} catch (DataFormatException e) {
			e.printStackTrace();
		} catch (DataAccessException e) {
			e.printStackTrace();
		} catch (CommitException e) {
			System.out
					.println("W trybie mode.SYNCHRONIZATION na UPDATE powino sie wysypac \n jest tryb: "
							+ writeMode);
			e.printStackTrace();
		}
	}

	/**
	 * Prints the category line, then one line per CategoryValues entry with the parent id, child
	 * id, deleted flag and name; a DataAccessException on any field stops the remaining lines.
	 */
	static void printCategory(DataRecord dr) {
		try {
			String s = dr.getId("CategoryId") + " " + dr.getBoolean("IsDeleted")
					+ " " + dr.getString("Name") + " " + dr.getDate("Creation")
					+ " " + dr.getDate("LastUpdate");
			System.out.println(s);

			String p = "";
			RecordList vals = dr
					.getList("CategoryValues");
			for (int j = 0; j < vals.size(); j++) {
				DataRecord dv = (DataRecord) vals
						.get(j);
				p = dv.getId("CategoryId") + " "
						+ dv.getId("CategoryValueId") + " "
						+ dv.getBoolean("IsDeleted")
						+ " " + dv.getString("Name");
				System.out.println(p);

			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints each record left in the cursor; a DataAccessException ends the loop, but the closing
	 * line is printed anyway.
	 */
	static void printAllCategories(ResultCursor resultCursor) {
		try {
			DataRecord dataRecord;
			while (resultCursor.next()) {
				dataRecord = resultCursor.getRecord();
				printCategory(dataRecord);
			}

		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		System.out.println("koniec Czytanie wszystkich");

	}

	/**
	 * Handed to every write: it selects the last identity value generated on the connection under
	 * the column name LastId.
	 */
	static String lastIdQuery() {
		return "Select @@IDENTITY as LastId";
	}

}
