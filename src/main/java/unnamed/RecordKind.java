package unnamed;

/** The kind of records an export takes. */
public enum RecordKind {
    /** No kind chosen: all records. */
    Brak
}
