package pl.com.galnolix.pos72db;

import java.sql.SQLException;

import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.SyncSettings;
import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DbAccessException;
import unnamed.DbConnection;
import unnamed.DbEntity;
import unnamed.DbSessionFactory;
import unnamed.NamedQueryHelper;
import unnamed.QueryException;
import unnamed.ResultCursor;

/**
 * Entity over the Consent table (the consents themselves; their texts are in ConsentText, see
 * Consent), keyed by ConsentId. A saved row keeps the record's Creation and LastUpdate.
 */
public class ConsentDb extends DbEntity {

    private static final String TABLE = "Consent";
    private static final String[] KEY_COLUMNS = {"ConsentId"};

    public ConsentDb(DataRecord row) {
        readInteger("ConsentId", row);
        readString("Name", row);
        readString("Version", row, true);
        readInteger("IsActive", row);
        readString("ExternalId", row, true);
        readDate("Creation", row, true);
        readDate("LastUpdate", row);
        initFields();
    }

    public static int countSinceLastUpdate(DbConnection c, DateSource since) throws DbAccessException {
        try {
            return DbSessionFactory.findFirst(c, "SELECT COUNT(*) AS Ile FROM Consent WHERE LastUpdate >= ?",
                    DbSessionFactory.params(since), null, false).getInt("Ile");
        } catch (QueryException e) {
            throw new DbAccessException("[ConsentDb.countSinceLastUpdate]" + c.getConnectionInfo()
                    + " Wystąpił błąd przy odczycie ilości zgód w bazie", e);
        }
    }

    /** The consents changed at or after the date, the oldest change first. */
    public static ResultCursor findSinceLastUpdate(DbConnection c, DateSource since) throws DbAccessException {
        try {
            return DbSessionFactory.query(c, "SELECT * FROM Consent WHERE LastUpdate >= ? ORDER BY LastUpdate, ConsentId",
                    DbSessionFactory.params(since), null, false);
        } catch (QueryException e) {
            throw new DbAccessException("[ConsentDb.findSinceLastUpdate]" + c.getConnectionInfo()
                    + " Wystąpił błąd przy odczycie zgód z bazy", e);
        }
    }

    /**
     * With forceCompoundPrimaryKey the consent stored under the id is updated, or the consent is
     * added under it; otherwise it is added. The id comes from the other database: the settings'
     * id converter gives the local one.
     */
    public void save(boolean forceCompoundPrimaryKey, SyncSettings settings, DbConnection c, boolean commit)
            throws DbAccessException {
        try {
            setValue("ConsentId", settings.getIdConverter().toInternalId(getInteger("ConsentId").longValue()));
            boolean stored = forceCompoundPrimaryKey && DbSessionFactory.findFirst(c,
                    "SELECT ConsentId FROM Consent WHERE ConsentId = ?", DbSessionFactory.params(getInteger("ConsentId")),
                    null, false) != null;
            String sql = stored ? buildUpdateSql(true, TABLE, KEY_COLUMNS, new String[0])
                    : buildIdentityInsert(TABLE, KEY_COLUMNS, true) + buildInsertSql(TABLE, new String[0], KEY_COLUMNS)
                            + buildIdentitySuffix(TABLE, KEY_COLUMNS, true);
            NamedQueryHelper.execute(c, sql, buildValues(stored), "", false);
            markSaved();
            if (commit) {
                c.commit();
            }
        } catch (QueryException | SQLException e) {
            throw new DbAccessException("[ConsentDb.save]" + c.getConnectionInfo()
                    + " Wystąpił błąd przy zapisie zgody: " + e.getMessage(), e);
        }
    }
}
