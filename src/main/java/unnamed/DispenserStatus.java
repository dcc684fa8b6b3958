package unnamed;

/** The state of a dispenser: ready, locked (a sale in progress), faulty, or not reachable. */
public enum DispenserStatus {
    READY, LOCK, ERROR, ERROR_CONNECT
}
