/*
 * Runs a product group round trip against a test database through ProductGroupStore: list the
 * groups changed since a date, insert a new group, update it, read it back by id, delete it and
 * list all groups. main shares one connection across the modes NORMAL, SYNCHRONIZATION and
 * SYNCHRONIZATION_WITH_CHECK. Each run catches its own exceptions, so the next mode still runs.
 * The ProductGroupId returned by the insert drives every later step, so when the insert fails
 * nothing after it runs for that mode.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;

import pl.com.galnolix.pos72db.ProductGroupStore;
import pl.com.galnolix.pos72db.WriteMode;
import unnamed.LoggerException;
import unnamed.LoggerFactory;
import unnamed.Logger;
import unnamed.DbQueryException;
import unnamed.DbSession;
import unnamed.DbConnection;
import unnamed.CommitException;
import unnamed.DbConnectException;
import unnamed.DbSessionFactory;
import unnamed.DataMap;
import unnamed.ResultCursor;
import unnamed.DataAccessException;
import unnamed.DataUtils;
import unnamed.ObjectId;
import unnamed.DataRecord;
import unnamed.IdSequenceFactory;
import unnamed.DbOperationException;
import unnamed.DateSource;
import unnamed.DateUtils;

public class TTestProductGroupController {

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

			System.out
			.println("****na INSERT z ID  powinien/moze wyrzucic blad gdy WriteMode.NORMAL");
			runProductGroupTests(sess.getConnection(), WriteMode.NORMAL);

			System.out
			.println("****na UPDATE powinien wyrzucic blad gdy WriteMode.SYNCHRONIZATION");
			runProductGroupTests(sess.getConnection(), WriteMode.SYNCHRONIZATION);

			runProductGroupTests(sess.getConnection(), WriteMode.SYNCHRONIZATION_WITH_CHECK);
			sess.closeSession();
		}catch (SQLException e1) {
			e1.printStackTrace();

		} catch (DbConnectException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		logger.log(Level.INFO,"Koniec pracy, Test bazy Premium ");
	}
	/**
	 * Prints the id, name, deleted flag and both timestamps of each group left in the cursor. A
	 * DataAccessException ends the listing early and is only printed.
	 */
	static void printProductGroups(ResultCursor rcr) {
		DataRecord r =null;

			System.out.println("koniec Czytanie po id");
		System.out.println("Czytanie wszystkich: vatRateReadListForBuffer");
		try {
			while (rcr.next()) {
				r = rcr.getRecord();
				System.out.println(r.getId("ProductGroupId") + " "
						+ r.getString("Name") + " " +
							r.getBoolean("IsDeleted")+" "+r.getDate("Creation")+
							" "+r.getDate("LastUpdate"));

			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		System.out.println("koniec Czytanie wszystkich");
	}
	/**
	 * Any DbOperationException, DbQueryException or CommitException aborts the remaining steps for
	 * this mode. The CommitException handler also prints a note that SYNCHRONIZATION mode should
	 * fail on update, along with the mode in use.
	 */
	static void runProductGroupTests(DbConnection connection, WriteMode writeMode) {
		DataRecord r =null;
		ObjectId id =null;
		try {
			System.out.println("START "+writeMode.toString());
			DateSource date =DateUtils.parse("yyyyMMdd", "20070801");
			System.out.println("wypisz od"+date.toString());
			ResultCursor rcr = ProductGroupStore.readChangedSince(IdSequenceFactory.createConverter(), connection, false, date);

			printProductGroups(rcr);

			DataMap k = new DataMap();
			// A new id from DataUtils.newId marks this as an insert; the id actually stored comes
			// back in the record that write returns.
			k.put("ProductGroupId", DataUtils.newId());
			k.put("IsDeleted", Boolean.valueOf(false));
			k.put("IsReadOnly", Boolean.valueOf(false));
			k.put("Name", "123");
			DateSource date1 = DateUtils.parse("yyyyMMdd", "10070810");
			k.put("Creation", DateUtils.toDateTime(date1).toTimestamp());
			k.put("LastUpdate", DateUtils.toDateTime(date1).toTimestamp());
			System.out.println("zapis samej wartosci: vatRateWrite");

			System.out.println("INSERT");

			id = ProductGroupStore.write(k, connection, true, writeMode, false).getId("ProductGroupId");
			// The map is rebuilt rather than edited. It carries the stored id and a changed name,
			// so this write updates the row just inserted.
			k = new DataMap();
			k.put("ProductGroupId", id);
			k.put("IsDeleted", Boolean.valueOf(false));
			k.put("IsReadOnly", Boolean.valueOf(false));
			k.put("Name", "XXXXXX");
			k.put("Creation", DateUtils.toDateTime(date1).toTimestamp());
			k.put("LastUpdate", DateUtils.toDateTime(date1).toTimestamp());

			System.out.println("UPDATE "+id.toString());
			ProductGroupStore.write(k, connection,
							true, writeMode,false);
			System.out.println("Czytanie po id"+id.toString());

			// Reading back by id shows whether the updated name reached the database before the
			// row is deleted.
			r = ProductGroupStore.readById(IdSequenceFactory.createConverter(),
					id,
					connection,false);
			try {
				System.out.println(r.getId("ProductGroupId") + " "
						+ r.getString("Name") + " " +
							r.getBoolean("IsDeleted"));
			} catch (DataAccessException e) {
				e.printStackTrace();
			}

		 // Listing every group after the delete shows the table as the delete left it.
		 ProductGroupStore.delete(id, connection,false);

		 rcr = ProductGroupStore.readAll(IdSequenceFactory.createConverter(), connection );

		 printProductGroups(rcr);

			} catch (DbOperationException e) {
				e.printStackTrace();
			}catch (DbQueryException e) {
					e.printStackTrace();
				} catch (CommitException e) {
					System.out.println("W trybie mode.SYNCHRONIZATION na UPDATE powino sie wysypac \n jest tryb: "+writeMode);
					e.printStackTrace();
				}
		}
}
