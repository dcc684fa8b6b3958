package pl.com.galnolix.pos72db;

/**
 * How a record with an id is written: NORMAL updates it; SYNCHRONIZATION inserts it with the
 * given id; SYNCHRONIZATION_WITH_CHECK updates it or, when absent, inserts it;
 * REGENERATEDATABASE does the same but keeps a stored record changed later. A record with an
 * empty id is always inserted with a generated key.
 */
public enum WriteMode implements SaveMode {
    NORMAL, SYNCHRONIZATION, SYNCHRONIZATION_WITH_CHECK, REGENERATEDATABASE
}
