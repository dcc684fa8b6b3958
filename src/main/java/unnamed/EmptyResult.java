package unnamed;

/** The result of a closed receipt that carries no data. */
public final class EmptyResult implements ReceiptResult {

    private static final EmptyResult INSTANCE = new EmptyResult();

    private EmptyResult() {
    }

    public static ReceiptResult instance() {
        return INSTANCE;
    }
}
