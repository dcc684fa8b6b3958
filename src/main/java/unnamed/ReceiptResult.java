package unnamed;

/** What closing a receipt gives back. */
public interface ReceiptResult {
}
