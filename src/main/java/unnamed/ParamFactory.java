package unnamed;

/** Creates the ConfigParams of a service's settings. */
public final class ParamFactory {

    private ParamFactory() {
    }

    public static ConfigParam create(String name, ParamType type, String label, String defaultValue, int min, int max) {
        return new ConfigParam(name, type, label, defaultValue, min, max);
    }
}
