/*
 * Holds one reading of the printer's counters, flags and VAT totals. Most fields are public and
 * set directly, while the totals go through the two setters into fixed-size arrays.
 */
package unnamed;

/** What readCounters read from the printer; each ...Valid flag says whether that part was read. */
class FiscalStatusData implements ReceiptCounters {

    final String model;
    public int btCounter, bnCounter, fnCounter, rdCounter, clCounter;
    public String uniqueNumber;
    public ReceiptMode mode;
    public boolean countersRead, receiptCounterValid, invoiceCounterValid, reportCounterValid, itemCountersValid,
            salesTotalsValid, invoiceTotalsValid, fiscalInfoValid, clCounterValid, uniqueNumberValid, fiscalDateValid;
    /**
     * There is one slot per rate, sized at construction; a slot that was never set stays null.
     */
    public final VatTotal[] salesTotals;
    public final VatTotal[] invoiceTotals;

    FiscalStatusData(SerialFiscalPrinter printer, int rateCount, String model) {
        this.model = model;
        this.salesTotals = new VatTotal[rateCount];
        this.invoiceTotals = new VatTotal[rateCount];
    }

    /**
     * The receipt counter btCounter doubles as the last receipt number that ReceiptCounters asks
     * for.
     */
    @Override
    public int getLastReceiptNumber() {
        return btCounter;
    }

    /**
     * index must lie in 0..rateCount-1 or the array store throws ArrayIndexOutOfBoundsException;
     * setting the same index again replaces its earlier total.
     */
    void setSalesTotal(int index, Amount rate, boolean nonVat, char letter, Amount net, Amount gross) {
        salesTotals[index] = new VatTotal(rate, nonVat, letter, net, gross);
    }

    void setInvoiceTotal(int index, Amount rate, boolean nonVat, char letter, Amount net, Amount gross) {
        invoiceTotals[index] = new VatTotal(rate, nonVat, letter, net, gross);
    }

    /** The totals of one VAT rate (its printer letter); nonVat marks the exempt rate. */
    static class VatTotal {

        final Amount rate;
        final boolean nonVat;
        final char letter;
        final Amount net;
        final Amount gross;

        VatTotal(Amount rate, boolean nonVat, char letter, Amount net, Amount gross) {
            this.rate = rate;
            this.nonVat = nonVat;
            this.letter = letter;
            this.net = net;
            this.gross = gross;
        }
    }
}
