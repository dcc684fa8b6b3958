package unnamed;

/** One section of a settings file. */
public class ConfigSection {

    private final DbRequest config;
    private final String name;

    public ConfigSection(DbRequest config, String name) {
        this.config = config;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The value; ConfigParamException when the section has none. */
    public String get(String key) {
        return config.get(name, key);
    }

    public String getString(String key, String defaultValue) {
        return config.getString(name, key, defaultValue);
    }
}
