package unnamed;

/**
 * A payment terminal.
 */
public interface Terminal {
}
