package unnamed;

/** A parameter the settings file lacks. */
public class ConfigParamException extends MissingParamException {

    public ConfigParamException(String message) {
        super(message);
    }
}
