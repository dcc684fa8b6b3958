package unnamed;

/** No resource of the type and name asked for. */
public class ResourceLookupException extends Exception {

    private final ResourceErrorCode code;

    public ResourceLookupException(ResourceErrorCode code, String type, String name) {
        super("Nie znaleziono zasobu " + type + "/" + name + " (" + code + ")");
        this.code = code;
    }

    public ResourceErrorCode getCode() {
        return code;
    }
}
