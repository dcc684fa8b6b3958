package unnamed;

/** A group of POS terminals as lists show it. */
public class PosGroupInfo {

    private final ObjectId id;
    private final String name;

    public PosGroupInfo(ObjectId id, String name) {
        this.id = id;
        this.name = name;
    }

    public ObjectId getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
