package unnamed;

/**
 * One exchange with a payment terminal.
 */
public interface TerminalSession {
	TerminalAction getNextAction();
	LoadCallback createResponse();
}
