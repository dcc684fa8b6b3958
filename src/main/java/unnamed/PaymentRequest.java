package unnamed;

/** What the customer pays a receipt with. */
public class PaymentRequest {

    private final PaymentItem[] payments;

    public PaymentRequest(PaymentItem... payments) {
        this.payments = payments;
    }

    public PaymentItem[] getPayments() {
        return payments;
    }
}
