package unnamed;

/** Counters read from a fiscal printer. */
public interface ReceiptCounters {

    int getLastReceiptNumber();
}
