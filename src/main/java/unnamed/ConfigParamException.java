package unnamed;

/** A parameter the settings file lacks. */
public class ConfigParamException extends ConfigException {

    public ConfigParamException(String message) {
        super(message);
    }
}
