/*
 * Checks that sessions from a configured EmptyTerminalFactory keep answering PROCEED and build a
 * new response on each call, and that the factory finds no terminal by name.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EmptyTerminalFactoryTest {

    @Test
    void sessionAlwaysProceedsAndNoTerminalIsFound() {
        TerminalFactory factory = new EmptyTerminalFactory();
        factory.configure(true, true);
        TerminalSession session = factory.createSession(new AccessParams());
        assertEquals(TerminalAction.PROCEED, session.getNextAction());
        assertEquals(TerminalAction.PROCEED, session.getNextAction());
        assertNotSame(session.createResponse(), session.createResponse());
        assertNull(factory.findTerminal("T1"));
    }
}
