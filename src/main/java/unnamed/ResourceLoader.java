package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Loads the program's bundled resources (images). */
public class ResourceLoader {

    /** The resource at the absolute path, next to the given class's code. */
    public static ServiceIcon load(Class<?> owner, String path) throws IOException {
        try (InputStream in = owner.getResourceAsStream(path)) {
            if (in == null) {
                throw new IOException("Brak zasobu " + path);
            }
            return new ServiceIcon(path, in.readAllBytes());
        }
    }

    private Properties version;

    /** The program's version (version.properties). */
    private String version(String key) {
        if (version == null) {
            version = new Properties();
            try (InputStream in = ResourceLoader.class.getResourceAsStream("/version.properties")) {
                if (in != null) {
                    version.load(in);
                }
            } catch (IOException e) {
                // no version: empty
            }
        }
        return version.getProperty(key, "");
    }

    public String getVersionMajor() {
        return version("version.major");
    }

    public String getVersionMinor() {
        return version("version.minor");
    }
}
