package unnamed;

/** The program's logger: a java.util.logging logger made by LoggerFactory. */
public class Logger extends java.util.logging.Logger {

    protected Logger(String name) {
        super(name, null);
    }
}
