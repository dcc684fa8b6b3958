/*
 * Drives a COMBO DF 1.01 fiscal printer over a serial port through receipts, invoices and counter
 * queries. beginTransaction and beginInvoice create a ReceiptState and keep it in
 * currentTransaction. closeReceipt and finishInvoice check that state, send the closing commands
 * and clear it only on success. Before a receipt starts, readCounters(1) reads the printer's last
 * receipt number. If a leftover state has the same system number and that counter has moved, the
 * receipt is treated as already printed and is only simulated. On a FiscalException, the closing
 * paths send prncancel and rethrow, leaving the state in place for the next attempt.
 */
package unnamed;

import java.util.logging.Level;

import pl.com.galnolix.serialport.ISerialPort;

/**
 * Obsluga drukarki fiskalnej COMBO DF 1.01.
 */
class FiscalPrinterCombo101 extends FiscalPrinterBase {

    /**
     * Set by beginInvoice and read later by printInvoiceLines for the packaging turnover line; it
     * may be null.
     */
    protected SaleInfo saleInfo;

    FiscalPrinterCombo101(final PrinterConfig config, final PrinterConfig storedConfig, final Logger log, final ISerialPort printerPort) {
        super(config, storedConfig, log, printerPort);
    }

    /**
     * Rozpoczecie paragonu. Jesli poprzedni paragon o tym samym numerze systemowym
     * zostal juz wydrukowany, transakcja przechodzi w tryb symulacji drukowania.
     */
    @Override
    public Transaction beginTransaction(final TransactionContext ctx, final String Nb_id, final String fiscalNumber, final boolean Tm,
            final ReceiptOptions reqOptions, final String description) throws FiscalException {

        logLine("", Messages.getBundle().getString("TFiscalPrinterCombo101.#############_Rozpoczecie_transakcji_nr_sys._") + fiscalNumber + " #################", 1);
        prepareTransaction();

        // These are kept on the instance because closeReceipt builds the barcode and the cc
        // parameter from transactionContext and receiptId, not from its own arguments.
        transactionContext = ctx;
        receiptId = Nb_id;
        receiptDescription = description;
        // uzyskanie numeru ostatniego paragonu
        final ReceiptCounters actCnt = readCounters(1);
        logLine("", Messages.getBundle().getString("TFiscalPrinterCombo101.###_Numer_ostatniego_par._na_drukarce_") + actCnt.getLastReceiptNumber(), 1);
        
        // The success paths of closeReceipt and finishInvoice clear currentTransaction, so a
        // non-null value means the previous transaction did not close successfully.
        if(this.currentTransaction != null) {
            logLine("", Messages.getBundle().getString("TFiscalPrinterCombo101.###_Istnieje_niezniszczony_obiekt_IFPTransactionId_poprzedniego_paragonu!!!"), 0);
            // A matching system number means this call retries the same sale, so the old state
            // decides whether printing is needed.
            if(fiscalNumber.compareTo(((ReceiptState) this.currentTransaction).systemNumber) == 0) {  // zapewnienie zgodnosci nr systemowego
                logLine("", Messages.getBundle().getString("TFiscalPrinterCombo101.#_-_numer_systemowy_zgadza_sie_z_biezacym"), 0);
                // The counter has not moved, for example stored 41 and printer still 41, so
                // nothing was printed; the old state is dropped and a fresh receipt is started
                // below.
                if(actCnt.getLastReceiptNumber() == ((ReceiptState) this.currentTransaction).receiptNumber) {
                    logLine("", Messages.getBundle().getString("TFiscalPrinterCombo101.#_-_brak_zmiany_numeru_paragonu_na_drukarce._Czyli_poprzednim_razem_paragon_sie_nie_wydrukowal"), 0);
                    this.currentTransaction = null; // da sie wydrukowac jeszcze raz
                } else { // nr poprzedniego na drukarce jest inny wiec wczesniejszy sie wydrukowal (teraz symulacja drukowania)
                    // The counter has moved, for example 41 to 42, so the receipt exists on paper.
                    // The old state is returned flagged as simulated, and closeReceipt then
                    // returns without sending anything.
                    logLine("", Messages.getBundle().getString("TFiscalPrinterCombo101.#_-_zmiana_numeru_paragonu_na_drukarce_") + ((ReceiptState) this.currentTransaction).receiptNumber + Messages.getBundle().getString("TFiscalPrinterCombo101._na") + actCnt.getLastReceiptNumber(), 0);
                    logLine("", Messages.getBundle().getString("TFiscalPrinterCombo101.#_-_praca_w_trybie_symulacji_drukowania._Tego_paragonu_nie_nalezy_drukowac"), 0);
                    ((ReceiptState) this.currentTransaction).simulated = true; // w trybie symulacji
                }
            } else { // numer systemowy sie nie zgadza
                logLine("", Messages.getBundle().getString("TFiscalPrinterCombo101.#_-_numer_systemowy_sie_nie_zgadza"), 0);
                // A different system number belongs to another sale, so the leftover state is
                // discarded and a new receipt begins.
                this.currentTransaction = null;
            }
        }

        // An init command is sent only for a new state; a simulated state is returned as it is,
        // without touching the printer.
        if(this.currentTransaction == null) {
            // Tm selects trpackinit; otherwise trinit is sent with bm set to false.
            if(Tm) {
                execute(new PrinterCommand(this, "trpackinit"));
            } else {

                execute(new PrinterCommand(this, "trinit", new CommandParam(this, "bm", false)));

            }
            // The state records the system number and the last receipt number at start;
            // cancelReceipt and the error recovery in closeReceipt later compare the printer
            // counter against that number.
            this.currentTransaction = new ReceiptState(this, fiscalNumber, actCnt.getLastReceiptNumber()); // stan paragonu
        }

        return currentTransaction;

    }

