package pl.com.galnolix.pos72db;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import unnamed.DbConnection;
import unnamed.IdSequenceFactory;

/** An in-memory stand-in database with the POS schema, for the pos72db tests only, and plain JDBC looks at its rows. */
final class TestDb {

    private TestDb() {
    }

    static DbConnection connect() throws Exception {
        return connect("pos72dbtest");
    }

    /** A database of its own for a test that changes whole tables. */
    static DbConnection connect(String name) throws Exception {
        System.setProperty("odbc.dir", "mem");
        System.setProperty("odbc.schema." + name, "db/pos.sql");
        Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
        UnitNameDbLib.setIdConverter(IdSequenceFactory.getConverter());
        VatRateDao.setContext(IdSequenceFactory.getConverter());
        PosRepository.setIdConverter(IdSequenceFactory.getConverter());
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
