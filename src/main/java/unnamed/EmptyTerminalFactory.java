package unnamed;

/**
 * Implementacja {@link TerminalFactory}, która nie wykorzystuje komunikacji
 * z POSem.
 */
public class EmptyTerminalFactory implements TerminalFactory {
	@Override
	public TerminalSession createSession(AccessParams accessParams) {
		// Each call returns a new session that always proceeds, so nothing is sent to a POS.
		return new ProceedHandler(this);
	}

	@Override
	public void configure(boolean pos, boolean terminals) {
	}

	@Override
	public Terminal findTerminal(String terminalId) {
		// No terminal is ever found. Callers get null for every id.
		return null;
	}

}
