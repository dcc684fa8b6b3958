package unnamed;

/** How a client works with the petrol station server. */
public enum ClientMode {
    ACTIVE
}
