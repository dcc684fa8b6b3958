/*
 * Every getDefault call returns the same ResourceLoader, so callers share its lazily loaded
 * version properties.
 */
package unnamed;

/** Gives the program's resource loader. */
public final class ResourceLoaderProvider {

    private static final ResourceLoader DEFAULT = new ResourceLoader();

    private ResourceLoaderProvider() {
    }

    public static ResourceLoader getDefault() {
        return DEFAULT;
    }
}
