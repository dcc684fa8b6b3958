package unnamed;

/** The log of a process: its messages, each at a level, and its progress. */
public interface ProcessLogger {

    void setHandler(ProcessLogHandler handler);

    void flush();

    void close();

    void onProgress(ProgressType type, int progress, String title);

    void setPrefix(String name);

    void info(String message);

    void log(LogLevel level, String message);

    boolean isEnabled();
}
