package unnamed;

/**
 * Makes the sessions of the payment terminals and finds a terminal by its id.
 */
public interface TerminalFactory {
	TerminalSession createSession(AccessParams accessParams);
	void configure(boolean pos, boolean terminals);
	Terminal findTerminal(String terminalId);
}
