package unnamed;

/** A receipt or invoice open on a fiscal printer. */
public interface Transaction {
}
