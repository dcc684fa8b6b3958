// Stand-in for the JDBC-ODBC bridge (sun.jdbc.odbc.JdbcOdbcDriver, removed from the JDK) and for the
// ODBC data sources it reached, backed by H2: each data source name is an H2 database in MSSQLServer mode.
// A few SQL Server idioms H2 lacks are rewritten on the way through (@@IDENTITY, SET IDENTITY_INSERT).
package sun.jdbc.odbc;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JdbcOdbcDriver implements Driver {
    private static final String PREFIX = "jdbc:odbc:";
    private static final String NAME = "(?:\\[[^\\]]+\\]|\"[^\"]+\"|\\w+)";
    private static final Pattern AT_AT_IDENTITY = Pattern.compile("(?i)@@IDENTITY\\b");
    private static final Pattern IDENTITY_INSERT =
            Pattern.compile("(?i)\\bSET\\s+IDENTITY_INSERT\\s+" + NAME + "(?:\\." + NAME + ")*\\s+(?:ON|OFF)\\b\\s*;?");
    private static final Pattern INSERT = Pattern.compile(
            "(?is)\\s*INSERT\\s+(?:INTO\\s+)?(" + NAME + "(?:\\." + NAME + ")*)\\s*(?:\\(([^)]*)\\)|(DEFAULT\\s+VALUES))?");
    private static final Pattern PART = Pattern.compile(NAME);
    /** In-memory databases (odbc.dir=mem) whose schema script already ran in this JVM. */
    private static final Set<String> MEM_READY = ConcurrentHashMap.newKeySet();

    static {
        try {
            DriverManager.registerDriver(new JdbcOdbcDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override public boolean acceptsURL(String url) { return url != null && url.startsWith(PREFIX); }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        String name = url.substring(PREFIX.length());
        if (name.indexOf(';') >= 0) name = name.substring(0, name.indexOf(';'));
        name = name.trim();
        String dir = System.getProperty("odbc.dir", "target/db");
        boolean mem = "mem".equals(dir);
        Path base = mem ? null : Path.of(dir).toAbsolutePath().resolve(name);
        synchronized (JdbcOdbcDriver.class) {
            boolean exists = mem ? MEM_READY.contains(name) : Files.exists(Path.of(base + ".mv.db"));
            String schema = exists ? null : schemaFor(name);
            if (!exists && schema == null)
                throw new SQLException("[Microsoft][ODBC Driver Manager] Data source name not found: " + name, "IM002");
            // The user/password given are ignored, as any credentials should work.
            // NON_KEYWORDS=VALUE: SQL Server takes Value as a column name (VatRate.Value), H2 only with this.
            Connection c = DriverManager.getConnection(mem
                    ? "jdbc:h2:mem:" + name + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1"
                    : "jdbc:h2:file:" + base + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=VALUE" + (exists ? ";IFEXISTS=TRUE" : ""), "sa", "");
            if (schema != null) {
                try (Statement s = c.createStatement()) {
                    s.execute("RUNSCRIPT FROM 'classpath:/" + schema + "' CHARSET 'UTF-8'");
                } catch (SQLException e) {
                    c.close(); // do not leave a half-built database behind, it would count as a data source
                    if (!mem) for (String ext : new String[] {".mv.db", ".trace.db"})
                        try { Files.deleteIfExists(Path.of(base + ext)); } catch (IOException ignored) { }
                    throw e;
                }
                if (mem) MEM_READY.add(name);
            }
            return new Session(c).proxy;
        }
    }

    /** The schema resource for a new data source, or null when the name is unknown. */
    private static String schemaFor(String name) {
        String schema = null;
        try (InputStream in = JdbcOdbcDriver.class.getResourceAsStream("/db/datasources.properties")) {
            if (in != null) {
                Properties p = new Properties();
                p.load(in);
                for (String k : p.stringPropertyNames()) if (k.equalsIgnoreCase(name)) schema = p.getProperty(k).trim();
            }
        } catch (IOException ignored) { }
        if (schema == null && JdbcOdbcDriver.class.getResource("/db/" + name + ".sql") != null) schema = "db/" + name + ".sql";
        if (schema == null) schema = System.getProperty("odbc.schema." + name);
        return schema == null ? null : schema.replaceFirst("^/+", "");
    }

    /** Rewrites the SQL Server idioms H2 does not understand. */
    static String rewrite(String sql) {
        if (sql == null) return null;
        String s = IDENTITY_INSERT.matcher(AT_AT_IDENTITY.matcher(sql).replaceAll("SCOPE_IDENTITY()")).replaceAll("").trim();
        // a statement that only switched IDENTITY_INSERT becomes a no-op that execute and executeUpdate both accept
        return s.isEmpty() && !sql.isBlank() ? "SET @IDENTITY_INSERT_DUMMY 1" : s;
    }

    private static Object call(Method m, Object target, Object[] args) throws Throwable {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static String unquote(String s) { return s.trim().replaceAll("^[\\[\"]|[\\]\"]$", ""); }

    private static String quote(String s) { return '"' + s.replace("\"", "\"\"") + '"'; }

    /** One connection: proxies it and the statements it makes, rewriting SQL on the way in. */
    private static final class Session implements InvocationHandler {
        final Connection real;
        final Connection proxy;
        /** upper-case "SCHEMA.TABLE" (schema may be null) -> {schema, table, identity column}, or {} when none */
        final Map<String, String[]> identities = new HashMap<>();

        Session(Connection real) {
            this.real = real;
            this.proxy = (Connection) Proxy.newProxyInstance(JdbcOdbcDriver.class.getClassLoader(), new Class<?>[] {Connection.class}, this);
        }

        @Override
        public Object invoke(Object p, Method m, Object[] a) throws Throwable {
            switch (m.getName()) {
                case "equals": return p == a[0];
                case "hashCode": return System.identityHashCode(p);
                case "nativeSQL": return rewrite((String) a[0]);
                case "prepareStatement": case "prepareCall": a[0] = rewrite((String) a[0]); break;
                default: break;
            }
            Object r = call(m, real, a);
            if (!(r instanceof Statement)) return r;
            Statement st = (Statement) r;
            String prepared = r instanceof PreparedStatement ? (String) a[0] : null;
            return Proxy.newProxyInstance(JdbcOdbcDriver.class.getClassLoader(), new Class<?>[] {m.getReturnType()},
                    (sp, sm, sa) -> {
                        String n = sm.getName();
                        switch (n) {
                            case "equals": return sp == sa[0];
                            case "hashCode": return System.identityHashCode(sp);
                            case "getConnection": return proxy;
                            default: break;
                        }
                        boolean exec = n.startsWith("execute") || n.equals("addBatch");
                        if (exec && sa != null && sa.length > 0 && sa[0] instanceof String) {
                            sa[0] = rewrite((String) sa[0]);
                            beforeInsert((String) sa[0]);
                        } else if (exec && prepared != null && (sa == null || sa.length == 0)) {
                            beforeInsert(prepared);
                        }
                        return call(sm, st, sa);
                    });
        }

        /**
         * H2 does not move an identity column's sequence past explicitly inserted values (SET IDENTITY_INSERT
         * ON, or seed data in a schema script), so the next generated key could collide. Before an INSERT that
         * leaves the identity column to be generated, restart the sequence after the current maximum. This
         * runs before the insert, so SCOPE_IDENTITY() and getGeneratedKeys still report the caller's key.
         * In H2 2.3 "ALTER TABLE .. ALTER COLUMN .. RESTART WITH" does not commit an open transaction (checked),
         * but it does take a lock on the table. Failures here are ignored; the insert then runs as it would.
         */
        void beforeInsert(String sql) {
            Matcher m = INSERT.matcher(sql);
            if (!m.lookingAt()) return;
            try {
                String[] id = identity(m.group(1));
                if (id.length == 0) return;
                if (m.group(2) == null && m.group(3) == null) return; // no column list: identity value given
                if (m.group(2) != null)
                    for (String col : m.group(2).split(",")) if (unquote(col).equalsIgnoreCase(id[2])) return;
                String table = quote(id[0]) + "." + quote(id[1]);
                long next;
                try (PreparedStatement ps = real.prepareStatement("SELECT (SELECT MAX(" + quote(id[2]) + ") FROM " + table
                        + "), IDENTITY_BASE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA=? AND TABLE_NAME=? AND COLUMN_NAME=?")) {
                    for (int i = 0; i < 3; i++) ps.setString(i + 1, id[i]);
                    try (ResultSet r = ps.executeQuery()) {
                        if (!r.next()) return;
                        next = r.getLong(1) + 1;
                        if (r.wasNull() || next <= r.getLong(2)) return;
                    }
                }
                try (Statement s = real.createStatement()) {
                    s.execute("ALTER TABLE " + table + " ALTER COLUMN " + quote(id[2]) + " RESTART WITH " + next);
                }
            } catch (SQLException ignored) {
                // best effort only
            }
        }

        /** The identity column of a table named in SQL text, looked up once per table. */
        String[] identity(String tableRef) throws SQLException {
            List<String> parts = new ArrayList<>();
            for (Matcher pm = PART.matcher(tableRef); pm.find(); ) parts.add(unquote(pm.group()));
            String table = parts.get(parts.size() - 1), schema = parts.size() > 1 ? parts.get(parts.size() - 2) : null;
            String key = (schema + "." + table).toUpperCase();
            String[] id = identities.get(key);
            if (id != null) return id;
            try (PreparedStatement ps = real.prepareStatement("SELECT TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
                    + " WHERE IS_IDENTITY='YES' AND UPPER(TABLE_NAME)=UPPER(?) AND UPPER(TABLE_SCHEMA)=UPPER(COALESCE(?, CURRENT_SCHEMA))")) {
                ps.setString(1, table);
                ps.setString(2, schema);
                try (ResultSet r = ps.executeQuery()) {
                    id = r.next() ? new String[] {r.getString(1), r.getString(2), r.getString(3)} : new String[0];
                }
            }
            identities.put(key, id);
            return id;
        }
    }

    @Override public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
    @Override public int getMajorVersion() { return 1; }
    @Override public int getMinorVersion() { return 0; }
    @Override public boolean jdbcCompliant() { return false; }
    @Override public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
}
