/*
 * Coupon session backed by the receipt API. Accepting a barcode fetches its receipt and turns it
 * into a Coupon, and removing one asks the API to mark that receipt as not used before dropping it
 * from the in-memory list. Nothing is sent at collection time, and API failures surface as
 * PaymentException carrying the API message.
 */
package unnamed;

import java.util.ArrayList;
import java.util.UUID;

class RekbotCouponTransactions implements PaymentSession {
    private final ArrayList<Coupon> coupons = new ArrayList<>();
    private final RekbotPaymentService service;

    RekbotCouponTransactions(RekbotPaymentService service) {
        this.service = service;
    }

    @Override
    public PaymentService getService()
    {
        return this.service;
    }

    @Override
    public Coupon acceptCoupon(PaymentRequest paymentRequest, String barcode, Customer customer, Amount amount, UUID paymentId) throws PaymentException
    {
        try {
            ReceiptResponse receipt = this.service.client.getReceipt(barcode);
            Coupon coupon = CouponFactory.create(
                receipt.getBarcode(),
                receipt.getDiscount(),
                receipt.getCreatedAt(),
                receipt.getExpireTime(),
                barcode,
                receipt.isUsed(),
                receipt.getDescription(),
                DateUtils.now(),
                this,
                null
            );
            this.coupons.add(coupon);
            return coupon;

        } catch (RekbotException e)
        {
            throw new PaymentException(e.getMessage(), e, false);
        }
    }

    @Override
    public Coupon removeCoupon(String paymentId) throws PaymentException
    {
        Coupon coupon = null;
        for (Coupon c : coupons) {
            // The loop does not stop at a match, so if several coupons share an id the last one is
            // chosen.
            if (c.getId().equals(paymentId)) {
                coupon = c;
            }
        }

        if (coupon == null) {
            throw new PaymentException("Nie znaleziono transakcji o ID=" + paymentId, false);
        }

        // The coupon leaves the local list only after the API call succeeds; if the call fails it
        // stays listed.
        try {
            this.service.client.setReceiptNotUsed(coupon.getCode());
            coupons.remove(coupon);
            return coupon;
        } catch (RekbotException e) {
            throw new PaymentException(e.getMessage(), e, false);
        }
    }

    @Override
    public void clearCoupons() throws PaymentException
    {
        // Each pass removes the current first coupon; if one API call fails, the exception ends
        // the loop and the remaining coupons stay.
        while (!coupons.isEmpty()) {
            this.removeCoupon(coupons.iterator().next().getId());
        }
    }

    @Override
    public void collectPayments()
    {

    }
}
