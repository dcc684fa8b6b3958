package unnamed;

/**
 * A receipt or invoice begun on the printer: its system number, the printer's last receipt number
 * before it, whether it is only simulated (printed already), and the total of its lines.
 */
class ReceiptState implements Transaction {

    final String systemNumber;
    final int receiptNumber;
    boolean simulated = false;
    Amount total = AmountFactory.ZERO;

    ReceiptState(SerialFiscalPrinter printer, String systemNumber, int receiptNumber) {
        this.systemNumber = systemNumber;
        this.receiptNumber = receiptNumber;
    }
}
