/*
 * Value holder for a coupon. CouponFactory.create calls the package-private constructor, which
 * stores all ten arguments in final fields. Only id, code and value have getters; the other fields
 * are read directly within the package.
 */
package unnamed;

/** A coupon accepted as payment in a PaymentSession. */
public class Coupon {

    final String code;
    final Amount value;
    final DateSource validFrom;
    final DateSource validTo;
    final String id;
    final boolean used;
    final String description;
    final DateSource acceptedAt;
    final PaymentSession session;
    final PaymentRequest request;

    /**
     * No argument is checked; nulls are stored as given.
     */
    Coupon(String code, Amount value, DateSource validFrom, DateSource validTo, String id, boolean used,
            String description, DateSource acceptedAt, PaymentSession session, PaymentRequest request) {
        this.code = code;
        this.value = value;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.id = id;
        this.used = used;
        this.description = description;
        this.acceptedAt = acceptedAt;
        this.session = session;
        this.request = request;
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public Amount getValue() {
        return value;
    }
}
