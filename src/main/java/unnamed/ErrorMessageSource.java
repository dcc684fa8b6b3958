package unnamed;

/** The text of a printer error code, where one is known. */
public interface ErrorMessageSource {

    boolean hasMessage();

    String getMessage();
}
