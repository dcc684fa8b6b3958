package unnamed;

/** The log of a data source's database context: the context's messages go to the source's sink, if any. */
public class DataSourceLogListener implements LogSink {

    private final LogSink sink;

    public DataSourceLogListener(DbDataSource source, LogSink sink) {
        this.sink = sink;
    }

    @Override
    public void logInfo(String message) {
        if (sink != null) {
            sink.logInfo(message);
        }
    }

    @Override
    public void logError(String message) {
        if (sink != null) {
            sink.logError(message);
        }
    }
}
