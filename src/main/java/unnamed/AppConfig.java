package unnamed;

/** The settings file of a program (pcpos7.conf...). */
public final class AppConfig {

    private AppConfig() {
    }

    /** The file's settings, with the user's file that [userSection] userKey names over them. */
    public static DbRequest load(String path, String userSection, String userKey) {
        return DbRequest.load(path, userSection, userKey);
    }
}
