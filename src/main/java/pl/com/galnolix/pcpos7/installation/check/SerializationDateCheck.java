/*
 * Reads the serialization date from the Konfig table of a database described in a pcpos7.conf file
 * and reports it as key = value lines in an output file. main takes the output file path and the
 * config directory from the arguments, loads the driver class named in the config, connects, and
 * hands the connection to readSerialDate, closing it afterwards. The outcome is written as an
 * error code: 0 with the date on success, 1 for SQL errors, 2 for a missing driver class, 3 for
 * config errors, and 4 for a missing directory argument or any other failure.
 */
package pl.com.galnolix.pcpos7.installation.check;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.AppConfig;
import unnamed.ConfigException;
import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.DbConnector;
import unnamed.DbOperationException;
import unnamed.DbRequest;

public class SerializationDateCheck {
	
	/**
	 * Scans Konfig rows for a group that is Serial and a name that is DataSerializacji, both
	 * compared ignoring case, where the group is first trimmed and has its leading underscore
	 * dropped. The date from the last such row wins, and the method returns null when no row
	 * matches.
	 */
	private static DateSource readSerialDate(Connection conn) throws SQLException {

		DateSource serialDate = null;
		
		// In SQL LIKE the underscore matches any single character, so this filter passes every
		// group of at least one character; the loop below checks for a literal leading underscore
		// itself.
		String selectCmd = "select ParGrupa, ParNazwa, ParWartosc from Konfig where ParGrupa like '_%'";
		Statement stmt = conn.createStatement();
		try {

			ResultSet rs = stmt.executeQuery( selectCmd );
				
			String pgrupa,pnazwa,pwartosc;
			while ( rs.next() ){
				pgrupa = rs.getString(1).trim();
				if ( pgrupa.charAt(0) != '_')
					continue;
				// Drops the underscore so that, for example, _serial compares equal to Serial
				// below.
				pgrupa = new StringBuffer( pgrupa ).deleteCharAt(0).toString(); 
				pnazwa = rs.getString(2).trim();
				pwartosc = rs.getString(3).trim();

				if ( pgrupa.compareToIgnoreCase("Serial") == 0 ){
					if ( pnazwa.compareToIgnoreCase("DataSerializacji") == 0 ){  
						//pozostawiamy pierwsze 8 znakow (yyyyMMdd)
						pwartosc = new StringBuffer( pwartosc ).delete( 8, pwartosc.length() ).toString();
						// The delete above keeps only the first eight characters, so a value with
						// a time part after the date is cut to its yyyyMMdd prefix before parsing.
						serialDate = DateUtils.parse("yyyyMMdd", pwartosc);
					}
				}
			}
		}
		catch ( DbOperationException e ) {
			e.printStackTrace();
		}
		finally {
			// The statement is closed even when the query throws; the SQLException then reaches
			// main, which writes error = 1.
			stmt.close();
		}
		return serialDate;
	}
	
	public static void main(String[] args) {
		
		String output_file = "";
		String path2iniDir = "";
		
		if ( args.length > 0 ){		//Jezeli podano parametry programu
			
			output_file = args[ 0 ];		//Plik wyjsciowy z ktorego odczytujemy wynik 
			
			PrintWriter output = null;
			try {
				// If the file cannot be opened, nothing is written to it and only a console
				// message is printed.
				output = new PrintWriter( new FileWriter( output_file ) );
			}
			catch ( IOException ioe ) {
				System.out.println( "Nie mozna otworzyc pliku wyjsciowego" );
				return;
			}
			try {

				
				if ( args.length > 1 ){		//Jezeli podano drugi parametr
					path2iniDir = args[ 1 ];		//Sciezka do katalogu z plikiem CFG
					
					// The directory and file name are joined with a backslash; the section loaded
					// here supplies every Database value read below.
					DbRequest section = AppConfig.load(path2iniDir + "\\pcpos7.conf",
							"LocalResources", "UserConfigPath" );

					String driverClass = section.get("Database", "Drivers");
					String lib = section.get("Database", "DllPath");

					String dbCode = section.get("Database", "SerialNo");
					String dbName = section.get("Database", "ConnectString");
					String dbPass = section.get("Database", "UserName");
				
					// Load driver class
					Class.forName( driverClass );				
					
					Connection conn  =
						DbConnector.connect( dbName, dbPass, dbCode, "Scserver");
					
					DateSource serialDate;
					// The connection is closed whether or not the read succeeds.
					try {
						serialDate = readSerialDate( conn );
					} finally {
						conn.close();
					}
					
					// A missing date is routed to the generic catch and reported as error = 4.
					if ( serialDate == null ) throw new Exception( "Brak daty serializacji" );

					output.println( "error = 0" ); //Poprawne wykonanie programu
					//yyyy-mm-dd - format daty
					output.println( "data = " + 
						serialDate.getYear() + "-" + 
						serialDate.getMonth() + "-" + 
						serialDate.getDay() );
					output.close();
				}else{
					output.println( "error = 4" ); //nie podano nazwy pliku z CFG
					output.close();
				}
			}
			catch (	ClassNotFoundException cnfe ) {
				output.println( "error = 2" );
				output.close();
			}
			catch ( SQLException sqle ) {
				output.println( "error = 1" );
				output.close();
			}
			catch (	ConfigException ce ) {
				output.println( "error = 3" );
				output.close();
			}
			catch (Exception e1) {
				output.println( "error = 4" );
				output.close();
			}
		} else 		//Jezeli nie podano parametrow programu
			System.out.println( "Nie podano nazwy pliku" );
	}
}
