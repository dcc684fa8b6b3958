/*
 * A mutable bean whose every field has a setter. The calculation method, price type, product type,
 * document id, FIFO and RWA prices have no getter, so they can be set but not read back through
 * this class. copy gives a second line with the same values.
 */
package unnamed;

/**
 * A line of an invoice made from POS items: its number, product, prices (net), quantities, VAT
 * code (rate in 1/10000, -1 tax-free, -3 the technical zero), discount (a fraction) and total.
 * seq is the number of the receipt line it was made from. Amounts not set are zero.
 */
public class InvoiceLine implements Cloneable {

    /**
     * int fields start at 0, so an unset line number, product id or VAT code reads as 0; a VAT
     * code of 0 is then indistinguishable from a real 0% rate.
     */
    private int lineNo;
    private int productId;
    private int seq;
    private int calculationMethod;
    private int priceType;
    private int linkedProductId;
    private int productType;
    private int vatCode;
    private int documentId;
    /**
     * Each Amount starts at AmountFactory.ZERO, so an unset price or quantity reads as zero, not
     * null; passing null to a setter replaces that zero with null.
     */
    private Amount fifoPrice = AmountFactory.ZERO;
    private Amount rwaPrice = AmountFactory.ZERO;
    private Amount quantity = AmountFactory.ZERO;
    private Amount returnedQuantity = AmountFactory.ZERO;
    private Amount basePrice = AmountFactory.ZERO;
    private Amount salePrice = AmountFactory.ZERO;
    private Amount discountPercent = AmountFactory.ZERO;
    private Amount unitPrice = AmountFactory.ZERO;
    private Amount total = AmountFactory.ZERO;
    private Amount listPrice = AmountFactory.ZERO;
    private Amount costNet = AmountFactory.ZERO;
    private Amount costGross = AmountFactory.ZERO;

    /**
     * Object.clone copies each field shallowly, so both lines share the same Amount objects.
     * Because the class implements Cloneable the exception cannot occur; it is rethrown unchecked
     * only because clone declares it.
     */
    public InvoiceLine copy() {
        try {
            return (InvoiceLine) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getLineNo() {
        return lineNo;
    }

    public void setLineNo(int lineNo) {
        this.lineNo = lineNo;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setCalculationMethod(int method) {
        this.calculationMethod = method;
    }

    /** 1: the sale price. */
    public void setPriceType(int type) {
        this.priceType = type;
    }

    public int getLinkedProductId() {
        return linkedProductId;
    }

    public void setLinkedProductId(int productId) {
        this.linkedProductId = productId;
    }

    /** 1: goods, 2: anything else. */
    public void setProductType(int type) {
        this.productType = type;
    }

    public int getVatCode() {
        return vatCode;
    }

    /**
     * For example, a 23% rate is stored as 2300 and 8% as 800; negative codes mark the special
     * cases.
     */
    public void setVatCode(int code) {
        this.vatCode = code;
    }

    public void setDocumentId(int documentId) {
        this.documentId = documentId;
    }

    public void setFifoPrice(Amount price) {
        this.fifoPrice = price;
    }

    public void setRwaPrice(Amount price) {
        this.rwaPrice = price;
    }

    public Amount getQuantity() {
        return quantity;
    }

    public void setQuantity(Amount quantity) {
        this.quantity = quantity;
    }

    public Amount getReturnedQuantity() {
        return returnedQuantity;
    }

    public void setReturnedQuantity(Amount quantity) {
        this.returnedQuantity = quantity;
    }

    public Amount getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(Amount price) {
        this.basePrice = price;
    }

    public Amount getSalePrice() {
        return salePrice;
    }

    public void setSalePrice(Amount price) {
        this.salePrice = price;
    }

    public Amount getDiscountPercent() {
        return discountPercent;
    }

    /**
     * The value is a fraction, so a 10% discount is stored as 0.1, not 10.
     */
    public void setDiscountPercent(Amount discount) {
        this.discountPercent = discount;
    }

    public Amount getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(Amount price) {
        this.unitPrice = price;
    }

    public Amount getTotal() {
        return total;
    }

    public void setTotal(Amount total) {
        this.total = total;
    }

    public Amount getListPrice() {
        return listPrice;
    }

    public void setListPrice(Amount price) {
        this.listPrice = price;
    }

    public Amount getCostNet() {
        return costNet;
    }

    public void setCostNet(Amount cost) {
        this.costNet = cost;
    }

    public Amount getCostGross() {
        return costGross;
    }

    public void setCostGross(Amount cost) {
        this.costGross = cost;
    }
}
