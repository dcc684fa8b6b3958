/*
 * Base for fiscal printer models on a serial line. Subclasses implement the receipt and invoice
 * steps, and this class supplies the framed command exchange, sale and payment lines, footer text
 * and payment totals. Every command goes through execute, which needs a live connection. State for
 * the document in progress lives in fields that prepareTransaction resets. printLine accepts only
 * the Transaction held in currentTransaction, and finishPayments sends what processPaymentRequest
 * stored.
 */
package unnamed;

import java.awt.GraphicsEnvironment;
import java.util.logging.Level;

import javax.swing.JOptionPane;

import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;

/**
 * A fiscal printer driven by framed commands (see PrinterCommand): the receipt and invoice steps
 * a model implements, and the commands they share. Settings: CashierCode, PrintBarcode and
 * PrintBdoNumber (1 = yes).
 */
abstract class FiscalPrinterBase extends SerialFiscalPrinter {

    /**
     * prepareTransaction resets transactionContext, receiptId, receiptDescription and payments;
     * currentTransaction is not reset there.
     */
    protected TransactionContext transactionContext;
    protected String receiptId;
    protected String receiptDescription;
    /**
     * This is the only Transaction that verifyTransaction accepts, compared by reference.
     */
    protected Transaction currentTransaction;
    protected boolean printBarcode;
    protected boolean printBdoNumber;
    protected String paymentForm;
    protected String cashierCode;
    /** The printer's VAT rates A..G, read on first use; 100 is exempt, 101 unused. */
    protected Amount[] vatRates = new Amount[7];
    /**
     * Asks the operator a yes/no question. Without a display it answers no and shows nothing, and
     * closing the dialog also counts as no.
     */
    protected OperatorDialog operatorDialog = question -> !GraphicsEnvironment.isHeadless()
            && JOptionPane.showConfirmDialog(null, question, "Drukarka fiskalna", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    /** The payments of the receipt being closed. */
    protected PaymentItem[] payments = new PaymentItem[0];

    /**
     * Settings are read once here. Any value other than 1 leaves the flags off, so PrintBarcode=2
     * gives false.
     */
    FiscalPrinterBase(final PrinterConfig config, final PrinterConfig storedConfig, final Logger log, final ISerialPort port) {
        super(config, storedConfig, log, port);
        cashierCode = config.getString("CashierCode", "");
        printBarcode = config.getInt("PrintBarcode", 0) == 1;
        printBdoNumber = config.getInt("PrintBdoNumber", 0) == 1;
    }

    public abstract Transaction beginTransaction(TransactionContext ctx, String receiptId, String fiscalNumber, boolean packaging,
            ReceiptOptions options, String description) throws FiscalException;

    public abstract void cancelReceipt();

    public abstract ReceiptResult closeReceipt(Transaction t, Amount total, PaymentRequest req, PaymentItem[] items,
            ReceiptOption[] opts) throws FiscalException;

    public abstract Transaction beginInvoice(TransactionContext ctx, String receiptId, String fiscalDocumentNumber, Seller seller,
            String buyerName, String paymentForm, DateSource paymentDue, Buyer buyer, Buyer payer, String comment,
            SaleInfo saleInfo) throws FiscalException;

    public abstract void finishInvoice(Transaction t, Amount total, PaymentRequest req, PaymentItem[] items,
            ReceiptOption[] opts) throws FiscalException;

    public abstract void printInvoiceLines(PaymentItem[] items, ReceiptOption[] opts, Amount total);

    public abstract ReceiptCounters readCounters(int flags) throws FiscalException;

    /**
     * Prints a sale line of the open receipt or invoice (VAT rate A..G as 0..6) and adds its value
     * to the document's total. A simulated receipt was printed already and gets nothing.
     */
    public void printLine(final Transaction t, final String name, final Amount quantity, final Amount price, final int vatIndex)
            throws FiscalException {
        // This check runs first, so a null or foreign transaction fails with a FiscalException
        // before the cast.
        verifyTransaction(t);
        final ReceiptState state = (ReceiptState) t;
        if (state.simulated) {
            return;
        }
        // The value is rounded once, and that same figure is both sent as wa and added to total.
        // The running total is therefore the sum of the printed line values.
        final Amount value = price.multiply(quantity).round(2);
        // The name is cut to 40 characters and encoded. The quantity is sent with up to three
        // decimals, so 1.5 goes as 1.5 and 2 goes as 2.
        execute(new PrinterCommand(this, "trline", new CommandParam(this, "na", encode(TextUtils.truncate(name, 40))),
                new CommandParam(this, "vt", vatIndex), new CommandParam(this, "pr", TextUtils.formatAmount(price, 2)),
                new CommandParam(this, "il", quantity.format("0.###")), new CommandParam(this, "wa", TextUtils.formatAmount(value, 2))));
        // The total grows only after execute returns. A rejected line throws and never adds its
        // value.
        state.total = state.total.add(value);
    }

    /** level 1: a step of the transaction; 0: a detail. */
    protected void logLine(final String prefix, final String text, final int level) {
        // Level 0 lines, the raw frames, go at FINE and stay hidden at the usual INFO threshold.
        logger.log(level > 0 ? Level.INFO : Level.FINE, prefix + text);
    }

    protected void prepareTransaction() throws FiscalException {
        // Fails before clearing any state when there is no connection.
        checkConnection();
        transactionContext = null;
        receiptId = null;
        receiptDescription = null;
        payments = new PaymentItem[0];
    }

    protected void checkConnection() throws FiscalException {
        if (connection == null) {
            throw new FiscalException("Brak połączenia z drukarką");
        }
    }

    /** Sends the command and reads the answer. */
    protected PrinterResponse execute(final PrinterCommand command) throws FiscalException {
        checkConnection();
        try {
            // Frames are logged both ways at FINE: PC for what is sent, DF for what is received.
            logLine("PC:", command.toString(), 0);
            connection.write(command.toBytes(), true);
            final StringBuilder temp = new StringBuilder();
            byte c;
            // Reads byte by byte until ETX (0x03). Each STX (0x02) empties the buffer, so any
            // bytes before the last frame start are dropped and the kept text begins with STX.
            do {
                c = connection.readByte();
                // A read that returns no byte ends the wait, and the text gathered so far is
                // logged first.
                if (connection.getLastReadCount() == 0) {
                    logLine("DF:", temp.toString(), 0);
                    throw new NoResponseException(this, ProtocolError.PROTO_99_UNKNOWN);
                }
                if (c == 0x02) {
                    temp.setLength(0);
                }
                // Masking with 0xFF turns bytes above 127 into chars 128 to 255 instead of
                // negative values.
                temp.append((char) (c & 0xFF));
            } while (c != 0x03);
            logLine("DF:", temp.toString(), 0);
            return new PrinterResponse(this, TextUtils.decodeResponse(temp.toString()));
        } catch (NoResponseException e) {
            // Each lower-level failure becomes a FiscalException. No answer keeps the
            // ProtocolError, a serial port failure keeps the cause, and a printer-reported error
            // keeps the PrinterError.
            throw new FiscalException(Messages.getBundle().getString("TFiscalPrinterCombo101.Drukarka_nie_odpowiada"), e.getProtocolError());
        } catch (ESerialPortException e) {
            throw new FiscalException(Messages.getBundle().getString("TFiscalPrinterCombo101.Drukarka_nie_odpowiada"), e);
        } catch (PrinterErrorException e) {
            throw new FiscalException(Messages.getBundle().getString("TFiscalPrinterCombo101.Blad_wykonania_rozkazu_na_drukarce"), e.getError(), e);
        }
    }

    /** execute, waiting up to `millis` for the answer. */
    protected PrinterResponse executeWithTimeout(final PrinterCommand command, final int millis) throws FiscalException {
        // Saves the current timeout and restores it in finally, so the longer wait applies to this
        // one command even when it throws.
        final int timeout = connection.getTimeout();
        connection.setTimeout(millis);
        try {
            return execute(command);
        } finally {
            connection.setTimeout(timeout);
        }
    }

    /** The text in the printer's code page. */
    protected String encode(final String text) {
        // Null text becomes empty before conversion.
        return TextUtils.convert(text == null ? "" : text, TextEncoding.UTF8, TextEncoding.WINDOWS);
    }

    /** The barcode printed under the receipt: its parts one after another. */
    protected String buildBarcode(final String systemNumber, final String receiptId, final String prefix, final String suffix) {
        // Null prefix, receiptId or suffix become empty. For example, prefix A, system number 123,
        // receipt null and suffix null give A123.
        return (prefix == null ? "" : prefix) + systemNumber + (receiptId == null ? "" : receiptId) + (suffix == null ? "" : suffix);
    }

    protected String formatContext(final TransactionContext ctx) {
        // trim drops the joining space when one part is empty, so posCode K1 with an empty
        // operator gives K1.
        return ctx == null ? "" : (ctx.posCode + " " + ctx.operator).trim();
    }

    protected void processPaymentRequest(final PaymentRequest req) {
        // A null request means no payments, so finishPayments later sends no payment commands.
        payments = req == null ? new PaymentItem[0] : req.getPayments();
    }

    /** The sum of the payments (positive items). */
    protected Amount sumPayments(final PaymentItem[] items) {
        Amount sum = AmountFactory.ZERO;
        for (final PaymentItem item : items == null ? new PaymentItem[0] : items) {
            // Zero and negative items are skipped: items 50.00, 20.00 and -5.00 give 70.00.
            sum = item.getAmount().signum() > 0 ? sum.add(item.getAmount()) : sum;
        }
        return sum;
    }

    /** The sum of the negative items (change given back). */
    protected Amount sumAdditions(final PaymentItem[] items) {
        Amount sum = AmountFactory.ZERO;
        for (final PaymentItem item : items == null ? new PaymentItem[0] : items) {
            // For the same items 50.00, 20.00 and -5.00 this gives -5.00, keeping the sign.
            sum = item.getAmount().signum() < 0 ? sum.add(item.getAmount()) : sum;
        }
        return sum;
    }

    /** Sends the payments of the request; a zero receipt gets none. */
    protected void finishPayments(final Amount paid, final boolean zeroReceipt) throws FiscalException {
        logLine("", "Płatności: " + paid.format("0.00"), 0);
        // A zero receipt sends no payment commands, but the amount is still logged above.
        if (!zeroReceipt) {
            for (final PaymentItem item : payments) {
                addPayment(item.getType(), item.getAmount(), item.getName());
            }
        }
    }

    protected void addPayment(final int type, final Amount amount, final String name) throws FiscalException {
        // The type goes as ty, the amount with two decimals, and the name is cut to 25 characters
        // and encoded.
        execute(new PrinterCommand(this, "trpayment", new CommandParam(this, "ty", type),
                new CommandParam(this, "wa", TextUtils.formatAmount(amount, 2)), new CommandParam(this, "na", encode(TextUtils.truncate(name, 25)))));
    }

    /** The receipt's description goes into the footer. */
    protected void prepareFooter() throws FiscalException {
        // Nothing is printed for a null or empty description.
        if (receiptDescription != null && !receiptDescription.isEmpty()) {
            printFooterLine(receiptDescription);
        }
    }

    protected void printAdditionalLines(final ReceiptOption[] opts) throws FiscalException {
        // Each non-empty line of the formatted options becomes its own footer line, so blank lines
        // between line breaks are skipped.
        for (final String line : formatOptions(opts).split("\n")) {
            if (!line.isEmpty()) {
                printFooterLine(line);
            }
        }
    }

    private void printFooterLine(final String line) throws FiscalException {
        // Footer lines are cut to 40 characters, the same limit as sale line names.
        execute(new PrinterCommand(this, "trftrln", new CommandParam(this, "na", encode(TextUtils.truncate(line, 40)))));
    }

    /** After a receipt is closed: its options go to the log. */
    protected void processOptions(final ReceiptOption[] opts) {
        for (final ReceiptOption opt : opts == null ? new ReceiptOption[0] : opts) {
            // Level 1, so each option is logged at INFO.
            logLine("", opt.getType() + ": " + opt.getValue(), 1);
        }
    }

    protected PrinterError createError(final ErrorType type, final int code) {
        return new PrinterError(type, code);
    }

    /** The transaction must be the one open on this printer. */
    protected void verifyTransaction(final Transaction t) throws FiscalException {
        // A distinct object that equals the open transaction is still rejected. The error carries
        // TRANSACTION_ERROR with code 0.
        if (t == null || t != currentTransaction) {
            throw new FiscalException("Transakcja nie jest otwarta na tej drukarce", createError(ErrorType.TRANSACTION_ERROR, 0));
        }
    }

    /** Reads the VAT rates A..G (vatget: va..vg, e.g. 23,00). */
    protected void readVatRates() throws FiscalException {
        // One vatget answers all seven rates. Field v plus a letter fills vatRates[i]: i=0 reads
        // va, and i=6 reads vg.
        final PrinterResponse resp = execute(new PrinterCommand(this, "vatget"));
        for (int i = 0; i < vatRates.length; i++) {
            final String key = "v" + (char) ('a' + i);
            vatRates[i] = AmountFactory.parse(resp.get(key).getText(key));
        }
    }
}
