package unnamed;

import java.util.concurrent.CountDownLatch;

/**
 * A wait for a load, shown under its title: set as a service's load callback, execute returns once
 * the service has told it that the load is done. Without a window the title goes to the console.
 */
public class ProgressTask implements LoadCallback {

    private final String title;
    private final CountDownLatch done = new CountDownLatch(1);

    public ProgressTask(String title) {
        this.title = title;
    }

    @Override
    public void onLoaded() {
        done.countDown();
    }

    public void execute() throws TaskException {
        System.out.println(title);
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TaskException(title + ": przerwano", e);
        }
    }
}
