package pl.com.galnolix.pos72db;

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
}
