/*
 * Holds the key of one receipt link (POS, receipt and link type, set through the setters) and,
 * after load, the id of the linked document. load queries ReceiptDocumentLink by those three
 * values and stores DocumentId in linkedDocId. Unset key fields stay 0 and are queried as 0.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DataAccessException;
import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.NamedQueryHelper;
import unnamed.SqlParameter;

/** The link of a receipt to a POS document of one kind (table ReceiptDocumentLink). */
public class ReceiptDocumentLink {

    private int posId;
    private int receiptId;
    private int linkType;
    /**
     * Zero until a load finds a link; a failing load leaves the previous value.
     */
    private int linkedDocId;

    public void setPosId(int posId) {
        this.posId = posId;
    }

    public void setReceiptId(int receiptId) {
        this.receiptId = receiptId;
    }

    public void setLinkType(int linkType) {
        this.linkType = linkType;
    }

    public int getLinkType() {
        return linkType;
    }

    public int getLinkedDocId() {
        return linkedDocId;
    }

    /** Reads the document the receipt is linked to; DataAccessException when it has no such link. */
    public void load(DbConnection connection, boolean close) {
        ArrayList<SqlParameter> params = NamedQueryHelper.paramsOf("PosId", posId);
        params.add(NamedQueryHelper.param("ReceiptId", receiptId));
        params.add(NamedQueryHelper.param("LinkType", linkType));
        DataRecord link;
        try {
            link = NamedQueryHelper.findFirst(connection, "SELECT DocumentId FROM ReceiptDocumentLink"
                    + " WHERE PosId = :PosId AND ReceiptId = :ReceiptId AND LinkType = :LinkType", params, null, false);
        } finally {
            // Closing happens right after the query and before the missing-link check, so the
            // connection is closed even when load throws.
            if (close) {
                connection.close();
            }
        }
        if (link == null) {
            // E.g. link type 2 of receipt 17 on POS 5 gives "Brak powiązania typu 2 paragonu
            // 5/17".
            throw new DataAccessException("Brak powiązania typu " + linkType + " paragonu " + posId + "/" + receiptId);
        }
        linkedDocId = link.getInt("DocumentId");
    }
}
