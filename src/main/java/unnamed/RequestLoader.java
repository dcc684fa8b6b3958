package unnamed;

/** Loads a program's settings file. */
public final class RequestLoader {

    private RequestLoader() {
    }

    /** The settings of the file, with the user's file that [userSection] userKey names over them. */
    public static DbRequest load(String path, String userSection, String userKey) {
        return DbRequest.load(path, userSection, userKey);
    }
}
