/*
 * Exposes the coupon api as a PaymentService that always reports itself available and enabled,
 * offers no refunds and no icon, and starts each transaction as a new CouponPaymentProcessor bound
 * to this service.
 */
package unnamed;

/** Payment with the coupons of a coupon system, reached through its api. */
public class CouponService implements PaymentService {

    final CouponApi api;
    final Logger logger;

    public CouponService(CouponApi api, Logger logger) {
        this.api = api;
        this.logger = logger;
    }

    @Override
    public String getUniqueName() {
        return "CouponPmtService";
    }

    @Override
    public String getDeviceName() {
        return "Bony";
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    /**
     * Nothing is released here; the api is not closed.
     */
    @Override
    public void dispose() {
    }

    @Override
    public PaymentSession newTransaction(String terminalCode) {
        // terminalCode is ignored.
        return new CouponPaymentProcessor(this);
    }

    @Override
    public ServiceIcon getIcon() {
        return null;
    }

    @Override
    public boolean supportsRefund() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
