/*
 * Immutable list entry for one POS terminal, set once by the constructor and read back through
 * plain getters.
 */
package unnamed;

/** A POS terminal as lists show it. */
public class PosInfo {

    private final ObjectId id;
    /**
     * PosConverter reads this with getNullableId, so a terminal may have no group here.
     */
    private final ObjectId groupId;
    private final int number;
    private final String name;

    public PosInfo(ObjectId id, ObjectId groupId, int number, String name) {
        this.id = id;
        this.groupId = groupId;
        this.number = number;
        this.name = name;
    }

    public ObjectId getId() {
        return id;
    }

    public ObjectId getGroupId() {
        return groupId;
    }

    public int getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
