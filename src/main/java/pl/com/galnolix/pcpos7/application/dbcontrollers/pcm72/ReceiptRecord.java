/*
 * Holds the fields of one listed receipt and renders them as one line of text.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.Amount;
import unnamed.DateSource;

/** A POS receipt (not exported, of type 31) whose items don't add up to its payment, as step 2 lists it. */
class ReceiptRecord {

    private final int posId;
    private final int receiptId;
    private final String relatedDoc;
    private final Amount payment;
    private final String docNr;
    private final DateSource operationDate;

    ReceiptRecord(NaprawaObrotowOpakowan1 app, int posId, int receiptId, String externalId, String relatedDoc,
            Amount payment, int type, String docNr, DateSource operationDate) {
        this.posId = posId;
        this.receiptId = receiptId;
        this.relatedDoc = relatedDoc;
        this.payment = payment;
        this.docNr = docNr;
        this.operationDate = operationDate;
    }

    @Override
    public String toString() {
        // Produces one line with the payment at two decimals. The payment must not be null, since
        // format is called on it; a null invoice number simply prints as null.
        return "PosId: " + posId + ", ReceiptId: " + receiptId + ", Nr dokumentu: " + docNr + ", Data: " + operationDate
                + ", Płatność: " + payment.format("0.00") + ", Nr faktury: " + relatedDoc;
    }
}
