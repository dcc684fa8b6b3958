package unnamed;

/** Where and by whom a receipt is made: the POS and its operator. */
public class TransactionContext {

    final String posCode;
    final String operator;

    public TransactionContext(String posCode, String operator) {
        this.posCode = posCode;
        this.operator = operator;
    }
}
