package unnamed;

/** A way of paying that the POS offers (a card terminal, a coupon system). */
public interface PaymentService {

    String getUniqueName();

    String getDeviceName();

    boolean isAvailable();

    void dispose();

    PaymentSession newTransaction(String terminalCode);

    ServiceIcon getIcon();

    boolean supportsRefund();

    boolean isEnabled();
}
