package unnamed;

import java.util.ArrayList;
import java.util.logging.Level;

/**
 * An item of a back-office document (table PozDok), keyed by its document and its order
 * (Kolejnosc, also the record id); the position is the number shown. Its columns go by several
 * names (getDocId/setDocumentId, setPosition/setPositionNo...). The item's goods is its product.
 */
public class DocumentItem extends TableRow {

    /** TypPoz of an item taking goods out: its quantity is in IloscMinus. */
    private static final int OUT = 4;
    private static final String[] COLUMNS = {"DokId", "Kolejnosc", "NrPozycji", "TowId", "TypPoz", "IloscPlus",
        "IloscMinus", "IloscBaz", "PoziomCen", "Metoda", "CenaDomyslna", "CenaPrzedRab", "RabatProc", "RabatKwota",
        "CenaPoRab", "Wartosc", "CenaDet", "CenaMag", "Stawka", "TypTowaru", "IleWZgrzewce", "StawkaDod", "Netto",
        "Podatek", "MagId", "Aktywny", "Pochodzenie", "Narzut", "LojalId", "Akcyza"};

    /** The values of an item. */
    public static final class Value {
        private final Amount net;

        Value(Amount net) {
            this.net = net;
        }

        public Amount getNet() {
            return net;
        }
    }

    public DocumentItem() {
    }

    /** A new item with the values of another (see getData). */
    public DocumentItem(DataRecord data) {
        fill(data);
    }

    @Override
    protected String table() {
        return "PozDok";
    }

    @Override
    protected String[] keys() {
        return new String[] {"DokId", "Kolejnosc"};
    }

    @Override
    protected String[] columns() {
        return COLUMNS;
    }

    /** The items of a document in their order. */
    public static ArrayList<DocumentItem> loadForDocument(int docId, DbConnection connection, boolean close) {
        return list(DocumentItem::new, connection, "SELECT * FROM PozDok WHERE DokId = :DokId ORDER BY Kolejnosc",
                NamedQueryHelper.paramsOf("DokId", docId), close);
    }

    public static ArrayList<DocumentItem> listForDocument(int docId, DbConnection connection, boolean close) {
        return loadForDocument(docId, connection, close);
    }

    public static void delete(DbConnection connection, int docId, int order, boolean close) {
        ArrayList<SqlParameter> params = NamedQueryHelper.paramsOf("DokId", docId);
        params.add(NamedQueryHelper.param("Kolejnosc", order));
        NamedQueryHelper.execute(connection, "DELETE FROM PozDok WHERE DokId = :DokId AND Kolejnosc = :Kolejnosc",
                params, "", false);
        if (close) {
            connection.close();
        }
    }

    /** Inserts the item as the last of its document (its order the next free one). */
    public void insert(DbConnection connection, java.util.logging.Logger log) {
        DataRecord max = NamedQueryHelper.findFirst(connection,
                "SELECT MAX(Kolejnosc) AS Kolejnosc FROM PozDok WHERE DokId = :DokId",
                NamedQueryHelper.paramsOf("DokId", getDocId()), null, false);
        set("Kolejnosc", max.getInt("Kolejnosc") + 1);
        insert(connection);
        log.log(Level.FINE, "PozDok: dodano pozycję DokId=" + getDocId() + ", Kolejnosc=" + getOrder());
    }

    /** A new item without its own VAT rate or retail price takes those of its goods. */
    @Override
    protected void insert(DbConnection connection) {
        if ((get("Stawka") == null || get("CenaDet") == null) && get("TowId") != null) {
            Product product = Product.load(connection, getProductId(), false, false);
            if (product != null && get("Stawka") == null) {
                set("Stawka", product.getVatRate());
            }
            if (product != null && get("CenaDet") == null) {
                set("CenaDet", product.getDetailPrice());
            }
        }
        super.insert(connection);
    }

    public int getDocId() {
        return integer("DokId");
    }

    public void setDocId(int docId) {
        set("DokId", docId);
    }

    public void setDocumentId(int docId) {
        setDocId(docId);
    }

    public int getOrder() {
        return integer("Kolejnosc");
    }

    public int getRecordId() {
        return getOrder();
    }

    public void setLineNo(int order) {
        set("Kolejnosc", order);
    }

    /** The item's key in its document (Kolejnosc), under which its texts and stock entries are kept. */
    public int getPositionId() {
        return getOrder();
    }

