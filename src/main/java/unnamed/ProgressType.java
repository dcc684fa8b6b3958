package unnamed;

/** What a progress value counts: COUNT, the records done so far. */
public enum ProgressType {
    COUNT
}
