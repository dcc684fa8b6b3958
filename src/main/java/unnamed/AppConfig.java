package unnamed;

/** The POS settings file and its sections. */
public final class AppConfig {

    private AppConfig() {
    }

    /**
     * The POS settings: the file the system property pcpos7.conf names (conf/pcpos7.conf when
     * unset), with the user's file that [LocalResources] UserConfigPath names over it.
     */
    public static DbRequest defaultConfig() {
        return RequestLoader.load(System.getProperty("pcpos7.conf", "conf/pcpos7.conf"), "LocalResources", "UserConfigPath");
    }

    /** The file's settings, with the user's file that [userSection] userKey names over them. */
    public static DbRequest load(String path, String userSection, String userKey) {
        return DbRequest.load(path, userSection, userKey);
    }

    public static PrinterConfig getSection(DbRequest config, String section) {
        return new PrinterConfig(config, section);
    }
}
