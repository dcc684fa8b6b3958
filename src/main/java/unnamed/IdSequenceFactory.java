package unnamed;

import java.util.HashSet;
import java.util.Set;

/** Hands out the id converter used by the database libraries, and keeps the ids of sequences in use. */
public final class IdSequenceFactory {

    private static final IdConverter CONVERTER = new IdConverter();
    private static final IdSequenceFactory INSTANCE = new IdSequenceFactory();

    private final Set<ObjectId> registered = new HashSet<ObjectId>();

    private IdSequenceFactory() {
    }

    public static IdConverter getConverter() {
        return CONVERTER;
    }

    public static IdConverter createConverter() {
        return new IdConverter();
    }

    public static IdConverter defaultConverter() {
        return CONVERTER;
    }

    public static IdSequenceFactory getInstance() {
        return INSTANCE;
    }

    /** Takes note of an id that a record read from the database already uses. */
    public synchronized void register(ObjectId id) {
        registered.add(id);
    }
}
