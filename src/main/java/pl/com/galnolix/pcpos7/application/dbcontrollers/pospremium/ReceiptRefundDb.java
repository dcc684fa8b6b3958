package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.List;

import pl.com.galnolix.pos72db.DocumentRepository;
import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.DocumentType;
import unnamed.ObjectId;
import unnamed.QueryException;

/** The refunds of receipts among the POS documents. */
public final class ReceiptRefundDb {

    private ReceiptRefundDb() {
    }

    /** The refund with its lines and the receipts it refunds (Sources); QueryException when there is none. */
    public static DataRecord readRefund(ObjectId id, DbConnection c, boolean close) throws QueryException {
        return DocumentRepository.readDocument(c, id, " AND r.Type = ?", List.of(DocumentType.RECEIPT_REFUND.getCode()),
                true, true, close);
    }
}
