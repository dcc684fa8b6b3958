package unnamed;

/** A resource or its task failed. */
public class ResourceException extends Exception {

    public ResourceException(String message) {
        super(message);
    }
}
