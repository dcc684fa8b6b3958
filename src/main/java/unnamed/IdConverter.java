package unnamed;

/** Converts between record identifiers and the ints stored in the database. */
public class IdConverter {

    public ObjectId newId() {
        return new ObjectId();
    }

    public ObjectId toId(int id) {
        return new ObjectId(id);
    }

    public ObjectId toId(long id) {
        return toId((int) id);
    }

    public ObjectId toId(int posId, int id) {
        return new ObjectId(posId, id);
    }

    public ObjectId fromInt(int id) {
        return toId(id);
    }

    public ObjectId fromId(Integer id) {
        return id == null ? null : toId(id.intValue());
    }

    public ObjectId toObjectId(int id) {
        return toId(id);
    }

    public ObjectId fromInts(int[] parts) {
        return new ObjectId(parts);
    }

    public ObjectId fromPosAndId(Integer posId, Integer id) {
        return new ObjectId(posId, id);
    }

    public int toInt(ObjectId id) {
        return id.intValue();
    }

    public int toInt(RecordId id) {
        return toInt((ObjectId) id);
    }

    public int toDbId(ObjectId id) {
        return toInt(id);
    }

    public int toLocalId(ObjectId id) {
        return toInt(id);
    }

    public int toLocalId(DbId id) {
        return toInt((ObjectId) id);
    }

    /** The id of a database value. */
    public ObjectId toDbId(int id) {
        return toId(id);
    }

    public int toKey(ObjectId id) {
        return toInt(id);
    }

    public int toNumber(ObjectId id) {
        return toInt(id);
    }

    public long toLong(ObjectId id) {
        return toInt(id);
    }

    public int[] decode(ObjectId id) {
        return id.getParts();
    }

    public int[] toPosAndId(ObjectId id) {
        return decode(id);
    }

    /** The value an id is stored under in another database. */
    public Object encode(ObjectId id) {
        return toDbId(id);
    }

    /** The id under which a record of this database is known in another one. */
    public Object toExternalId(int id) {
        return id;
    }

    public int toInternalId(Long externalId) {
        return externalId.intValue();
    }

    /** Ids are not cached: nothing to refresh. */
    public void refresh() {
    }
}
