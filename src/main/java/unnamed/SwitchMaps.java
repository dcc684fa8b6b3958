/*
 * Fills two lookup tables once, at class initialization, turning an enum constant's ordinal into a
 * case number from 1 upward; a switch over ReceiptFieldType or DiscountType indexes a table by
 * ordinal and branches on the result.
 */
package unnamed;

/*
 * Maps enum constants to the case numbers used by switch statements over them.
 */
class SwitchMaps {
    /**
     * Assigned in the static block rather than here; NONE, RATE and VALUE map to 1, 2 and 3.
     */
    static final int[] $SwitchMap$unnamed$DiscountType;
    /**
     * A ReceiptFieldType constant not listed below keeps the default 0, which matches no numbered
     * case.
     */
    static final int[] $SwitchMap$unnamed$ReceiptFieldType = new int[ReceiptFieldType.values().length];

    static {
        // Each assignment has its own try, so a constant missing at run time raises
        // NoSuchFieldError, leaves only its entry at 0, and the rest still fill.
        try {
            $SwitchMap$unnamed$ReceiptFieldType[ReceiptFieldType.CUSTOMER_CARD.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$ReceiptFieldType[ReceiptFieldType.LS_POINTS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$ReceiptFieldType[ReceiptFieldType.LS_POINTS_TOTAL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$ReceiptFieldType[ReceiptFieldType.NIP_NUMBER.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$ReceiptFieldType[ReceiptFieldType.CAR_LICENSE_PLATE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$ReceiptFieldType[ReceiptFieldType.CAR_DRIVER_NAME.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$ReceiptFieldType[ReceiptFieldType.CAR_MILEAGE.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$ReceiptFieldType[ReceiptFieldType.BDO_NUMBER.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$ReceiptFieldType[ReceiptFieldType.ORDER_KITCHEN_NUMBER.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$unnamed$DiscountType = new int[DiscountType.values().length];
        try {
            $SwitchMap$unnamed$DiscountType[DiscountType.NONE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$DiscountType[DiscountType.RATE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$DiscountType[DiscountType.VALUE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
