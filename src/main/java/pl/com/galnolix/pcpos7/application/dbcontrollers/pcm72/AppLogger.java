/*
 * Creates the repair tool's file logger in a log folder under the configured working directory and
 * records the start of the run; other classes reach the logger through getLogger.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.io.File;
import java.util.logging.Level;

import unnamed.ConfigParamException;
import unnamed.Logger;
import unnamed.LoggerException;
import unnamed.LoggerFactory;

/** The repair tool's log, in [LocalResources] WorkingDir/log/<tool title>. */
class AppLogger {

    private static final String TITLE = "NORTHWIND - Program Naprawczy POS - VAT 0%";

    private final Logger logger;

    AppLogger(NaprawaObrotowOpakowan1 app) throws Exception {
        try {
            // A missing LocalResources WorkingDir entry raises ConfigParamException, which is
            // reported as a missing configuration parameter.
            String logDirPath = app.configLoader.getConfig().getString("LocalResources", "WorkingDir") + "/log/" + TITLE;
            // Creates any missing folders of the path before the logger opens its file there.
            new File(logDirPath).mkdirs();
            logger = LoggerFactory.create("pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72.log",
                    logDirPath + File.separator + "logfile", 1048576, 32, Level.FINE);
            logger.log(Level.INFO, "Rozpoczęcie pracy programu <" + TITLE + ">");
        } catch (ConfigParamException ex) {
            throw new Exception("[Logger] Brak parametru w pliku konfiguracyjnym", ex);
        } catch (LoggerException ex) {
            throw new Exception("[Logger] Nie powiodło się utworzenie obiektu loggera", ex);
        }
    }

    Logger getLogger() {
        return logger;
    }
}
