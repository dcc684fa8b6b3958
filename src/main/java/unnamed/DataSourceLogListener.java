package unnamed;

/** The log of a data source's database context: passes the context's messages on to the source's sink, if any. */
public class DataSourceLogListener implements LogSink {

    private final DbDataSource source;
    private final LogSink sink;

    public DataSourceLogListener(DbDataSource source, LogSink sink) {
        this.source = source;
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
