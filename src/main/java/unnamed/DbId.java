package unnamed;

/** A record identifier as the operator library names it; ObjectId is the one implementation. */
public interface DbId extends RecordId {
}
