package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import unnamed.DbConnection;

/** In-memory stand-in databases with the POS schema for the library tests, and plain JDBC looks at their rows. */
final class PremiumTestDb {

    private PremiumTestDb() {
    }

    /** A database of its own, so tests that count rows do not see each other's. */
    static DbConnection connect(String name) throws Exception {
        System.setProperty("odbc.dir", "mem");
        System.setProperty("odbc.schema." + name, "db/pos.sql");
        Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
        return new DbConnection(DriverManager.getConnection("jdbc:odbc:" + name, "dba", "x"), name);
    }

    /** The first column of the first row, or null. */
    static Object value(DbConnection c, String sql) throws Exception {
        try (Statement st = c.getJdbcConnection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    static void run(DbConnection c, String sql) throws Exception {
        try (Statement st = c.getJdbcConnection().createStatement()) {
            st.execute(sql);
        }
    }
}
