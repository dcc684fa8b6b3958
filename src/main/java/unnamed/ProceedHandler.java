/*
 * A terminal session that never talks to a terminal: every getNextAction returns PROCEED, and each
 * response is a new DefaultLoadCallback.
 */
package unnamed;

/*
 * Prosta sesja terminala, która zawsze pozwala kontynuować
 */
class ProceedHandler implements TerminalSession {

	final EmptyTerminalFactory factory;

	ProceedHandler(EmptyTerminalFactory factory) {
		this.factory = factory;
	}

	@Override
	public TerminalAction getNextAction() {
		return TerminalAction.PROCEED;
	}

	@Override
	public LoadCallback createResponse() {
		return new DefaultLoadCallback();
	}

}
