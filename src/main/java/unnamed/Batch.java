/*
 * Maps one row of table Partia through TableRow. PartiaId is both the key and the identity column.
 * maxSequence reads the highest Lp of a goods item, so a caller can number a new batch after it.
 * The setters only put values into the row's columns; nothing reaches the database until the row
 * is saved.
 */
package unnamed;

import java.util.Date;

/** A batch of goods in a warehouse (table Partia), numbered in sequence per goods. */
public class Batch extends TableRow {

    /**
     * The columns the row reads and writes, in this order.
     */
    private static final String[] COLUMNS = {"PartiaId", "TowId", "MagId", "SklepId", "NrDok", "NrPartii", "TypId",
        "Lp", "Cena", "Stawka", "Ilosc", "Pozostalo", "DataUtw", "DataWazn"};

    @Override
    protected String table() {
        return "Partia";
    }

    @Override
    protected String[] keys() {
        return new String[] {"PartiaId"};
    }

    @Override
    protected String[] columns() {
        return COLUMNS;
    }

    @Override
    protected String identity() {
        // PartiaId is named as the identity column as well as the key.
        return "PartiaId";
    }

    /** The highest sequence number of the goods' batches; 0 without any. */
    public static int maxSequence(DbConnection connection, int productId, boolean close) {
        // The connection is closed after the query and before the value is read; this is fine
        // because the record has already been fetched. For batches with Lp 1, 2 and 5, the result
        // is 5.
        DataRecord max = NamedQueryHelper.findFirst(connection, "SELECT MAX(Lp) AS Lp FROM Partia WHERE TowId = :TowId",
                NamedQueryHelper.paramsOf("TowId", productId), null, false);
        if (close) {
            connection.close();
        }
        return max.getInt("Lp");
    }

    public Integer getId() {
        return nullableInteger("PartiaId");
    }

    public void setCreated(Date date) {
        set("DataUtw", date);
    }

    /**
     * The expiry date takes a DateSource, while the creation date takes a java.util.Date.
     */
    public void setExpiryDate(DateSource date) {
        set("DataWazn", date);
    }

    public void setQuantity(Amount quantity) {
        set("Ilosc", quantity);
    }

    public void setRemaining(Amount quantity) {
        set("Pozostalo", quantity);
    }

    public void setStoreId(Integer id) {
        set("SklepId", id);
    }

    public void setItemId(Integer productId) {
        set("TowId", productId);
    }

    public void setMagId(Integer id) {
        set("MagId", id);
    }

    public void setDocumentNumber(String number) {
        set("NrDok", number);
    }

    public void setBatchNumber(String number) {
        set("NrPartii", number);
    }

    public void setTypeId(Integer type) {
        set("TypId", type);
    }

    public Integer getSequenceNo() {
        return nullableInteger("Lp");
    }

    public void setSequenceNo(Integer sequence) {
        set("Lp", sequence);
    }

    public void setPrice(Amount price) {
        set("Cena", price);
    }

    /**
     * The VAT rate is stored as an int, not as an Amount.
     */
    public void setVatRate(int rate) {
        set("Stawka", rate);
    }
}
