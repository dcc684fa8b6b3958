package pl.com.galnolix.pos72db;

import java.util.logging.Logger;

/** The message log of a data exchange with the central system. */
public class DataSyncLog {

    private final Logger logger;

    public DataSyncLog(Logger logger) {
        this.logger = logger;
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message) {
        logger.warning(message);
    }
}
