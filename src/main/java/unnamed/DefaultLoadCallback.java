package unnamed;

/**
 * A load callback that waits for nothing: being told the load is done needs no answer.
 */
public class DefaultLoadCallback implements LoadCallback {
	@Override
	public void onLoaded() {
	}
}
