package pl.com.galnolix.pos72db;

import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.DbQueryException;
import unnamed.DbSessionFactory;

/**
 * Copying of tables between databases. The time a table was last copied into a database is kept
 * in that database's Config, in a system group ('___' groups are never copied themselves).
 */
public final class DbTableCopier {

    private static final String LAST_UPDATE_GROUP = "___LastUpdate";
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private DbTableCopier() {
    }

    /** When the table was last copied; 1900-01-01 when it never was. */
    public static DateSource readLastUpdate(DbConnection db, String table, boolean close) {
        String text = PosConfigDb.readParamTextOrNull(db, "Config", LAST_UPDATE_GROUP, table, close);
        return text == null ? DateUtils.of(1900, 1, 1) : DateUtils.parse(FORMAT, text);
    }

    public static void saveLastUpdate(DbConnection db, String table, DateSource lastUpdate, boolean autoCommit,
            boolean close) {
        try {
            PosConfigDb.writeParamChunks(db, "Config", LAST_UPDATE_GROUP, table, lastUpdate.format(FORMAT));
        } finally {
            if (close) {
                db.close();
            }
        }
    }

    /**
     * Prepares the database for a copy into it from the start: the times its tables were last
     * copied are forgotten, so the next copy (or synchronisation) takes every row again.
     */
    public static void prepareTables(DbConnection db, boolean close) throws DbQueryException {
        try {
            DbSessionFactory.executeUpdate(db, "DELETE FROM Config WHERE ParamGroup=?",
                    DbSessionFactory.params(LAST_UPDATE_GROUP), "", false);
        } finally {
            if (close) {
                db.close();
            }
        }
    }
}
