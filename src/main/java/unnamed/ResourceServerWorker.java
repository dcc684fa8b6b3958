/*
 * Keeps a thread blocked until its server signals a change. Each constructor registers the worker
 * as a listener. run logs a start line and waits on the worker's own monitor. onChange sets the
 * flag and wakes the thread, after which run logs a stop line and returns. Of the constructor
 * arguments, only the server, a logger and a source label for the log are kept.
 */
package unnamed;

import java.util.logging.Level;

/**
 * The resources server's thread. It listens to its server and runs until the server's shutdown
 * tells its listeners, so that shutdown's join returns.
 */
class ResourceServerWorker implements Runnable, ResourceListener {

    private final Logger logger;
    private final String source;
    private boolean startOnCreate = false;
    /**
     * Written by onChange and read by run, both while holding the worker's monitor.
     */
    private boolean stopped = false;

    /** Works for a database server at address. */
    ResourceServerWorker(String address, String username, String password, String database, String charset,
            ResourcesServerImpl server, int threadCount, ResourceLoader loader, ResourceStore store, int maxSize,
            boolean verbose, int timeout, boolean strictMode, boolean autoRecover, String host) {
        // The database form takes the server's logger, and its label joins address and database,
        // so "host" and "pos" give "host/pos".
        this(server, server.getLogger(), address + "/" + database);
    }

    /** Works locally. */
    ResourceServerWorker(ResourcesServerImpl server, Logger logger, int threadCount, ResourceLoader loader,
            ResourceStore store, boolean useCache, int maxSize, boolean verbose, int timeout, boolean strictMode,
            boolean autoRecover, String host) {
        this(server, logger, "lokalnie");
    }

    private ResourceServerWorker(ResourcesServerImpl server, Logger logger, String source) {
        this.logger = logger;
        this.source = source;
        // Registering here rather than in run means a change signalled before run starts still
        // sets stopped, and run then returns without waiting.
        server.addListener(this);
    }

    void enableStartOnCreate() {
        startOnCreate = true;
    }

    @Override
    public void run() {
        log("Serwer zasobów uruchomiony (" + source + (startOnCreate ? ", start przy tworzeniu" : "") + ")");
        synchronized (this) {
            // The loop sends wakeups that come without onChange back to waiting.
            while (!stopped) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // An interrupt also ends the wait, so the stop line is logged even without
                    // onChange.
                    break;
                }
            }
        }
        log("Serwer zasobów zatrzymany");
    }

    @Override
    public synchronized void onChange() {
        stopped = true;
        notifyAll();
    }

    private void log(String text) {
        if (logger != null) {
            logger.log(Level.INFO, text);
        }
    }
}
