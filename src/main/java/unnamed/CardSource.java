package unnamed;

import java.math.BigDecimal;

/**
 * A customer's card as read with the customer (a CustomerCard row): its code, the moment from which
 * it may be used (ValidFrom), the day up to which it is valid (ValidUntil), when it was invalidated,
 * whether it is usable (not suspended) and the customer's discount rate, the card's discount.
 */
public class CardSource {

    private final ObjectId id;
    private final String code;
    private final DateSource validFrom;
    private final DateSource validUntil;
    private final DateSource invalidated;
    private final boolean active;
    private final int discount;

    CardSource(DataRecord card, IdConverter ids, BigDecimal discountRate) {
        id = ids.toId(card.getInt("CustomerCardId"));
        code = card.getString("CardCode");
        validFrom = DateUtils.toDateSource(card.getValue("ValidFrom"));
        validUntil = DateUtils.toDateSource(card.getValue("ValidUntil"));
        invalidated = card.hasField("Invalidated") ? DateUtils.toDateSource(card.getValue("Invalidated")) : null;
        active = card.getInt("IsActive") == 1 && card.getInt("IsSuspended") != 1;
        discount = discountRate == null ? 0 : discountRate.intValue();
    }

    /** The card for the customer table; a card without a code is refused when the number is required. */
    public CardRecord toCardRecord(boolean numberRequired) throws CustomerException {
        if (numberRequired && (code == null || code.trim().isEmpty())) {
            throw new CustomerException("Karta " + id + " nie ma numeru");
        }
        return new CardRecord(this);
    }

    public ObjectId getObjectId() {
        return id;
    }

    String getCode() {
        return code == null ? "" : code;
    }

    DateSource getValidFrom() {
        return validFrom;
    }

    DateSource getValidUntil() {
        return validUntil;
    }

    DateSource getInvalidated() {
        return invalidated;
    }

    boolean isActive() {
        return active;
    }

    int getDiscount() {
        return discount;
    }
}
