package unnamed;

/** A failure of the link to the printer rather than of a command. */
public enum ProtocolError {
    PROTO_99_UNKNOWN
}
