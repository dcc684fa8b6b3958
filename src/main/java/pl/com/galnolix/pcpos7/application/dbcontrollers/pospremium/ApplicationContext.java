package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.IdConverter;
import unnamed.IdSequenceFactory;
import unnamed.Logger;

/** The logger and id converter that the database controllers use, set by the program at its start. */
public final class ApplicationContext {

    private static Logger logger;
    private static IdConverter idConverter = IdSequenceFactory.getConverter();

    private ApplicationContext() {
    }

    public static void setLogger(Logger value) {
        logger = value;
    }

    public static Logger getLogger() {
        return logger;
    }

    public static void setIdConverter(IdConverter value) {
        idConverter = value;
    }

    public static IdConverter getIdConverter() {
        return idConverter;
    }

    public static IdConverter idConverter() {
        return idConverter;
    }

    public static IdConverter getIdCodec() {
        return idConverter;
    }

    /** The library that holds the database driver class, for error messages. */
    public static String libraryName(String driverClass) {
        return driverClass;
    }
}
