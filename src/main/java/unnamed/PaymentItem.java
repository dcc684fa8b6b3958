package unnamed;

/** One payment of a receipt: its printer payment type, name and amount. */
public class PaymentItem {

    private final int type;
    private final String name;
    private final Amount amount;

    public PaymentItem(int type, String name, Amount amount) {
        this.type = type;
        this.name = name;
        this.amount = amount;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Amount getAmount() {
        return amount;
    }
}
