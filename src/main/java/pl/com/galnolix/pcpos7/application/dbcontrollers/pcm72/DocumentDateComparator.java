/*
 * Orders documents by date and breaks ties by id.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.Comparator;

import unnamed.Document;

/** Orders documents by date (undated first), then by id. */
class DocumentDateComparator implements Comparator<Document> {

    DocumentDateComparator(NaprawaObrotowOpakowan1 app) {
    }

    @Override
    public int compare(Document a, Document b) {
        // A null date or id sorts before any value, and documents with equal dates are ordered by
        // id.
        return Comparator.comparing(Document::getDate, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(Document::getId, Comparator.nullsFirst(Comparator.naturalOrder())).compare(a, b);
    }
}
