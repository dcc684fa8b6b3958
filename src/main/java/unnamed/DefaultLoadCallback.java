package unnamed;

/** A LoadCallback that needs nothing done when the load ends. */
public class DefaultLoadCallback implements LoadCallback {

    @Override
    public void onLoaded() {
    }
}
