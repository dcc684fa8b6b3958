package unnamed;

/** A parameter the settings file lacks (ConfigParamException is the one the settings readers throw). */
public class MissingParamException extends ConfigException {

    public MissingParamException(String message) {
        super(message);
    }
}
