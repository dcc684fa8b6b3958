package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.pos72db.CustomerDbFactory;
import pl.com.galnolix.pos72db.WriteMode;
import unnamed.ConfigException;
import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DbConnection;
import unnamed.DbSettings;
import unnamed.IdConverter;
import unnamed.Logger;
import unnamed.LoggerFactory;
import unnamed.ObjectId;
import unnamed.ProgressType;
import unnamed.ResultCursor;

/**
 * The synchronisation: brings the controller's secondary database level with its primary, one
 * element (table) after another: currencies, countries, discount levels, customer card formats,
 * consents and their texts, customers, code definitions and gastronomic sets. An element takes the
 * changes made in the primary since the time kept for it in the secondary; into a secondary that
 * holds none of its rows they go as plain inserts (SYNCHRONIZATION), otherwise each updates its row
 * or adds it (SYNCHRONIZATION_WITH_CHECK). It runs on a thread of its own: the DbSettings get the
 * progress and the end; an error stops it and is kept in failure.
 */
public class PendingJobHandler implements Runnable {

    static final String SYNC_NAME = "Synchronizacja";

    /** The error that stopped the run; null after a run that went through. */
    ConfigException failure;

    private final DbSettings settings;
    private final IdConverter converter = ApplicationContext.getIdConverter();
    private final Logger logger = LoggerFactory.getLogger("PendingJobHandler", ApplicationContext.getLogger());
    private final List<SyncElement> elements;

    private PendingJobHandler(DataSource2 source, DataSource2 destination, boolean accountSync, DbSettings settings,
            ObjectId posId) {
        this.settings = settings;
        SyncSettings sync = new SyncSettings(converter);
        String connector = posId == null ? "" : posId.toString();
        elements = List.of(
                new CurrencySync(this, source, destination, sync, connector, SYNC_NAME, 0),
                new CountrySync(this, source, destination, sync, connector, SYNC_NAME, 0),
                new DiscountLevelSync(this, source, destination, sync, connector, SYNC_NAME, 0),
                new CustomerCardFormatSync(this, source, destination, sync, connector, SYNC_NAME, 0),
                new ConsentSync(this, source, destination, sync, connector, SYNC_NAME, 0),
                new ConsentTextSync(this, source, destination, sync, connector, SYNC_NAME, 0),
                new CustomerSync(this, source, destination, sync, connector, SYNC_NAME, 0, accountSync),
                new CodeDefinitionSync(this, source, destination, sync, connector, SYNC_NAME, 0),
                new GastroElementSync(this, source, destination, sync, connector, SYNC_NAME, 0));
    }

    /**
     * The synchronisation of the controller's databases for the POS; accountSync: the customers
     * with their accounts, the accounts' links, person types and consents.
     */
    static PendingJobHandler create(PosPremiumDbController controller, boolean accountSync, DbSettings settings,
            ObjectId posId) {
        return new PendingJobHandler(controller.getPrimarySource(), controller.getSecondarySource(), accountSync,
                settings, posId);
    }

    /** The log the elements' writers report to. */
    Logger getOptions() {
        return logger;
    }

    @Override
    public void run() {
        // the customer library reads the ids of the databases opened here with this converter
        CustomerDbFactory.setIdMapper(converter);
        try {
            for (SyncElement element : elements) {
                synchronize(element);
            }
        } catch (ConfigException e) {
            failure = e;
        } catch (RuntimeException e) {
            failure = new ConfigException(e.getMessage(), e);
        } finally {
            if (failure != null) {
                logger.log(Level.SEVERE, "Synchronizacja przerwana: " + failure.getMessage(), failure);
            }
            settings.complete();
        }
    }

    private void synchronize(SyncElement element) {
        DbConnection destination = element.getConnection(false);
        try {
            DateSource since = element.readLastUpdate(destination);
            int count = element.countChanges(since);
            settings.setStatusText(element.getLabel());
            settings.setProgress(ProgressType.COUNT, 0);
            if (count == 0) {
                return;
            }
            WriteMode mode = element.isEmpty() ? WriteMode.SYNCHRONIZATION : WriteMode.SYNCHRONIZATION_WITH_CHECK;
            ResultCursor changes = element.getChanges(since);
            int done = 0;
            try {
                while (changes.next()) {
                    DataRecord change = changes.getRecord();
                    element.applyChanges(change, destination, mode);
                    element.syncLastUpdate(change, destination);
                    settings.setProgress(ProgressType.COUNT, ++done);
                }
            } finally {
                changes.close();
            }
            logger.log(Level.INFO, element.getLabel() + ": " + done + " zmian");
        } finally {
            destination.close();
        }
    }
}
