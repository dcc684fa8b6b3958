/*
 * Dumps a test database over the JDBC-ODBC bridge. It prints every row of OperatorShift field by
 * field, prints three columns of the PosGroup record read by readRecord, and then runs one
 * parameterised update on OperatorShift. Logging must start first, because main stops before any
 * database work when the logger cannot be created. The logger and an id converter are registered
 * on ApplicationContext before the session opens, and every step runs in order on one session
 * built from a single JDBC connection.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;

import unnamed.LoggerException;
import unnamed.LoggerFactory;
import unnamed.Logger;
import unnamed.DbQueryException;
import unnamed.DbSession;
import unnamed.DbConnection;
import unnamed.SqlParameter;
import unnamed.DbConnectException;
import unnamed.DbSessionFactory;
import unnamed.ResultCursor;
import unnamed.DataAccessException;
import unnamed.RowMapper;
import unnamed.DataRecord;
import unnamed.DataField;
import unnamed.RecordMapper;
import unnamed.IdSequenceFactory;
import unnamed.DbOperationException;
import unnamed.DateSource;
import unnamed.DateUtils;

public class TTestPremiumDbController {
	
	/**
	 * Returns null instead of throwing when LoggerFactory.create fails, after printing the stack
	 * trace, so callers must check for null.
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
				// Loading the bridge driver class by name lets DriverManager resolve the jdbc:odbc
				// URL on the next line; a missing class ends in the ClassNotFoundException
				// handler.
				Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
				Connection connection = DriverManager.getConnection("jdbc:odbc:PosPremiumTest","dba","<password>");
				DbSession sess = DbSessionFactory.createSession(connection, 10, "Baza testowa", 1, null);
				// dane
				ResultCursor crs = DbSessionFactory.openCursor(sess.getConnection(), "select * from OperatorShift", new ArrayList<SqlParameter>(), (RowMapper)null, false);
				// Each row prints as "name = value" lines followed by a "-" separator. Null values
				// are printed and skipped before the type switch, so the DATE cast never sees
				// null.
				while(crs.next()) {
					Iterator<DataField> iter = crs.getRecord().fields();
					while(iter.hasNext()) {							
						DataField field=iter.next();							
						if(field.getValue()==null) {
							System.out.println(field.getName()+" = null");
							continue;
						}								
						switch (field.getType()) {
						// Date fields go through DateUtils.fromDate so they print through
						// DateSource.toString rather than in java.util.Date's own format.
						case DATE : DateSource ds=DateUtils.fromDate((Date)field.getValue());
									System.out.println(field.getName()+" = "+ds.toString());
						break;
						default:
							System.out.println(field.getName()+" = "+field.getValue());	
						}
					}
					System.out.println("-");
				}					
				System.out.println("------------");
				String selectSql="select * from PosGroup";
				DataRecord pg=DbSessionFactory.readRecord(sess.getConnection(), selectSql, new ArrayList<SqlParameter>(), (RecordMapper)null, "",false);
				System.out.println(pg.getObject("PosGroupId"));
				System.out.println(pg.getString("Name"));
				System.out.println(pg.getInt("IsActive"));
				
				String updateSql="update OperatorShift set ShiftStop = ? where OperatorId = ? and ShiftId = ?";
				DbConnection connection2 = sess.getConnection();
				// Failures of the update are caught here, so closeSession below still runs when
				// only the update fails.
				try {
					// ręczne dodanie parametrów
					DateSource date=DateUtils.parse("dd.MM.yyyy HH:mm", "29.06.2007 17:59");
					ArrayList<SqlParameter> params2=new ArrayList<SqlParameter>();
					// Parameter indices 1, 2 and 3 follow the order of the question marks:
					// ShiftStop, OperatorId and ShiftId. The row with OperatorId 1 and ShiftId 1
					// therefore gets the parsed time as its ShiftStop.
					params2.add(DbSessionFactory.createDateParameter(1, date));						
					params2.add(DbSessionFactory.createIntParameter(2, 1));
					
					params2.add(DbSessionFactory.createIntParameter(3, 1));
					int id = DbSessionFactory.executeUpdate(connection2, updateSql, params2, "", true);
					System.out.println("Nowo dodany id = "+id);						
				} catch (DbOperationException e) {
					e.printStackTrace();
				} catch (DbQueryException e) {
					e.printStackTrace();
				}
				sess.closeSession();
			} catch (SQLException e1) {
				e1.printStackTrace();
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			} catch (DbConnectException e) {
				e.printStackTrace();
			} catch (DataAccessException e) {
				e.printStackTrace();
			} catch (DbQueryException e) {
				e.printStackTrace();
			}
		logger.log(Level.INFO,"Koniec pracy, Test bazy Premium ");
	}
}
