package unnamed;

/**
 * The text that links an invoice line to the receipt line it was made from: the receipt's table
 * prefix and id, the item's id, the receipt's number and date, the POS system number, the printer
 * number and the POS item id, separated by ';' (an unknown one empty).
 */
public final class ReceiptTextFormatter {

    private ReceiptTextFormatter() {
    }

    public static String formatLine(String prefix, String receiptId, String itemId, String number, String date,
            Integer systemNumber, Integer printerNumber, Integer receiptItemId) {
        Object[] fields = {prefix, receiptId, itemId, number, date, systemNumber, printerNumber, receiptItemId};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            text.append(i == 0 ? "" : ";").append(fields[i] == null ? "" : fields[i]);
        }
        return text.toString();
    }
}
