/*
 * Drives FiscalPrinterCombo101 and its legacy and reset variants against the in-memory
 * FiscalPrinterPort, which records printed lines, keeps the receipt counter and can fail or go
 * silent on a named command. Most tests print a two-line receipt worth 12.20 paid by card, then
 * read the counters back. Others cover cancelling, error codes answered on closing, an invoice
 * with buyer and payer, card payment errors and the error message table. Each test gets a fresh
 * port and printer from the instance fields, so the counter starts at 41 every time.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.FiscalPrinterPort;

class FiscalPrinterTest {

    /**
     * The port starts at receipt number 41 and takes seven rate strings for letters A to G: 23, 8,
     * 5 and 0 percent, 100,00 for the exempt letter E, and 101,00 for the unused F and G.
     */
    private final FiscalPrinterPort port = new FiscalPrinterPort("ABC12345678", 41, "23,00", "8,00", "5,00", "0,00", "100,00",
            "101,00", "101,00");
    private final FiscalPrinterCombo101 printer = new FiscalPrinterCombo101(config(), config(), LoggerFactory.getRootLogger(), port);
    /**
     * One card payment of form 2 covering the whole 12.20 receipt.
     */
    private final PaymentItem card = new PaymentItem(2, "Karta", AmountFactory.parse("12.20"));

    private static PrinterConfig config() {
        PrinterConfig config = new PrinterConfig(null, "FiscalPrinter");
        config.set("CashierCode", "K1");
        return config;
    }

    private static Amount amount(String text) {
        return AmountFactory.parse(text);
    }

    /**
     * Prints 2 × 4.50 = 9.00 under rate 0 (A) and 1 × 3.20 under rate 1 (B), which makes the 12.20
     * that close pays.
     */
    private Transaction receipt(FiscalPrinterCombo101 printer, String systemNumber) throws FiscalException {
        Transaction t = printer.beginTransaction(new TransactionContext("POS1", "Jan"), "R-7", systemNumber, false,
                new ReceiptOptions(), "Dziękujemy");
        printer.printLine(t, "Chleb żytni", AmountFactory.of(2), amount("4.50"), 0);
        printer.printLine(t, "Mleko", AmountFactory.of(1), amount("3.20"), 1);
        return t;
    }

    private ReceiptResult close(FiscalPrinterCombo101 printer, Transaction t) throws FiscalException {
        return printer.closeReceipt(t, amount("12.20"), new PaymentRequest(card), new PaymentItem[] {card},
                new ReceiptOption[] {new ReceiptOption(ReceiptOptionType.CAR_LICENSE_PLATE, "WX 1234")});
    }

    private int lastReceipt() throws FiscalException {
        return printer.readCounters(1).getLastReceiptNumber();
    }

    @Test
    void receiptIsPrintedCountedAndItsTotalsReadBack() throws Exception {
        // A successful close returns the shared EmptyResult and moves the counter from 41 to 42.
        // The printed lines show amounts in grosze, such as 450 for 4.50.
        assertSame(EmptyResult.instance(), close(printer, receipt(printer, "100")));
        assertEquals(42, lastReceipt());
        assertFalse(port.isDocumentOpen());
        assertTrue(port.getPrinted().containsAll(List.of("Chleb żytni 2 x 450 = 900", "Mleko 1 x 320 = 320", "Karta 1220",
                "Dziękujemy", "Nr rejestracyjny pojazdu: WX 1234")), port.getPrinted().toString());

        // Net totals are gross divided by 1 + rate: 9.00 / 1.23 = 7.317 rounds to 7.32, and 3.20 /
        // 1.08 = 2.963 rounds to 2.96.
        FiscalStatusData data = (FiscalStatusData) printer.readCounters(1 | 4 | 8);
        assertEquals(42, data.bnCounter);
        assertEquals("ABC12345678", data.uniqueNumber);
        assertEquals(ReceiptMode.FISCAL, data.mode);
        assertEquals(5, data.salesTotals.length); // F and G (101) are unused
        assertEquals(amount("9.00"), data.salesTotals[0].gross);
        assertEquals(amount("7.32"), data.salesTotals[0].net);
        assertEquals(amount("2.96"), data.salesTotals[1].net);
        assertTrue(data.salesTotals[4].nonVat && data.salesTotals[4].rate.isZero() && data.salesTotals[4].letter == 'E');
    }

    @Test
    void openReceiptIsCancelledButAPrintedOneIsNot() throws Exception {
        // Cancelling an open receipt closes it without counting it.
        receipt(printer, "101");
        printer.cancelReceipt();
        assertFalse(port.isDocumentOpen());
        assertEquals(41, lastReceipt());

        // the printer finishes the receipt but answers an error: the error stands, the receipt is printed
        Transaction t = receipt(printer, "102");
        // The exception wraps a PrinterErrorException with code 1234. The counter still reaches
        // 42, and cancelReceipt then throws because nothing is open.
        port.failNext("trftrend", 1234, true);
        FiscalException e = assertThrows(FiscalException.class, () -> close(printer, t));
        assertEquals(1234, ((PrinterErrorException) e.getCause()).getCode());
        assertEquals(42, lastReceipt());
        assertThrows(FiscalException.class, printer::cancelReceipt);

        // begun again with the same system number, it is only simulated: nothing more is printed
        List<String> printed = port.getPrinted();
        Transaction again = printer.beginTransaction(null, "R-7", "102", false, new ReceiptOptions(), "");
        assertSame(t, again);
        printer.printLine(again, "Chleb żytni", AmountFactory.of(2), amount("4.50"), 0);
        close(printer, again);
        assertEquals(printed, port.getPrinted());
        assertEquals(42, lastReceipt());
    }

    @Test
    void closeErrorsAreCheckedAgainstTheReceiptCounter() throws Exception {
        // Error 2005 after a finished receipt does not fail the close, and the counter reads 42.
        // Error 2064 on an unfinished receipt is thrown, closes the open document and leaves the
        // counter at 42.
        port.failNext("trftrend", 2005, true);
        close(printer, receipt(printer, "103"));
        assertEquals(42, lastReceipt());

        Transaction t = receipt(printer, "104");
        port.failNext("trftrend", 2064, false);
        FiscalException e = assertThrows(FiscalException.class, () -> close(printer, t));
        assertEquals(2064, ((PrinterErrorException) e.getCause()).getCode());
        assertFalse(port.isDocumentOpen());
        assertEquals(42, lastReceipt());

        Transaction silent = receipt(printer, "105");
        // With no answer at all, the close fails with the not-responding message, and so does
        // closing a ReceiptState built for number 105 at counter 42.
        port.silence("trftrend");
        e = assertThrows(FiscalException.class, () -> close(printer, silent));
        assertEquals("Drukarka nie odpowiada", e.getMessage());
        assertThrows(FiscalException.class, () -> close(printer, new ReceiptState(printer, "105", 42)));
    }

    @Test
    void invoiceIsPrintedWithBuyerAndFreeLines() throws Exception {
        // The expected list fixes the invoice layout: the buyer on one line with its NIP, and the
        // payer over several lines with its NIP last. A blank line comes before the comment, and
        // the seller's account and the sale type come before the items. The packaging line comes
        // from SaleInfo, and of the two options only the plate number is printed.
        Buyer buyer = new Buyer("Hurtownia Żak", "123-456-78-90", "ul. Polna 1", "00-001", "Warszawa");
        Buyer payer = new Buyer("Spółka Matka", "987-654-32-10", "ul. Długa 2", "00-002", "Kraków");
        Transaction t = printer.beginInvoice(null, "F-1", "1", new Seller("12 3456"), "FV 1/2026", "Przelew 14 dni",
                DateUtils.of(2026, 5, 1), buyer, payer, "Dostawa do magazynu", new SaleInfo("Hurt", "Skrzynki", amount("12.00")));
        printer.printLine(t, "Piwo jasne", AmountFactory.of(10), amount("3.00"), 0);
        printer.finishInvoice(t, amount("30.00"), null, new PaymentItem[] {new PaymentItem(0, "Gotówka", amount("30.00"))},
                new ReceiptOption[] {new ReceiptOption(ReceiptOptionType.CAR_LICENSE_PLATE, "WX 1"),
                        new ReceiptOption(ReceiptOptionType.BDO_NUMBER, "A-123.45")});
        assertEquals(List.of("Faktura FV 1/2026", "Termin płatności: 2026-05-01", "Forma płatności:", "Przelew 14 dni",
                "Hurtownia Żak NIP 123-456-78-90 ul. Polna 1 00-001 Warszawa", "Płatnik:", "Spółka Matka", "ul. Długa 2",
                "00-002 Kraków", "NIP: 987-654-32-10", "", "Komentarz:", "Dostawa do magazynu", "Nr konta: 12 3456",
                "Typ sprzedaży: Hurt", "Piwo jasne 10 x 300 = 3000", "Obrót opak. Skrzynki: 12.00", "Zapłacono: 30.00",
                "Nr rejestracyjny pojazdu: WX 1", "RAZEM 3000"), port.getPrinted());

        // Flags 1 | 0x10 return the invoice counter 1, the receipt counter still at 41, and the
        // invoice totals.
        FiscalStatusData data = (FiscalStatusData) printer.readCounters(1 | 0x10);
        assertEquals(1, data.fnCounter);
        assertEquals(41, data.btCounter);
        assertEquals(amount("30.00"), data.invoiceTotals[0].gross);

        // A buyer with an empty NIP aborts the invoice before anything stays open on the printer.
        FiscalException e = assertThrows(FiscalException.class, () -> printer.beginInvoice(null, "F-2", "2", new Seller(""),
                "FV 2", "", DateUtils.now(), new Buyer("Jan", "", "", "", ""), null, "", null));
        assertEquals("Brak NIP w danych nabywcy, wydruk przerwany.", e.getMessage());
        assertFalse(port.isDocumentOpen());
    }

    @Test
    void legacyCardPaymentErrors() throws Exception {
        // The dialog records each question and answers true only while fewer than two have been
        // asked, so the first question gets true and the second false.
        FiscalPrinterCombo101Legacy legacy = new FiscalPrinterCombo101Legacy(config(), config(), LoggerFactory.getRootLogger(), port);
        List<String> questions = new ArrayList<>();
        legacy.operatorDialog = question -> questions.add(question) && questions.size() < 2;

        // Codes 1962 and 2506 on the payment command map to their own messages and leave no
        // document open.
        port.failNext("trpayment", 1962, false);
        FiscalException e = assertThrows(FiscalException.class, () -> close(legacy, receipt(legacy, "200")));
        assertEquals("Płatność kartą odrzucona", e.getMessage());
        assertFalse(port.isDocumentOpen());

        port.failNext("trpayment", 2506, false);
        e = assertThrows(FiscalException.class, () -> close(legacy, receipt(legacy, "201")));
        assertEquals("Błąd wykonania rozkazu na drukarce", e.getMessage());

        // With the payment command silent, the close fails with a missing-confirmation message. By
        // then the operator has been asked twice, and no receipt has been counted.
        port.silence("trpayment");
        e = assertThrows(FiscalException.class, () -> close(legacy, receipt(legacy, "202")));
        assertEquals("Brak potwierdzenia płatności kartą!", e.getMessage());
        assertEquals(2, questions.size());
        assertEquals(41, lastReceipt());

        // A further close goes through and counts the receipt.
        close(legacy, receipt(legacy, "203"));
        assertEquals(42, lastReceipt());
    }

    @Test
    void resetEndsTheOpenReceipt() throws Exception {
        receipt(printer, "300");
        assertTrue(port.isDocumentOpen());
        // A separate reset instance on the same port ends the receipt that the other printer left
        // open.
        new FiscalPrinterReset(config(), config(), LoggerFactory.getRootLogger(), port).resetPrinter();
        assertFalse(port.isDocumentOpen());
    }

    @Test
    void errorMessagesCoverCodes140To159() {
        // Texts for codes 140 to 159, one per code. Code 145 reads index 145 - 140 = 5, while 160
        // falls past the 20 entries, giving no message and an empty string.
        String[] texts = new String[20];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = "błąd " + (140 + i);
        }
        ErrorMessageRange known = new ErrorMessageRange(printer, 145, texts);
        assertTrue(known.hasMessage());
        assertEquals("błąd 145", known.getMessage());
        ErrorMessageRange unknown = new ErrorMessageRange(printer, 160, texts);
        assertFalse(unknown.hasMessage());
        assertEquals("", unknown.getMessage());
    }
}
