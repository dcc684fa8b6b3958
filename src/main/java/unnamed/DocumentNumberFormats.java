/*
 * Factory that gives a fresh, empty DocumentNumberFormat on each create call.
 */
package unnamed;

/** Makes document number formats. */
public final class DocumentNumberFormats {

    private DocumentNumberFormats() {
    }

    public static DocumentNumberFormat create() {
        return new DocumentNumberFormat();
    }
}
