package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A back-office document (Dok) as the export reads it: with its kind, stock reservation, payment
 * term, price level, delivery date and contractor, and the kind (Typ) of its payment form.
 */
public class DocumentHeader extends Document {

    private static final String[] EXTRA = {"Rodzaj", "RezerwacjaMag", "TerminPlat", "PoziomCen", "DataDost",
        "KontrId"};

    private String paymentMethod;

    @Override
    protected String[] columns() {
        String[] base = super.columns();
        String[] all = Arrays.copyOf(base, base.length + EXTRA.length);
        System.arraycopy(EXTRA, 0, all, base.length, EXTRA.length);
        return all;
    }

    /** The document of that id, or null when there is none. */
    public static DocumentHeader load(int docId, DbConnection connection, boolean close) {
        ArrayList<SqlParameter> params = NamedQueryHelper.paramsOf("DokId", docId);
        try {
            DataRecord row = NamedQueryHelper.findFirst(connection, "SELECT d.*, f.Typ AS FormaPlatTyp FROM Dok d "
                    + "LEFT JOIN FormaPlat f ON f.FormaId = d.FormaPlatId WHERE d.DokId = :DokId", params, null, false);
            if (row == null) {
                return null;
            }
            DocumentHeader header = new DocumentHeader();
            header.fill(row);
            header.stored = true;
            header.paymentMethod = row.getString("FormaPlatTyp");
            return header;
        } finally {
            if (close) {
                connection.close();
            }
        }
    }

    public int getKind() {
        return integer("Rodzaj");
    }

    public int getStatus() {
        return integer("Status");
    }

    public int getStockReservation() {
        return integer("RezerwacjaMag");
    }

    /** Days to pay. */
    public int getPaymentTerm() {
        return integer("TerminPlat");
    }

    public int getPriceLevel() {
        return integer("PoziomCen");
    }

    public int getContractorId() {
        return integer("KontrId");
    }

    /** The kind (Typ) of the document's payment form (FormaPlat), as text. */
    public String getPaymentMethod() {
        return paymentMethod;
    }

    public Amount getTotal() {
        return getRazem();
    }

    public DateSource getIssueDate() {
        return DateUtils.toDate(get("Data"));
    }

    /** The delivery date; the issue date when the document has none. */
    public DateSource getDeliveryDate() {
        return get("DataDost") != null ? DateUtils.toDate(get("DataDost")) : getIssueDate();
    }

    public int getPurchaseGrossFlag() {
        return integer("CenyMagBrutto");
    }

    public int getRetailGrossFlag() {
        return integer("CenyDetBrutto");
    }
}
