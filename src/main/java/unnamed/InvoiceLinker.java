package unnamed;

import java.util.ArrayList;

/** Finds the invoice a document is linked to. */
public final class InvoiceLinker {

    /** TypDok of an invoice. */
    static final int INVOICE = 2;

    private InvoiceLinker() {
    }

    /** The id of the (first) invoice the document links to, or null when it links to none. */
    public static Integer findInvoiceId(Integer docId, DbConnection connection, boolean close) {
        ArrayList<SqlParameter> params = NamedQueryHelper.paramsOf("DokId", docId);
        params.add(NamedQueryHelper.param("TypDok", INVOICE));
        DataRecord invoice;
        try {
            invoice = NamedQueryHelper.findFirst(connection, "SELECT d.DokId FROM DokPowiaz p"
                    + " JOIN Dok d ON d.DokId = p.PowDokId WHERE p.DokId = :DokId AND d.TypDok = :TypDok ORDER BY d.DokId",
                    params, null, false);
        } finally {
            if (close) {
                connection.close();
            }
        }
        return invoice == null ? null : invoice.getInteger("DokId");
    }
}
