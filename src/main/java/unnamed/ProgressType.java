package unnamed;

/** The kind of a progress report of a process. */
public enum ProgressType {
}
