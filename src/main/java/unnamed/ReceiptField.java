package unnamed;

/** The extra fields a receipt can carry. */
public enum ReceiptField {
    CUSTOMER_CARD, LS_POINTS, LS_POINTS_TOTAL, TRANSACTION_NUMBER, NIP_NUMBER, CAR_LICENSE_PLATE, CAR_MILEAGE,
    BDO_NUMBER, INVOICE_COMMENT, ORDER_KITCHEN_NUMBER
}