    /** Anulowanie paragonu. */
    @Override
    public void cancelReceipt() {
        try {
            // With an open state, the counter is re-read. If the printer is exactly one ahead of
            // the stored number, for example stored 41 and printer 42, the receipt was printed and
            // cancelling is refused.
            if (this.currentTransaction != null) {
                final ReceiptCounters actCnt = readCounters(1);
                if(((ReceiptState) this.currentTransaction).receiptNumber == (actCnt.getLastReceiptNumber() - 1) ) {
                    // ten paragon zostal juz wydrukowany
                    logLine("", Messages.getBundle().getString("TFiscalPrinterCombo101.###_proba_anulacji_na_drukarce_paragonu_wczesniej_wydrukowanego"), 0);
                    throw new FiscalException(Messages.getBundle().getString("TFiscalPrinterCombo101.Tego_paragonu_nie_mozna_juz_anulowac._Zostal_juz_poprawnie_wydrukowany_na_drukarce._Ten_paragon_nalezy_ZAPISAC."),
                                  createError(ErrorType.TRANSACTION_ERROR, 0));
                }
            }

            // prncancel is sent when there is no state or when the counter has not advanced by
            // exactly one; the state itself is not cleared here.
            execute(new PrinterCommand(this, "prncancel"));
        } catch (final Throwable ex) {
            // Every Throwable, checked ones included, is rethrown unchanged through sneakyThrow
            // because this method declares no exceptions.
            throw sneakyThrow(ex);
        }
    }

