package unnamed;

/** A customer's card as the customer table shows it: its number and the card it was made from. */
public class CardRecord {

    private final CardSource source;

    CardRecord(CardSource source) {
        this.source = source;
    }

    public String getNumber() {
        return source.getCode();
    }

    public CardSource getSource() {
        return source;
    }
}
