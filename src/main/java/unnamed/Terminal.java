package unnamed;

/** A payment terminal known to a TerminalFactory. */
public interface Terminal {
}
