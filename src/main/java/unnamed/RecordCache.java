package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * The records of one kind, read once from the POS database into memory and kept by id. When the
 * load is done (also when reading failed, which is logged) the load callback is told.
 */
public abstract class RecordCache {

    private final String idField;
    private final Logger logger;
    private final Map<ObjectId, DataRecord> records = new LinkedHashMap<ObjectId, DataRecord>();
    private boolean loaded;
    private LoadCallback loadCallback;

    protected RecordCache(String idField, Logger logger) {
        this.idField = idField;
        this.logger = logger;
    }

    protected abstract ResultCursor read();

    public void load() {
        try {
            ResultCursor cursor = read();
            try {
                while (cursor.next()) {
                    DataRecord record = cursor.getRecord();
                    synchronized (this) {
                        records.put(record.getId(idField), record);
                    }
                }
            } finally {
                cursor.close();
            }
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Błąd ładowania do bufora: " + e.getMessage(), e);
        } finally {
            LoadCallback callback;
            synchronized (this) {
                loaded = true;
                callback = loadCallback;
            }
            if (callback != null) {
                callback.onLoaded();
            }
        }
    }

    /** Told when the load is done: at once if it is; null takes the callback off. */
    public synchronized void setLoadCallback(LoadCallback callback) {
        if (loaded && callback != null) {
            callback.onLoaded();
        } else {
            loadCallback = callback;
        }
    }

    /** The record of that id, or null. */
    public synchronized DataRecord getRecord(ObjectId id) {
        return records.get(id);
    }

    public synchronized List<DataRecord> getRecords() {
        return new ArrayList<DataRecord>(records.values());
    }
}
