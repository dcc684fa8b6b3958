/*
 * Holds one VAT rate's sums on a document: the rate and four amounts, net and VAT with detail
 * counterparts of each.
 */
package unnamed;

/** The sums of a document at one VAT rate. */
public class VatSummary {

    private int vatRate;
    /**
     * Each amount starts at ZERO, so a getter returns zero rather than null until its setter runs;
     * the setters store whatever they are given, null included.
     */
    private Amount net = AmountFactory.ZERO;
    private Amount netDetail = AmountFactory.ZERO;
    private Amount vat = AmountFactory.ZERO;
    private Amount vatDetail = AmountFactory.ZERO;

    public int getVatRate() {
        return vatRate;
    }

    public void setVatRate(int vatRate) {
        this.vatRate = vatRate;
    }

    public Amount getNet() {
        return net;
    }

    public void setNet(Amount net) {
        this.net = net;
    }

    public Amount getNetDetail() {
        return netDetail;
    }

    public void setNetDetail(Amount netDetail) {
        this.netDetail = netDetail;
    }

    public Amount getVat() {
        return vat;
    }

    public void setVat(Amount vat) {
        this.vat = vat;
    }

    public Amount getVatDetail() {
        return vatDetail;
    }

    public void setVatDetail(Amount vatDetail) {
        this.vatDetail = vatDetail;
    }
}