    public int getPosition() {
        return integer("NrPozycji");
    }

    public int getOrdinal() {
        return getPosition();
    }

    public void setPosition(int position) {
        set("NrPozycji", position);
    }

    public void setPositionNo(int position) {
        setPosition(position);
    }

    public int getProductId() {
        return integer("TowId");
    }

    public int getItemId() {
        return getProductId();
    }

    public void setProductId(int productId) {
        set("TowId", productId);
    }

    public Amount getQuantity() {
        return amount("IloscPlus").add(amount("IloscMinus"));
    }

    public Amount getMinusQuantity() {
        return amount("IloscMinus");
    }

    /** The pieces in a pack (IleWZgrzewce). */
    public Amount getQuantityDivisor() {
        return amount("IleWZgrzewce");
    }

    public int getPriceLevel() {
        return integer("PoziomCen");
    }

    public void setQuantity(Amount quantity) {
        boolean out = integer("TypPoz") == OUT;
        set("IloscPlus", out ? AmountFactory.ZERO : quantity);
        set("IloscMinus", out ? quantity : AmountFactory.ZERO);
    }

    /** TypPoz: 4 takes the goods out, 1 brings them in; the quantity moves to its column. */
    public void setDirection(int direction) {
        Amount quantity = getQuantity();
        set("TypPoz", direction);
        setQuantity(quantity);
    }

    public void setBaseQuantity(Amount quantity) {
        set("IloscBaz", quantity);
    }

    public Amount getStockPrice() {
        return amount("CenaMag");
    }

    public Amount getMagPrice() {
        return getStockPrice();
    }

    public void setPurchasePrice(Amount price) {
        set("CenaMag", price);
    }

    public Amount getWarehousePrice() {
        return getStockPrice();
    }

    /** The net price the item is sold at (after the discount). */
    public Amount getPrice() {
        return getNetPrice();
    }

    public Amount getNetPrice() {
        return amount("CenaPoRab");
    }

    public void setNetPrice(Amount price) {
        set("CenaPoRab", price);
    }

    public void setPriceAfterDiscount(Amount price) {
        setNetPrice(price);
    }

    public void setPrice(Amount price) {
        set("CenaDomyslna", price);
    }

    public void setBasePrice(Amount price) {
        set("CenaPrzedRab", price);
    }

    /** The net price before the discount. */
    public Amount getBasePrice() {
        return amount("CenaPrzedRab");
    }

    public Amount getPriceBeforeDiscount() {
        return getBasePrice();
    }

    public Amount getRetailPrice() {
        return getDetailPrice();
    }

    /** The discount: the amount (RabatKwota) when the item has one, else the rate (RabatProc). */
    public Discount getDiscount() {
        Amount amount = amount("RabatKwota");
        return amount.isZero() ? new Discount(amount("RabatProc"), true) : new Discount(amount, false);
    }

    public Amount getDetailPrice() {
        return amount("CenaDet");
    }

    public void setDiscount(Amount percent) {
        set("RabatProc", percent);
    }

    public void setDiscountPercent(Amount percent) {
        setDiscount(percent);
    }

    public void setDiscountAmount(Amount amount) {
        set("RabatKwota", amount);
    }

    public void setAmount(Amount value) {
        set("Wartosc", value);
    }

    public void setNetTotal(Amount net) {
        set("Netto", net);
    }

    public void setVatTotal(Amount vat) {
        set("Podatek", vat);
    }

    /** The item's net value: Netto when the item has it, else Wartosc. */
    public Value getValue() {
        return new Value(get("Netto") != null ? amount("Netto") : amount("Wartosc"));
    }

    public Amount getNetValue() {
        return getValue().getNet();
    }

    public int getVatRate() {
        return integer("Stawka");
    }

    public Integer getWarehouseId() {
        return nullableInteger("MagId");
    }

    public void setWarehouseId(Integer id) {
        set("MagId", id);
    }

    public void setActive(int active) {
        set("Aktywny", active);
    }

    public void setOrigin(int origin) {
        set("Pochodzenie", origin);
    }

    public void setMarkup(Amount markup) {
        set("Narzut", markup);
    }

    public void setLoyaltyId(int id) {
        set("LojalId", id);
    }

    public void setExcise(Amount excise) {
        set("Akcyza", excise);
    }
}
