package unnamed;

/** An observer of a data-exchange source's data. */
public interface DataObserver {
}
