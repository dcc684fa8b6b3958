/*
 * Maps one row of the Dok table onto TableRow's column values: COLUMNS lists the thirty columns a
 * Document carries, and DokId alone is its key. load binds the id to the named parameter :DokId
 * and hands the query to TableRow.first with Document::new as the factory. Each getter and setter
 * reads or writes one named column, and several pairs of methods (getNet and getNetto,
 * setDueAmount and setDoZaplaty, and others) reach the same column. reset prepares the object for
 * a new document before its values are set and written.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Date;

/**
 * A back-office document (table Dok). Its totals go by two sets of names: getNet/getVat... and
 * getNetto/getNettoDet/getRazem..., one column each.
 */
public class Document extends TableRow {

    /**
     * The nine money columns that reset sets to zero; each also appears in COLUMNS, so reset first
     * clears them and then writes them again.
     */
    private static final String[] TOTALS = {"Netto", "Podatek", "NettoDet", "PodatekDet", "NettoMag", "PodatekMag",
        "Razem", "DoZaplaty", "Zaplacono"};
    /**
     * Every column a Document carries; reset clears exactly these, and columns() returns this same
     * array, not a copy.
     */
    private static final String[] COLUMNS = {"DokId", "TypDok", "NrDok", "Data", "DataOper", "DataUtw", "MagId",
        "SklepId", "OddzId", "UzId", "GrupaId", "FormaPlatId", "Status", "ProcCen", "CenyDetBrutto",
        "CenyMagBrutto", "Pochodzenie", "OrgZrodlId", "Eksport", "Aktywny", "Netto", "Podatek", "NettoDet",
        "PodatekDet", "NettoMag", "PodatekMag", "Razem", "DoZaplaty", "Zaplacono", "Zmiana"};

    @Override
    protected String table() {
        return "Dok";
    }

    @Override
    protected String[] keys() {
        return new String[] {"DokId"};
    }

    @Override
    protected String[] columns() {
        return COLUMNS;
    }

    /** The document of that id, or null when there is none. */
    public static Document load(int docId, DbConnection connection, boolean close) {
        // The name given here must match the :DokId placeholder in the SQL below.
        ArrayList<SqlParameter> params = NamedQueryHelper.paramsOf("DokId", docId);
        // close is handed to first unchanged; load itself never closes the connection.
        return first(Document::new, connection, "SELECT * FROM Dok WHERE DokId = :DokId", params, close);
    }

    public static Document read(int docId, DbConnection connection, boolean close) {
        return load(docId, connection, close);
    }

    /** Starts a new document: zero totals, not active until its totals are written. */
    public void reset() {
        // Removes earlier values, such as the id and number of a loaded document, so none of them
        // carry over into the new one; columns a subclass adds through columns() are not in
        // COLUMNS and keep their values.
        for (String c : COLUMNS) {
            values.remove(c);
        }
        // These writes run after the removal, so of the COLUMNS only these nine totals and
        // Aktywny, ten values in all, remain set afterwards.
        for (String total : TOTALS) {
            set(total, AmountFactory.ZERO);
        }
        set("Aktywny", 0);
    }

    public Integer getId() {
        return nullableInteger("DokId");
    }

    public Integer getDocumentId() {
        return getId();
    }

    public void setDocumentId(Integer id) {
        set("DokId", id);
    }

    public int getType() {
        return integer("TypDok");
    }

    public String getNumber() {
        return (String) get("NrDok");
    }

    public String getDocumentNumber() {
        return getNumber();
    }

    public void setDocumentNumber(String number) {
        set("NrDok", number);
    }

    /**
     * Reads Data as a DateSource through DateUtils, while getDocumentDate reads the same column as
     * a java.util.Date through date().
     */
    public DateSource getDate() {
        return DateUtils.toDate(get("Data"));
    }

    public Date getDocumentDate() {
        return date("Data");
    }

    public void setDocumentDate(Date date) {
        set("Data", date);
    }

    public void setOperationDate(Date date) {
        set("DataOper", date);
    }

    public void setCreationDate(Date date) {
        set("DataUtw", date);
    }

    public int getMagId() {
        return integer("MagId");
    }

    public void setMagId(int id) {
        set("MagId", id);
    }

    public int getStoreId() {
        return integer("SklepId");
    }

    public void setStoreId(int id) {
        set("SklepId", id);
    }

    public void setBranchId(int id) {
        set("OddzId", id);
    }

    public void setUserId(int id) {
        set("UzId", id);
    }

    public void setGroupId(int id) {
        set("GrupaId", id);
    }

    public void setPaymentFormId(int id) {
        set("FormaPlatId", id);
    }

    public void setStatus(int status) {
        set("Status", status);
    }

    public void setPricePercent(int percent) {
        set("ProcCen", percent);
    }

    public void setDetailGross(int gross) {
        set("CenyDetBrutto", gross);
    }

    public void setMagGross(int gross) {
        set("CenyMagBrutto", gross);
    }

    public void setOrigin(int origin) {
        set("Pochodzenie", origin);
    }

    public void setSourceOrgId(int id) {
        set("OrgZrodlId", id);
    }

    public void setExported(int exported) {
        set("Eksport", exported);
    }

    public Amount getNetto() {
        return amount("Netto");
    }

    public void setNetto(Amount value) {
        set("Netto", value);
    }

    /**
     * getNet and setNet read and write Netto, the same column as getNetto and setNetto, so a value
     * set under one name is read back under the other.
     */
    public Amount getNet() {
        return getNetto();
    }

    public void setNet(Amount value) {
        setNetto(value);
    }

    public Amount getVat() {
        return amount("Podatek");
    }

    public void setVat(Amount value) {
        set("Podatek", value);
    }

    public Amount getNettoDet() {
        return amount("NettoDet");
    }

    public void setNettoDet(Amount value) {
        set("NettoDet", value);
    }

    /**
     * NetDetail is the NettoDet column under its other name.
     */
    public Amount getNetDetail() {
        return getNettoDet();
    }

    public void setNetDetail(Amount value) {
        setNettoDet(value);
    }

    public Amount getVatDetail() {
        return amount("PodatekDet");
    }

    public void setVatDetail(Amount value) {
        set("PodatekDet", value);
    }

    public Amount getNettoMag() {
        return amount("NettoMag");
    }

    public void setNettoMag(Amount value) {
        set("NettoMag", value);
    }

    public Amount getVatMag() {
        return amount("PodatekMag");
    }

    public void setVatMag(Amount value) {
        set("PodatekMag", value);
    }

    public Amount getRazem() {
        return amount("Razem");
    }

    public void setRazem(Amount value) {
        set("Razem", value);
    }

    public Amount getDoZaplaty() {
        return amount("DoZaplaty");
    }

    public void setDoZaplaty(Amount value) {
        set("DoZaplaty", value);
    }

    /**
     * setDueAmount and setDoZaplaty both write DoZaplaty; setPaidAmount likewise writes Zaplacono.
     */
    public void setDueAmount(Amount value) {
        setDoZaplaty(value);
    }

    public Amount getZaplacono() {
        return amount("Zaplacono");
    }

    public void setZaplacono(Amount value) {
        set("Zaplacono", value);
    }

    public void setPaidAmount(Amount value) {
        setZaplacono(value);
    }

    @Override
    public String toString() {
        // String concatenation prints a missing id or number as the word null.
        return "DokId: " + getId() + ", Nr dokumentu: " + getNumber();
    }
}
