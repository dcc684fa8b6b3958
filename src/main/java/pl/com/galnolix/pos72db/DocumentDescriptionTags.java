package pl.com.galnolix.pos72db;

import java.util.Map;

/**
 * The document types whose description lines may start with a tag naming the type, and the tags:
 * the lower-case names of their numbering formats.
 */
final class DocumentDescriptionTags {

    private static final Map<Integer, String> TAGS = Map.of(
            1, "pay_out", 2, "non_cancel_receipt", 18, "minimarektdoc1002", 19, "minimarektdoc1003",
            20, "minimarektdoc1004", 21, "minimarektdoc1005", 22, "minimarektdoc1006", 23, "minimarektdoc1007",
            24, "minimarektdoc1008");

    private DocumentDescriptionTags() {
    }

    static boolean isTaggedDocType(int docType) {
        return TAGS.containsKey(docType);
    }

    static String tagFor(int docType) {
        return TAGS.get(docType);
    }

    static boolean isKnownTag(String tag) {
        return TAGS.containsValue(tag);
    }
}
