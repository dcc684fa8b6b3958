package unnamed;

import java.util.List;

import pl.com.galnolix.pos72db.DocNumberFormats;
import pl.com.galnolix.pos72db.DocumentDao;

/** The invoices among the POS documents (see DocumentDao and DocNumberFormats.readInvoice). */
public final class InvoiceDao {

    private InvoiceDao() {
    }

    /** The POS's invoices of the range, of every invoice type. */
    public static ResultCursor openInvoices(ObjectId posId, DateSource from, DateSource to, DbConnection c, boolean close)
            throws QueryException {
        return DocumentDao.openInvoices(c, posId, from, to, List.of(), close);
    }

    /** The invoice with its lines; QueryException when there is no such invoice. */
    public static DataRecord readInvoice(ObjectId id, DbConnection c, boolean close) throws QueryException {
        return DocNumberFormats.readInvoice(c, id, false, close);
    }
}
