/*
 * Times a step by wall-clock time. start sets both marks, so elapsedMillis reads zero until stop
 * is called.
 */
package unnamed;

/** Times a step: from start() to stop(). */
public class StopWatch {

    private long started;
    private long stopped;

    public void start() {
        started = System.currentTimeMillis();
        stopped = started;
    }

    public void stop() {
        stopped = System.currentTimeMillis();
    }

    public long elapsedMillis() {
        return stopped - started;
    }
}
