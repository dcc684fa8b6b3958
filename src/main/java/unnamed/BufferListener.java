package unnamed;

/** Listens to a ListenableBuffer (a table on the screen showing its rows). */
public interface BufferListener {
}
