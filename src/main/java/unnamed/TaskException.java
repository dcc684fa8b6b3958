package unnamed;

/** A task the user waits for did not finish. */
public class TaskException extends RuntimeException {

    public TaskException(String message, Throwable cause) {
        super(message, cause);
    }
}
