package unnamed;

/** The kinds of additional data printed on a receipt or invoice. */
public enum ReceiptOptionType {
    CAR_LICENSE_PLATE, CAR_MILEAGE, BDO_NUMBER, GTU_GROUPS, ORDER_FROM_CUSTOMER_NUMBER, ORDER_KITCHEN_NUMBER
}
