package unnamed;

/** Error of the data layer; unchecked like the rest of the family. */
public class CommitException extends RuntimeException {

    public CommitException(String message) {
        super(message);
    }

    public CommitException(String message, Throwable cause) {
        super(message, cause);
    }

    public CommitException(Throwable cause) {
        super(cause);
    }
}
