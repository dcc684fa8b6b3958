package unnamed;

/** Loads a program's settings file and hands out its sections. */
public final class ConfigLoader {

    private ConfigLoader() {
    }

    /** The file's settings, with the user's file that [LocalResources] UserConfigPath names over them. */
    public static DbRequest load(String path) {
        return DbRequest.load(path, "LocalResources", "UserConfigPath");
    }

    public static PrinterConfig section(DbRequest config, String name) {
        return new PrinterConfig(config, name);
    }
}
