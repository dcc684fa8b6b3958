package pl.com.galnolix.pos72db;

import java.util.List;

import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.ObjectId;
import unnamed.QueryException;

/** Names under which the numbering formats of documents are kept (group 'DocFormatNumber' of Config). */
public final class DocNumberFormats {

    private DocNumberFormats() {
    }

    /** The format of a kind: the kind's name. */
    public static String formatName(DocumentKind kind) {
        return kind.name();
    }

    /** The format of one subtype of a kind: the kind's name and the subtype, e.g. FAKTURA_VAT_1. */
    public static String formatNameForSubtype(DocumentKind kind, int subtype) {
        return formatName(kind) + "_" + subtype;
    }

    /**
     * The invoice (a document of an invoice type) with its lines and, withSources, the documents
     * it was made from (Sources); QueryException when there is no such invoice.
     */
    public static DataRecord readInvoice(DbConnection c, ObjectId id, boolean withSources, boolean close)
            throws QueryException {
        return DocumentRepository.readDocument(c, id, " AND r.Type IN (?, ?, ?)", List.copyOf(DocumentDao.INVOICE_TYPES),
                true, withSources, close);
    }
}
