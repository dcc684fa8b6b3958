package unnamed;

/** Goods (Product) made from the POS database's product records. */
public final class ProductFactory {

    private ProductFactory() {
    }

    /**
     * The product of a POS product record: its default barcode as the code, Price1 as the retail
     * (gross) price, its VAT rate (the VatRate sub-record's Value: a percentage, -1 tax-free) in
     * 1/10000 and its Type (0 when not set).
     */
    public static Product fromRecord(DataRecord record) {
        Amount vat = AmountFactory.of(record.getRecord("VatRate").getValue("Value"));
        Product product = new Product();
        product.fill(new DataMap().put("TowId", record.getInt("ProductId")).put("Kod", record.getString("DefaultBarcode"))
                .put("Nazwa", record.getString("Name")).put("CenaDet", record.getValue("Price1"))
                .put("Stawka", vat.intValue() == -1 ? -1 : vat.movePointRight(2).intValue())
                .put("Status", record.getInt("Type")));
        return product;
    }
}
