package unnamed;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

/** Fresh in-memory databases of the ODBC stand-in, for tests. */
public final class TestDatabases {

    private static final AtomicInteger COUNT = new AtomicInteger();

    private TestDatabases() {
    }

    /** The name of a new data source with the schema (db/pcm.sql...), holding the rows the statements add. */
    public static String create(String schema, String... sql) throws Exception {
        System.setProperty("odbc.dir", "mem");
        Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
        String name = "test" + COUNT.incrementAndGet();
        System.setProperty("odbc.schema." + name, schema);
        try (Connection c = jdbc(name); Statement st = c.createStatement()) {
            for (String s : sql) {
                st.execute(s);
            }
        }
        return name;
    }

    public static Connection jdbc(String name) throws SQLException {
        return DriverManager.getConnection("jdbc:odbc:" + name, "dba", "");
    }

    public static DbConnection open(String name) throws SQLException {
        return DbSessionFactory.createSession(jdbc(name), 10, name, 1, null).getConnection();
    }
}
