/*
 * Coupon payment session that checks codes against a remote coupon API when they are scanned,
 * keeps the accepted coupons in memory and redeems them all at payment time. acceptCoupon also
 * records the customer's card number, which collectPayments sends with every redemption, so
 * acceptance has to come before collection. Logging and the API client both come from the shared
 * CouponService.
 */
package unnamed;

import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Level;

import org.json.JSONObject;

class CouponPaymentProcessor implements PaymentSession {
    private CouponService service;
    private ArrayList<Coupon> coupons = new ArrayList<>();
    /**
     * Set on the first acceptCoupon call only; later calls keep this value even if a different
     * customer is passed.
     */
    private String customerCard;

    CouponPaymentProcessor(CouponService service) {
        this.service = service;
    }

    @Override
    public PaymentService getService()
    {
        return this.service;
    }

    @Override
    public Coupon acceptCoupon(PaymentRequest paymentRequest, String code, Customer customer, Amount amount, UUID paymentId) throws PaymentException
    {
        // A missing or empty card on the first call aborts before any API request is made.
        if (customerCard == null) {
            String card = customer.getCardNumber();
            if (card == null || card.isEmpty()) {
                throw new PaymentException("Nie wprowadzono karty klienta!", false);
            }
            customerCard = card;
        }

        try {
            JSONObject couponJson = this.service.api.fetchCoupon(code);

            // A reply without response_code defaults to -1, so it is treated as a failure like any
            // nonzero code.
            int responseCode = couponJson.optInt("response_code", -1);
            if (responseCode != 0) {
                String message = PaymentErrorException.describeError(responseCode, couponJson.optString("error"));
                throw new PaymentException(message, false);
            }

            // Value and validity dates come from the API reply, with dates in yyyy-MM-dd form, and
            // each accepted coupon gets a fresh random UUID string.
            Coupon coupon = CouponFactory.create(
                code,
                AmountFactory.of(couponJson.getDouble("coupon_value")),
                DateUtils.parse("yyyy-MM-dd", couponJson.getString("coupon_valid_from")),
                DateUtils.parse("yyyy-MM-dd", couponJson.getString("coupon_valid_to")),
                UUID.randomUUID().toString(),
                true,
                "Bon zaakceptowany",
                DateUtils.now(),
                this,
                null
            );
            coupons.add(coupon);
            return coupon;
        } catch (PaymentException e)
        {
            this.service.logger.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }
        catch (Exception e)
        {
            this.service.logger.log(Level.SEVERE, e.getMessage(), e);
            throw new PaymentException(e.getMessage(), e, true);
        }
    }

    @Override
    public Coupon removeCoupon(String id) throws PaymentException
    {
        try {
            if (id == null || id.isEmpty()) {
                throw new PaymentException("Błąd. Brak identyfikatora bonu. ", false);
            }

            int idx = indexOfCoupon(id);
            if (idx == -1) {
                throw new PaymentException("Nie znaleziono bonu.", false);
            }
            return coupons.remove(idx);
        }
        catch (PaymentException e)
        {
            throw e;
        }
        catch (Throwable e)
        {
            // Any other failure, including a runtime error, is reported with a generic message and
            // the cause is not attached.
            throw new PaymentException("Wystąpi nieprzewidziany błąd", false);
        }
    }

    private int indexOfCoupon(String id)
    {
        int idx = -1;
        for (int i = 0; i < coupons.size(); i++) {
            if (id.equals(coupons.get(i).getId())) {
                idx = i;
                break;
            }
        }

        return idx;
    }

    @Override
    public void clearCoupons()
    {
        coupons.clear();
    }

    @Override
    public void collectPayments() throws PaymentProcessingException {
        Coupon coupon = null;
        try {
            // Coupons are redeemed in list order; the first failure stops the loop, and the
            // coupons before it have already been redeemed by the API.
            for (int i = 0; i < coupons.size(); i++) {
                coupon = coupons.get(i);
                collectCoupon(coupon);
            }
        } catch (Throwable e) {
            this.service.logger.log(Level.SEVERE, "Niepowodzenie podczas użycia bonu.", e);
            // coupon holds the one being processed when the error occurred, so its code names the
            // failing coupon; the null branch covers a failure before any coupon was read.
            String message = String.format("Wystąpił błąd podczas pobierania zapłaty z bonu: %s Transakcja zostanie wycofana.", coupon == null ? "null" : coupon.getCode());
            throw new PaymentProcessingException(message, e, false);
        }
    }

    private void collectCoupon(Coupon coupon) throws PaymentErrorException
    {
        this.service.logger.log(Level.INFO, String.format("Pobieranie zapłaty bonem: %s", coupon.getCode()));
        this.service.api.redeem(coupon.getCode(), this.customerCard);
        this.service.logger.log(Level.INFO, String.format("Zapłata bonem %s została pobrana. ", coupon.getCode()));
    }
}
