package unnamed;

/**
 * What a payment terminal session lets the POS do next.
 */
public enum TerminalAction {
	PROCEED
}
