package unnamed;

/**
 * One movement of a tax summary: its key (the share, in 1/10000, that goes to the key group;
 * 0: none), its value, the rate applied, and its net and gross amounts.
 */
public class MovementRecord {

    private final int key;
    private final Amount value;
    private final Amount rate;
    private final Amount net;
    private final Amount gross;

    public MovementRecord(int key, Amount value, Amount rate, Amount net, Amount gross) {
        this.key = key;
        this.value = value;
        this.rate = rate;
        this.net = net;
        this.gross = gross;
    }

    public int getKey() {
        return key;
    }

    public Amount getValue() {
        return value;
    }

    public Amount getRate() {
        return rate;
    }

    public Amount getNet() {
        return net;
    }

    public Amount getGross() {
        return gross;
    }
}
