package unnamed;

/** A hose's counters; the is... flags say whether the station reported each. */
public interface HoseTotals {

    String getHoseCode();

    Amount getTotalQuantity();

    Amount getSaleQuantity();

    boolean isSaleCleared();

    boolean isTotalQuantity();

    boolean isSaleQuantity();
}
