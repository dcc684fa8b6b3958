package pl.com.galnolix.pcpos7.application.main;

import unnamed.AppConfig;
import unnamed.DbRequest;

/** The running back-office application: the POS it works as and the log of what is done to documents. */
public class MainApplication {

    private static MainApplication instance;

    private final int posId;
    private final AuditDao auditDao;

    /** The application, from now on the one getInstance gives. */
    public MainApplication(int posId, AuditDao auditDao) {
        this.posId = posId;
        this.auditDao = auditDao;
        instance = this;
    }

    public static MainApplication getInstance() {
        return instance;
    }

    public int getPosId() {
        return posId;
    }

    public AuditDao getAuditDao() {
        return auditDao;
    }

    /** The POS settings, whose [Database] (Drivers, ConnectString) names the database the data exchange works on. */
    public static DbRequest getConnectionOption() {
        return AppConfig.defaultConfig();
    }

    /** The user the data exchange logs on to that database as ([Database] UserName). */
    public static String getSessionOption() {
        return getConnectionOption().getString("Database", "UserName", "");
    }
}
