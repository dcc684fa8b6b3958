package unnamed;

/** A company record could not be read or written; unchecked like the rest of the family. */
public class StoreException extends RuntimeException {

	public StoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
