package unnamed;

/** The level of a process log message. */
public enum LogLevel {
    DEBUG, INFO, WARNING, ERROR
}
