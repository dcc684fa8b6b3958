package unnamed;

/** Told of the progress of a long read; the readers pass it on. */
public interface LoadCallback {
}
