package unnamed;

/** Creates the sessions of a payment terminal link. */
public interface TerminalFactory {

    TerminalSession createSession(AccessParams accessParams);

    void configure(boolean pos, boolean terminals);

    Terminal findTerminal(String terminalId);
}
