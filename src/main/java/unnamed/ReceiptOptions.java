package unnamed;

/** What the POS asks of a receipt when it begins. */
public class ReceiptOptions {
}