    /**
     * Zakonczenie paragonu. Przy bledzie 2005/2064 paragon jest akceptowany,
     * jesli licznik paragonow na drukarce sie zmienil.
     */
    @Override
    public ReceiptResult closeReceipt(final Transaction t, final Amount amt, final PaymentRequest req, final PaymentItem[] paymentItem, final ReceiptOption[] opts) throws FiscalException {
        
        // A simulated state returns an empty result at once: no command is sent and
        // currentTransaction is not cleared.
        if (t != null && ((ReceiptState) t).simulated) { // symulacja drukowania
            return EmptyResult.instance();
        }

        verifyTransaction(t); // sprawdzenie, czy do tego paragonu
        
        try {

            CommandParam cc = null;
            PrinterCommand fc;
            CommandParam bc = null;
           
            if (printBarcode) {
                // The barcode uses the system number from the state and the receiptId stored by
                // beginTransaction.
                final String nb_id = buildBarcode(((ReceiptState) t).systemNumber, receiptId, null, null);
                bc = new CommandParam(this, "bc", nb_id); // identyfikator systemowy
            }
            String s_cc = formatContext(transactionContext);

            // The context text is encoded first and then cut to 17 characters, so the limit
            // applies to the encoded form.
            cc = new CommandParam(this, "cc", TextUtils.truncate(encode(s_cc), 17));
            if (bc != null) {
                fc = new PrinterCommand(this, "ftrcfg", cc, bc);
            } else {
                fc = new PrinterCommand(this, "ftrcfg", cc);
            }

            // ftrcfg is sent before any payment is processed.
            execute(fc);
            processPaymentRequest(req);
            // The amount handed to finishPayments is the sum of the payment items plus their
            // additions.
            final Amount remainingAmt = sumPayments(paymentItem).add(sumAdditions(paymentItem));

            formatOptions(opts);

            try {

                // For a zero amount, finishPayments is told so, and neither the footer nor
                // trftrend is sent.
                finishPayments(remainingAmt, amt.isZero());
                if(!amt.isZero()) {
                    prepareFooter();
                    printAdditionalLines(opts);
                    fc = new PrinterCommand(this, "trftrend");
                    execute(fc);
                }

            } catch (final FiscalException e) {
                // Recovery applies only to a non-zero amount whose cause is a printer error 2005
                // or 2064. The counters are re-read, and if the printer is one past the stored
                // number, for example 41 then 42, the receipt counts as printed and closing
                // continues as a success; any other case rethrows.
                if (!amt.isZero() && e.getCause() != null && e.getCause() instanceof PrinterErrorException) {
                    final PrinterErrorException pe = (PrinterErrorException) e.getCause();
                    if (pe.getCode() == 2005 || pe.getCode() == 2064) {
                        final ReceiptCounters actCnt = readCounters(1);
                        // The stored number comes from currentTransaction rather than from t;
                        // verifyTransaction has already run against t.
                        if(((ReceiptState) currentTransaction).receiptNumber == actCnt.getLastReceiptNumber()-1) {
                            logLine("", "Paragon zaakceptowany po weryfikacji liczników", 0);
                        } else {
                            throw e;
                        }
                    } else {
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
        } catch (final FiscalException fe) {
            // Any FiscalException raised by configuration, payments or closing sends prncancel
            // before rethrowing, and currentTransaction stays set.
            execute(new PrinterCommand(this, "prncancel")); 
            
            throw fe;
        }

        logLine("", Messages.getBundle().getString("TFiscalPrinterCombo101.###_Zakonczono_poprawnie"), 0);
        // Once this is cleared, the next beginTransaction skips the retry check and always starts
        // a new receipt.
        currentTransaction = null; // eliminacja obiektu poprzedniego paragonu
        
        try {
            // Exceptions from processOptions are ignored, so the receipt stays closed even if
            // option processing fails.
            processOptions(opts);
        } catch (Exception e) { }

        
        return EmptyResult.instance();

    }

    /** Rozpoczecie faktury (trfv****). Wymaga NIP nabywcy. */
    @Override
    public Transaction beginInvoice(final TransactionContext ctx, final String Nb_id, final String fiscalDocumentNumber,
                                    final Seller seller,
                                    final String problemBuyerName,
                                    final String formaPlatnosci,
                                    final DateSource saleDatePolicy,
                                    final Buyer buyer,
                                    final Buyer payer,
                                    final String comment,
                                    final SaleInfo saleInfo)
            throws FiscalException {

        // paymentForm and saleInfo are stored for the later steps; saleInfo feeds
        // printInvoiceLines during finishInvoice.
        paymentForm = formaPlatnosci;
        this.saleInfo = saleInfo;
        
        // A missing or empty tax id stops the invoice before any command is sent to the printer.
        if (buyer.getTaxId() == null || buyer.getTaxId().length() == 0) {
            throw new FiscalException("Brak NIP w danych nabywcy, wydruk przerwany.");
        }

        CommandParam fv_nm, fv_cc, fv_co, fv_sc, fv_nb, fv_tx, fv_na, fv_ni, fv_ad;
        PrinterCommand fv;
        
        // Here the name is truncated to 23 characters before encoding, which is the reverse of the
        // order used for cc in closeReceipt.
        fv_nm = new CommandParam(this, "nm", encode(TextUtils.truncate(problemBuyerName,23)));
        fv_cc = new CommandParam(this, "cc", this.cashierCode);
        fv_co = new CommandParam(this, "co", true);
        fv = new PrinterCommand(this, "trfvinit", fv_nm, fv_cc, fv_co);
        execute(fv);
        fv_sc = new CommandParam(this, "sc", 0);
        fv_nb = new CommandParam(this, "nb", encode(TextUtils.truncate(problemBuyerName,40)));
        fv = new PrinterCommand(this, "trfvnumber", fv_nb, fv_sc);
        execute(fv);
        // The date from saleDatePolicy is formatted as yyyy-MM-dd and printed after the
        // payment-term label.
        String forma = saleDatePolicy.format("yyyy-MM-dd");
        fv_tx = new CommandParam(this, "tx", encode(Messages.getBundle().getString("TFiscalPrinterComboOnline.Termin_platnosci") + forma));
        fv = new PrinterCommand(this, "trfvfreedata", fv_tx, fv_sc);
        execute(fv);
        fv_tx = new CommandParam(this, "tx", encode(Messages.getBundle().getString("TFiscalPrinterComboOnline.Forma_platnosci")));
        fv = new PrinterCommand(this, "trfvfreedata", fv_tx, fv_sc);

        execute(fv);
        // The payment form is split into lines of at most 40 characters, and each line is sent as
        // its own trfvfreedata command.
        String pom[]=TextUtils.splitLines(formaPlatnosci, 40);
        for (String fore:pom) {
        fv_tx = new CommandParam(this, "tx", encode(fore));
        fv = new PrinterCommand(this, "trfvfreedata", fv_tx, fv_sc);
        execute(fv);
        }
        

        // naglowki nabywcy
        String problemNip = TextUtils.truncateLines(buyer.getStreet() + "\n" + buyer.getPostalCode() + " " + buyer.getCity(), 40);
        // From here on, the buyer block and every later free-data line use sc 1.
        fv_sc = new CommandParam(this, "sc", 1);

        // The name is cut to 256 characters and the tax id to 20. The address is street, then
        // postal code and city, with each line cut to 40.
        fv_na = new CommandParam(this, "na", encode(TextUtils.truncate(buyer.getName(),256)));
        fv_ni = new CommandParam(this, "ni", encode(TextUtils.truncate(buyer.getTaxId(), 20)));
        fv_ad = new CommandParam(this, "ad", encode(problemNip));
        fv = new PrinterCommand(this, "trfvbuyer", fv_na, fv_ni, fv_ad, fv_sc);
        execute(fv);

        // dane platnika, jesli inny niz nabywca
        if (payer != null && !buyer.getName().equals(payer.getName())) {
            // The payer block is printed only when a payer is given and its name differs from the
            // buyer's; equal names skip it even if the other data differs.
            fv_tx = new CommandParam(this, "tx", encode("Płatnik:"));
            fv = new PrinterCommand(this, "trfvfreedata", fv_tx, fv_sc);
            execute(fv);
            pom=TextUtils.splitLines(payer.getName() + "\n" + payer.getStreet() + "\n" + payer.getPostalCode() + " " + payer.getCity() + "\n" + "NIP: " + payer.getTaxId(), 40);
            for (String fore:pom) {
                fv_tx = new CommandParam(this, "tx", encode(fore));
                fv = new PrinterCommand(this, "trfvfreedata", fv_tx, fv_sc);
                execute(fv);
            }
        }
        

        // An encoded empty line is sent as a separator before the comment block.
        fv_tx = new CommandParam(this, "tx", encode(""));
        fv = new PrinterCommand(this, "trfvfreedata", fv_tx, fv_sc);
        execute(fv);

        pom = TextUtils.wrapText(comment, 40);
        // The comment heading is printed only when wrapping the comment produced at least one
        // line.
        if(pom.length > 0) {
            fv_tx = new CommandParam(this, "tx", encode(Messages.getBundle().getString("TFiscalPrinterComboOnline.Komentarz")));
            fv = new PrinterCommand(this, "trfvfreedata", fv_tx, fv_sc);
            execute(fv);
            for(String fore : pom) {
                fv_tx = new CommandParam(this, "tx", encode(fore));
                fv = new PrinterCommand(this, "trfvfreedata", fv_tx, fv_sc);
                execute(fv);
            }
        }
        
        // The bank account line is printed only when the seller has a non-empty account number,
        // wrapped at 40 characters.
        if(seller.getBankAccount() != null && seller.getBankAccount().length() > 0) { 
        	pom = TextUtils.wrapText("Nr konta: " + seller.getBankAccount(), 40);
            for(final String fore : pom) {
                fv_tx = new CommandParam(this, "tx", encode(fore));
                fv = new PrinterCommand(this, "trfvfreedata", fv_tx, fv_sc);
                execute(fv);
            }
        }
        
        // The sale type line needs a saleInfo with a non-null, non-empty sale type.
        if(saleInfo != null && saleInfo.getSaleType() != null && !saleInfo.getSaleType().isEmpty()) {
            pom = TextUtils.wrapText("Typ sprzedaży: " + saleInfo.getSaleType(), 40);
            for(final String fore : pom) {
                fv_tx = new CommandParam(this, "tx", encode(fore));
                fv = new PrinterCommand(this, "trfvfreedata", fv_tx, fv_sc);
                execute(fv);
            }
        }
        

        // The invoice state carries an empty system number and receipt number 0, so it holds no
        // counter baseline the way a receipt state does.
        this.currentTransaction = new ReceiptState(this, "", 0);
        return currentTransaction;

    }

    /** Zakonczenie faktury. */
    @Override
    public void finishInvoice(final Transaction t, final Amount amt, final PaymentRequest req, 
                              final PaymentItem[] paymentitem, final ReceiptOption[] opts)
            throws FiscalException {

        verifyTransaction(t); // sprawdzenie, czy do tego paragonu
        
        try {

            // printInvoiceLines logs and swallows its own FiscalExceptions, so a failure there
            // does not stop trend from being sent.
            printInvoiceLines(paymentitem, opts, amt);

            // The closing total is taken from the state's total and formatted with 2 decimals, not
            // from amt.
            final CommandParam fv_to = new CommandParam(this, "to", TextUtils.formatAmount(((ReceiptState) t).total, 2));

            // trend is sent with a 20000 timeout instead of plain execute.
            executeWithTimeout(new PrinterCommand(this, "trend", fv_to), 20000);
            
        } catch (FiscalException e) {
            // On failure, prncancel is sent and the exception is rethrown; currentTransaction is
            // left set.
            execute(new PrinterCommand(this, "prncancel"));
            
            throw e;
        }
        
        logLine("", Messages.getBundle().getString("TFiscalPrinterCombo102.###_Zakonczono_poprawnie"), 0);
        currentTransaction = null; // eliminacja obiektu poprzedniego paragonu

    }
    
    @Override
    public void printInvoiceLines(final PaymentItem[] paymentitem, final ReceiptOption[] opts, final Amount amt) {
    	
    	try {
	        CommandParam fv_tx;
	        // The packaging turnover line is printed only when saleInfo has a turnover that is
	        // non-null and non-zero.
	        if(saleInfo != null && saleInfo.getTurnover() != null && !saleInfo.getTurnover().isZero()) {
	            String packagingLine = encode("Obrót opak. " + saleInfo.getName() + ": "  + 
	            						saleInfo.getTurnover().format("0.00"));
	            
	            fv_tx=new CommandParam(this,"tx",packagingLine);
	            execute(new PrinterCommand(this,"trfvfreedata",fv_tx));
	        }

	        Amount paidAmount = AmountFactory.of(0);
	        // All payment amounts are added up; for example 50.00 and 20.50 print as 70.50, and an
	        // empty array prints 0.00.
	        for(final PaymentItem fore : paymentitem) { // zbieranie wartosci zaplaconych
	            paidAmount = paidAmount.add(fore.getAmount());
	        }
	
	        final String zaplacono = encode(Messages.getBundle().getString("TFiscalPrinterCombo102.Zaplacono_")) + paidAmount.format("0.00");
	        fv_tx=new CommandParam(this,"tx",zaplacono);
	        execute(new PrinterCommand(this,"trfvfreedata",fv_tx));
	
	        // Each option type maps to one free-data line cut to 40 characters after encoding; any
	        // type not listed prints nothing.
	        for(final ReceiptOption fore : opts) {
	            switch(fore.getType()) {
	                case CAR_LICENSE_PLATE:
	                    String col = TextUtils.truncate(encode(Messages.getBundle().getString("TFiscalPrinterCombo102.Nr_rejestracyjny_pojazdu_") + fore.getValue()), 40);
	                    fv_tx=new CommandParam(this,"tx",col);
	                    execute(new PrinterCommand(this,"trfvfreedata",fv_tx));
	                    break;
	                case CAR_MILEAGE:
	                    col = TextUtils.truncate(encode(Messages.getBundle().getString("TFiscalPrinterCombo102.Stan_licznika_pojazdu_") + fore.getValue()), 40);
	                    fv_tx=new CommandParam(this,"tx",col);
	                    execute(new PrinterCommand(this,"trfvfreedata",fv_tx));
	                    break;
	                case BDO_NUMBER:
	                    if(printBdoNumber) {
	                        // Only digits and dots are kept, so "000 123 456" becomes "BDO
	                        // 000123456". The line is printed only when printBdoNumber is set.
	                        col = TextUtils.truncate(encode("BDO " + fore.getValue().replaceAll("[^\\d.]","")), 40);
	                        fv_tx=new CommandParam(this,"tx",col);
	                        execute(new PrinterCommand(this,"trfvfreedata",fv_tx));
	                    }
	                    break;
	                case GTU_GROUPS:
	                    col = TextUtils.truncate(encode("GTU " + fore.getValue()), 40);
	                    fv_tx=new CommandParam(this,"tx",col);
	                    execute(new PrinterCommand(this,"trfvfreedata",fv_tx));
	                    break;
	                // ORDER_FROM_CUSTOMER_NUMBER and ORDER_KITCHEN_NUMBER print the same label.
	                case ORDER_FROM_CUSTOMER_NUMBER:
	                    col = TextUtils.truncate(encode("Numer zamówienia " + fore.getValue()), 40);
	                    fv_tx=new CommandParam(this,"tx",col);
	                    execute(new PrinterCommand(this,"trfvfreedata",fv_tx));
	                    break;
	                case ORDER_KITCHEN_NUMBER:
	                    col = TextUtils.truncate(encode("Numer zamówienia " + fore.getValue()), 40);
	                    fv_tx=new CommandParam(this,"tx",col);
	                    execute(new PrinterCommand(this,"trfvfreedata",fv_tx));
	                    break;
	                default:
	                    break;
	            }
	        }
	        
    	} catch (FiscalException e) {
    		// The error is only logged, so callers such as finishInvoice continue after a failed
    		// extra line.
    		logger.log(Level.SEVERE, Messages.getBundle().getString("TFiscalPrinterCombo102.Blad_podczas_drukowania_linii_dodatkowych_faktury"), e);
    	}
        
    }

    @Override
    public ReceiptCounters readCounters(final int flags) throws FiscalException {
        // VAT rates are loaded lazily, the first time a null first entry is seen.
        if(vatRates[0] == null) {
            readVatRates();
        }

        // Rates equal to 101 are left out of this count and out of both totals loops; the count is
        // passed to FiscalStatusData.
        int count = 0;
        for(final Amount fore : vatRates) {
            if(fore.compareTo(AmountFactory.of(101)) != 0) {
                ++count;
            }
        }

        final FiscalStatusData data = new FiscalStatusData(this, count, "Posnet Combo DF 1.01");

        // flags is a bit set: 1 reads counters via scnt, 2 marks item counters invalid, 4 reads
        // receipt totals, 0x10 reads invoice totals and 8 reads fiscal info via sfsk. Bits
        // combine, and 4 and 0x10 each send their own stot query.
        if((flags & 1) > 0) {
            PrinterResponse resp = execute(new PrinterCommand(this, "scnt"));
            data.btCounter = resp.get("bt").getValue("bt").toInt();
            data.bnCounter = resp.get("bn").getValue("bn").toInt();
            data.fnCounter = resp.get("fn").getValue("fn").toInt();
            data.rdCounter = resp.get("rd").getValue("rd").toInt();
            data.countersRead = true;
            data.receiptCounterValid = true;
            data.invoiceCounterValid = true;
            data.reportCounterValid = true;
        }
        if((flags & 2) > 0) {
            data.itemCountersValid = false;
        }
        if((flags & 4) > 0) {

            int tMapIdx = 0;
            PrinterResponse resp = execute(new PrinterCommand(this, "stot"));
            // The seven values pa to pg are matched to vatRates by index, and letters A to G come
            // from that index.
            Amount[] sales = new Amount[7];
            sales[0] = resp.get("pa").getValue("pa").toAmount(AmountFactory.DEFAULT_FORMAT, 2);
            sales[1] = resp.get("pb").getValue("pb").toAmount(AmountFactory.DEFAULT_FORMAT, 2);
            sales[2] = resp.get("pc").getValue("pc").toAmount(AmountFactory.DEFAULT_FORMAT, 2);
            sales[3] = resp.get("pd").getValue("pd").toAmount(AmountFactory.DEFAULT_FORMAT, 2);
            sales[4] = resp.get("pe").getValue("pe").toAmount(AmountFactory.DEFAULT_FORMAT, 2);
            sales[5] = resp.get("pf").getValue("pf").toAmount(AmountFactory.DEFAULT_FORMAT, 2);
            sales[6] = resp.get("pg").getValue("pg").toAmount(AmountFactory.DEFAULT_FORMAT, 2);
            
            for(int i = 0; i < vatRates.length; i++) {
                if(vatRates[i].compareTo(AmountFactory.of(101)) != 0) {
                    Amount zero = null;
                    boolean nonVat = false;
                    // A rate of 100 is handled as non-VAT at 0%; any other rate is copied and used
                    // as a percentage.
                    if(vatRates[i].compareTo(AmountFactory.of(100)) == 0) {
                        zero = AmountFactory.of(0);
                        nonVat = true;
                    } else {
                        zero = AmountFactory.copy(vatRates[i]);
                        nonVat = false;
                    }
                    // taxRate is rate/100 + 1, for example 23 gives 1.23, and 123.00 divided by it
                    // gives 100.00. The divided value goes in as the fifth argument and the raw
                    // total as the sixth.
                    final Amount taxRate = zero.divide(AmountFactory.of(100), 2).add(AmountFactory.ONE);
                    final Amount grossSale = sales[i].divide(taxRate, 2);
                    // tMapIdx advances only for included rates, so the slots are packed while the
                    // letter keeps the original index; rates [23, 101, 8] give slot 0 'A' and slot
                    // 1 'C'.
                    data.setSalesTotal(tMapIdx++, zero, nonVat, (char) ('A' + i), grossSale, sales[i]);
                }
            }
            data.salesTotalsValid = true;

        }
        if((flags & 0x10) > 0) {

            int tMapIdx = 0;
            PrinterResponse resp = execute(new PrinterCommand(this, "stot"));
            Amount[] sales = new Amount[7];
            // Same as the receipt totals, but reading the fa to fg fields and storing them as
            // invoice totals.
            sales[0] = resp.get("fa").getValue("fa").toAmount(AmountFactory.DEFAULT_FORMAT, 2);
            sales[1] = resp.get("fb").getValue("fb").toAmount(AmountFactory.DEFAULT_FORMAT, 2);
            sales[2] = resp.get("fc").getValue("fc").toAmount(AmountFactory.DEFAULT_FORMAT, 2);
            sales[3] = resp.get("fd").getValue("fd").toAmount(AmountFactory.DEFAULT_FORMAT, 2);
            sales[4] = resp.get("fe").getValue("fe").toAmount(AmountFactory.DEFAULT_FORMAT, 2);
            sales[5] = resp.get("ff").getValue("ff").toAmount(AmountFactory.DEFAULT_FORMAT, 2);
            sales[6] = resp.get("fg").getValue("fg").toAmount(AmountFactory.DEFAULT_FORMAT, 2);
            
            for(int i = 0; i < vatRates.length; i++) {
                if(vatRates[i].compareTo(AmountFactory.of(101)) != 0) {
                    Amount zero = null;
                    boolean nonVat = false;
                    if(vatRates[i].compareTo(AmountFactory.of(100)) == 0) {
                        zero = AmountFactory.of(0);
                        nonVat = true;
                    } else {
                        zero = AmountFactory.copy(vatRates[i]);
                        nonVat = false;
                    }
                    final Amount taxRate = zero.divide(AmountFactory.of(100), 2).add(AmountFactory.ONE);
                    final Amount grossSale = sales[i].divide(taxRate, 2);
                    data.setInvoiceTotal(tMapIdx++, zero, nonVat, (char) ('A' + i), grossSale, sales[i]);
                }
            }
            data.invoiceTotalsValid = true;

        }
        if((flags & 8) > 0) {

            PrinterResponse resp = execute(new PrinterCommand(this, "sfsk"));
            data.clCounter = resp.get("cl").getValue("cl").toInt();
            data.uniqueNumber = resp.get("nu").getText("nu");
            // A set fs flag means FISCAL mode; otherwise TRAINING.
            data.mode = resp.get("fs").getFlag("fs") ? ReceiptMode.FISCAL : ReceiptMode.TRAINING;

            data.fiscalInfoValid = true;
            data.clCounterValid = true;
            data.uniqueNumberValid = true;
            // The fiscal date is not read, so it is marked invalid.
            data.fiscalDateValid = false;

        }

        return data;

    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

}
