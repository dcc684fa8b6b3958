package unnamed;

/**
 * Told when a load it waits for is done.
 */
public interface LoadCallback {
	void onLoaded();
}
