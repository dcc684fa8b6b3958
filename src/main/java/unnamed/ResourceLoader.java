package unnamed;

import java.io.IOException;
import java.io.InputStream;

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
}
