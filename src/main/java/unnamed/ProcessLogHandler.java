package unnamed;

/** Takes what a process logger writes. */
public interface ProcessLogHandler {
}
