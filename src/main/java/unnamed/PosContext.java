package unnamed;

/** The POS data context (issue 9 gives it the calls DbDataSource makes). */
public class PosContext {
}
