package pl.com.galnolix.pos72db;

import java.util.logging.Logger;

/** The log of a data exchange: what it skipped or could not take, one line each. */
public class ExchangeLog {

    private static final Logger LOG = Logger.getLogger(ExchangeLog.class.getName());

    public void log(String message) {
        LOG.info(message);
    }
}
