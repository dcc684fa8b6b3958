package unnamed;

/** Talking to the petrol station server failed. */
public class PetrolException extends Exception {

    public PetrolException(String message) {
        super(message);
    }

    public PetrolException(String message, Throwable cause) {
        super(message, cause);
    }
}
