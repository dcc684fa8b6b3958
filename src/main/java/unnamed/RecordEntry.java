package unnamed;

/** A POS setting: its name (the key) and its value (null when the database has none). */
public class RecordEntry {

    private final String key;
    private final String value;

    public RecordEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
