package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.DataExchangeException;

/**
 * A step of a data exchange: execute runs call and, when it fails, runs it again up to retries
 * times, interval milliseconds apart; the last failure is thrown.
 */
abstract class AsyncTask {

    private final int retries;
    private final int interval;

    AsyncTask() {
        this(0, 0);
    }

    AsyncTask(int retries, int interval) {
        this.retries = retries;
        this.interval = interval;
    }

    public abstract Object call() throws DataExchangeException;

    public Object execute() throws DataExchangeException {
        for (int attempt = 0;; attempt++) {
            try {
                return call();
            } catch (DataExchangeException e) {
                if (attempt >= retries) {
                    throw e;
                }
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }
}
