package unnamed;

/**
 * What a session needs to reach a payment terminal.
 */
public class AccessParams {
}
