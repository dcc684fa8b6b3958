package unnamed;

/** What a terminal session asks the POS to do next. */
public enum TerminalAction {
    PROCEED
}
