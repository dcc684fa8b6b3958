package unnamed;

/** The extra fields a receipt can carry. */
public enum ReceiptFieldType {
    CUSTOMER_CARD, LS_POINTS, LS_POINTS_TOTAL, NIP_NUMBER, CAR_LICENSE_PLATE, CAR_DRIVER_NAME, CAR_MILEAGE,
    BDO_NUMBER, ORDER_KITCHEN_NUMBER
}
