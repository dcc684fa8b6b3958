package unnamed;

/**
 * The session of a long database job (synchronisation, recovery, upgrade) with whoever waits for
 * it: the job reports its status text and progress for the one who shows them, and marks its end;
 * awaitCompletion blocks until then. An interrupted wait is an OperationCancelledException.
 */
public class DbSettings {

    private String statusText = "";
    private int progress;
    private boolean completed;

    public synchronized void setStatusText(String text) {
        statusText = text;
    }

    public synchronized String getStatusText() {
        return statusText;
    }

    public synchronized void setProgress(ProgressType type, int value) {
        progress = value;
    }

    public synchronized int getProgress() {
        return progress;
    }

    /** Marks the job as ended and wakes the waiting thread. */
    public synchronized void complete() {
        completed = true;
        notifyAll();
    }

    public synchronized void awaitCompletion() throws OperationCancelledException {
        try {
            while (!completed) {
                wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new OperationCancelledException("Operacja przerwana", e);
        }
    }
}
