package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;

/** Creates loggers: to rotating files, or under a parent logger. */
public final class LoggerFactory {

    private static final Logger ROOT = new Logger("pcpos");

    static {
        ConsoleHandler console = new ConsoleHandler();
        console.setLevel(Level.ALL);
        ROOT.addHandler(console);
    }

    private LoggerFactory() {
    }

    /**
     * A logger writing to files `filePrefix`0.log ... (count files of at most limit bytes each). A
     * Windows path ("c:\\dir\\name_") is taken relative to the working folder ("dir/name_").
     */
    public static Logger create(String name, String filePrefix, int limit, int count, Level level) {
        try {
            File prefix = new File(filePrefix.replaceFirst("^[A-Za-z]:\\\\", "").replace('\\', File.separatorChar));
            if (prefix.getParentFile() != null) {
                prefix.getParentFile().mkdirs();
            }
            FileHandler handler = new FileHandler(prefix.getPath() + "%g.log", limit, count, true);
            handler.setFormatter(new SimpleFormatter());
            handler.setEncoding("UTF-8");
            Logger logger = new Logger(name);
            logger.addHandler(handler);
            logger.setLevel(level);
            return logger;
        } catch (IOException | RuntimeException e) {
            throw new LoggerException("Nie można utworzyć pliku logu " + filePrefix + ": " + e.getMessage(), e);
        }
    }

    public static Logger createFileLogger(String name, String filePrefix, int limit, int count, Level level) {
        return create(name, filePrefix, limit, count, level);
    }

    /** The logger that writes to the console. */
    public static Logger getRootLogger() {
        return ROOT;
    }

    /** A logger whose records go to the parent's handlers. */
    public static Logger getLogger(String name, Logger parent) {
        Logger logger = new Logger(name);
        logger.setParent(parent == null ? ROOT : parent);
        return logger;
    }

    public static Logger createLogger(String name, Logger parent) {
        return getLogger(name, parent);
    }
}
