package unnamed;

/** A record identifier as PosRepository names it; ObjectId is the one implementation. */
public interface RecordId {

    boolean isEmpty();
}
