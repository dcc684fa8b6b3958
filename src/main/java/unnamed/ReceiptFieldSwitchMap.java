/*
 * Builds a lookup table, filled once during class initialization and indexed by a ReceiptField
 * constant's ordinal, that gives each of ten listed constants its own number from 1 to 10.
 */
package unnamed;

// Maps ReceiptField ordinals to switch case indices
class ReceiptFieldSwitchMap {

    /**
     * Sized to the enum's constant count so every ordinal is a valid index; any constant not
     * assigned below keeps the default 0.
     */
    static final int[] receiptFieldSwitchMap = new int[ReceiptField.values().length];

    static {
        // Each assignment has its own try so that a NoSuchFieldError for one constant skips only
        // that entry and the others are still filled.
        try {
            receiptFieldSwitchMap[ReceiptField.CUSTOMER_CARD.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            receiptFieldSwitchMap[ReceiptField.LS_POINTS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            receiptFieldSwitchMap[ReceiptField.LS_POINTS_TOTAL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }

        try {
            receiptFieldSwitchMap[ReceiptField.TRANSACTION_NUMBER.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }

        try {
            receiptFieldSwitchMap[ReceiptField.NIP_NUMBER.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }

        try {
            receiptFieldSwitchMap[ReceiptField.CAR_LICENSE_PLATE.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }

        try {
            receiptFieldSwitchMap[ReceiptField.CAR_MILEAGE.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }

        try {
            receiptFieldSwitchMap[ReceiptField.BDO_NUMBER.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }

        try {
            receiptFieldSwitchMap[ReceiptField.INVOICE_COMMENT.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }

        try {
            receiptFieldSwitchMap[ReceiptField.ORDER_KITCHEN_NUMBER.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }

    }
}
