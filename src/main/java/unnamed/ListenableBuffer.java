package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Rows held in memory that listeners (the tables showing them) register with. */
abstract class ListenableBuffer {

    final Logger logger;

    private final List<BufferListener> listeners = new ArrayList<BufferListener>();

    ListenableBuffer(Logger logger) {
        this.logger = logger;
    }

    public void addListener(BufferListener listener) {
        listeners.add(listener);
    }

    public void removeListener(BufferListener listener) {
        listeners.remove(listener);
    }
}
