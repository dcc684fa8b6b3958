/*
 * The payments of one receipt: coupons can be accepted, removed or cleared, and collectPayments
 * gathers the accepted payments, throwing PaymentProcessingException when collecting fails.
 */
package unnamed;

import java.util.UUID;

/** The payments of one receipt through a PaymentService. */
public interface PaymentSession {

    PaymentService getService();

    Coupon acceptCoupon(PaymentRequest paymentRequest, String code, Customer customer, Amount amount, UUID paymentId)
            throws PaymentException;

    Coupon removeCoupon(String id) throws PaymentException;

    void clearCoupons() throws PaymentException;

    void collectPayments() throws PaymentProcessingException;
}
