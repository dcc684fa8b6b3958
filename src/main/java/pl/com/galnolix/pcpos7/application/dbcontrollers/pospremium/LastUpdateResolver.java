package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import pl.com.galnolix.pos72db.DbTableCopier;
import unnamed.DateSource;
import unnamed.DbConnection;

/**
 * Where a synchronisation keeps how far each of its elements got: the latest LastUpdate taken,
 * in the destination database (DbTableCopier's copy times), under the synchronisation's name and
 * the element's label; the customers' account synchronisation counts other changes and keeps its
 * own. The time kept never goes back.
 */
class LastUpdateResolver {

    private final String prefix;
    private final String suffix;

    LastUpdateResolver(PendingJobHandler owner, String syncName, boolean accountSync) {
        prefix = syncName + ".";
        suffix = accountSync ? ".Konta" : "";
    }

    DateSource read(DbConnection destination, String label) {
        return DbTableCopier.readLastUpdate(destination, prefix + label + suffix, false);
    }

    void save(DbConnection destination, String label, DateSource lastUpdate) {
        if (lastUpdate != null && lastUpdate.after(read(destination, label))) {
            DbTableCopier.saveLastUpdate(destination, prefix + label + suffix, lastUpdate, false, false);
        }
    }
}
