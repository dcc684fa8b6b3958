package unnamed;

/** The customer a payment is made for, known by a loyalty card. */
public class Customer {

    private final String cardNumber;

    public Customer(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }
}
