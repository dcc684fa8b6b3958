/*
 * Static-only entry point that passes its arguments unchanged, in the same order, to the Coupon
 * constructor; the private constructor prevents instances.
 */
package unnamed;

/** Creates coupons. */
public final class CouponFactory {

    private CouponFactory() {
    }

    public static Coupon create(String code, Amount value, DateSource validFrom, DateSource validTo, String id,
            boolean used, String description, DateSource acceptedAt, PaymentSession session, PaymentRequest request) {
        return new Coupon(code, value, validFrom, validTo, id, used, description, acceptedAt, session, request);
    }
}
