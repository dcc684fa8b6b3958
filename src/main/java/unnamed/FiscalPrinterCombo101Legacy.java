/*
 * A variant of the COMBO DF 1.01 driver with a closeReceipt that has no counter-based recovery for
 * errors 2005/2064. It sends trftrend with a 60000 timeout and ignores a failing prncancel so the
 * original error surfaces. Card payments, type 2, go through sendCommand. sendCommand raises the
 * port timeout to 120000, reads the reply frame byte by byte and asks the operator whether to keep
 * waiting when no byte arrives.
 */
package unnamed;

import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;

class FiscalPrinterCombo101Legacy extends FiscalPrinterCombo101 {

    FiscalPrinterCombo101Legacy(final PrinterConfig config, final PrinterConfig storedConfig, final Logger log, final ISerialPort printerPort) {
        super(config, storedConfig, log, printerPort);
    }

    /** Zakonczenie paragonu z wydluzonym czasem oczekiwania na zakonczenie. */
    @Override
    public ReceiptResult closeReceipt(final Transaction t, final Amount amt, final PaymentRequest req, final PaymentItem[] paymentItem, final ReceiptOption[] opts) throws FiscalException {
        
        if (t != null && ((ReceiptState) t).simulated) { // symulacja drukowania
            return EmptyResult.instance();
        }

        verifyTransaction(t); // sprawdzenie, czy do tego paragonu
        
        try {

            CommandParam cc = null;
            PrinterCommand fc;
            CommandParam bc = null;
           
            if (printBarcode) {
                final String nb_id = buildBarcode(((ReceiptState) t).systemNumber, receiptId, null, null);
                bc = new CommandParam(this, "bc", nb_id); // identyfikator systemowy
            }
            String s_cc = formatContext(transactionContext);

            cc = new CommandParam(this, "cc", TextUtils.truncate(encode(s_cc), 17));
            if (bc != null) {
                fc = new PrinterCommand(this, "ftrcfg", cc, bc);
            } else {
                fc = new PrinterCommand(this, "ftrcfg", cc);
            }

            execute(fc);
            processPaymentRequest(req);
            final Amount remainingAmt = sumPayments(paymentItem).add(sumAdditions(paymentItem));

            formatOptions(opts);

            // Any FiscalException from finishing payments or closing goes straight to the
            // cancel-and-rethrow path; there is no counter check.
            finishPayments(remainingAmt, amt.isZero());
            if(!amt.isZero()) {
                prepareFooter();
                printAdditionalLines(opts); // wydruk linii dodatkowych

                fc = new PrinterCommand(this, "trftrend");
                // trftrend is given a 60000 timeout instead of plain execute.
                executeWithTimeout(fc, 60000);
            }

        } catch (final FiscalException e) {
            try {
                // A failure of prncancel itself is swallowed so that the original exception e is
                // the one thrown.
                execute(new PrinterCommand(this, "prncancel"));
            } catch (Exception ex) {
                // blad anulowania jest pomijany
            }
            throw e;
        }

        logLine("", Messages.getBundle().getString("TFiscalPrinterCombo101.###_Zakonczono_poprawnie"), 0);
        currentTransaction = null; // eliminacja obiektu poprzedniego paragonu
        
        try {
            // Errors from processOptions are ignored, so the receipt remains closed.
            processOptions(opts);
        } catch (Exception e) { }

      
        return EmptyResult.instance();
    }

    @Override
    protected void addPayment(final int x, final Amount y, final String n) throws FiscalException {
        
        // The payment type goes in ty, the amount with 2 decimals in wa, and the name cut to 25
        // characters and then encoded in na.
        final CommandParam ty = new CommandParam(this, "ty", x);
        final CommandParam wa = new CommandParam(this, "wa", TextUtils.formatAmount(y, 2));
        final CommandParam na = new CommandParam(this, "na", encode(TextUtils.truncate(n, 25)));
        final PrinterCommand pmcmd = new PrinterCommand(this, "trpayment", ty, wa, na);

        // platnosc kartą czeka dluzej na potwierdzenie
        if ( x == 2 ) {
            // Type 2 uses sendCommand with its extended wait; all other types use the normal
            // execute.
            sendCommand(pmcmd);
        } else {
            execute(pmcmd);
        }
        
    }

    /**
     * Wyslanie rozkazu z wydluzonym czasem oczekiwania; przy braku odpowiedzi
     * operator moze zdecydowac o dalszym oczekiwaniu.
     */
    protected PrinterResponse sendCommand(PrinterCommand command) throws FiscalException {
        checkConnection();
        // The old timeout is saved here and restored in finally, even when the read fails or the
        // operator gives up.
        int oldTimeOut = connection.getTimeout();
        final int oldDrgT = 120000;
        connection.setTimeout(oldDrgT);
        try {
                logLine("PC:", command.toString(), 0);
                // Bytes are read until 0x03. Each 0x02 empties the buffer, so only the last frame,
                // from 0x02 through 0x03, is decoded.
                connection.write(command.toBytes(), true);

                byte c = 0;
                StringBuilder temp = new StringBuilder();
                do {
                    try {

                        c = connection.readByte();
                        // A read that returns zero bytes raises NoResponseException, which the
                        // catch just below handles.
                        if (connection.getLastReadCount() == 0) {
                            logLine("DF:", temp.toString(), 0);
                            logLine("DF:", Messages.getBundle().getString("TFiscalPrinterCombo101.Drukarka_nie_odpowiada"), 0);
                            throw new NoResponseException(this, ProtocolError.PROTO_99_UNKNOWN);
                        }
                    } catch (Exception e) {
                        // If the operator agrees, continue jumps to the loop condition. c still
                        // holds the previous byte, which is never 0x03 at that point, so reading
                        // resumes.
                        if (operatorDialog.confirm("Brak potwierdzenia zakończenia płatności kartą. Czekać dalej?")) {
                            logLine("DF:", "Wydłużono oczekiwanie na odpowiedź", 0);
                            continue;
                        }
                        // If the operator declines, the exception goes to the outer catches, which
                        // turn it into a FiscalException.
                        throw e;
                    }
                    if (c == 0x02) {
                        temp.setLength(0);
                    }
                    temp.append((char) c);
                } while (c != 0x03);

                // The collected frame is decoded and wrapped as the printer's response.
                return new PrinterResponse(this, TextUtils.decodeResponse(temp.toString()));
        } catch (NoResponseException ex) {
            throw new FiscalException("Brak potwierdzenia płatności kartą!", ex.getProtocolError());
        } catch (ESerialPortException ex) {
            throw new FiscalException("Brak potwierdzenia płatności kartą!", ex);
        } catch (PrinterErrorException ex) {
            // Errors 2506 and 2062 send prncancel before the FiscalException is thrown. Error 1962
            // gets the card-rejected message; every other code gets the general command-failure
            // message.
            if (ex.getCode() == 2506 || ex.getCode() == 2062) {
                execute(new PrinterCommand(this, "prncancel"));
            }

            if (ex.getCode() == 1962) {
                throw new FiscalException("Płatność kartą odrzucona", ex.getError());
            } else {
                throw new FiscalException(Messages.getBundle().getString("TFiscalPrinterCombo101.Blad_wykonania_rozkazu_na_drukarce"), ex.getError(), ex);
            }

        } finally {
            connection.setTimeout(oldTimeOut);
        }
    }

}
