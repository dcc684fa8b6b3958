package unnamed;

/** One conversation with a payment terminal. */
public interface TerminalSession {

    TerminalAction getNextAction();

    LoadCallback createResponse();
}
