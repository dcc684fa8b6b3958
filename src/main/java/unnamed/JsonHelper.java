package unnamed;

/** Reads typed values out of records. */
public final class JsonHelper {

    private JsonHelper() {
    }

    public static Amount getAmount(DataRecord record, String name) {
        return record.getAmount(name);
    }
}
