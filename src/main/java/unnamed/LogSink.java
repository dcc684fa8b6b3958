package unnamed;

/** Where a data-exchange source reports what it does. */
public interface LogSink {

    void logInfo(String message);

    void logError(String message);
}
