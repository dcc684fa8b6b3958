/*
 * Creates a file logger under the configured working directory and writes a start banner with the
 * JVM version and the operating system. A missing config key, a failed directory creation or a
 * failed logger build each end construction with a plain Exception carrying a Polish message.
 * getLogger returns the logger made in the constructor.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.io.File;
import java.util.logging.Level;

import unnamed.Logger;
import unnamed.LoggerException;
import unnamed.LoggerFactory;
import unnamed.MissingParamException;

class RepairLogger {
    final NaprawaPowiazanWplat1 app;
    private Logger logger;

    public RepairLogger(NaprawaPowiazanWplat1 app) throws Exception {
        this.app = app;
        logger = null;
        try {
            // poziom logowania
            Level level = Level.FINE;
            String logDirPath = app.context.getConfig().getString("LocalResources", "WorkingDir") + "/log/ACME - Program Naprawczy POS";
            // The result of mkdir is ignored, so a directory that already exists does not stop
            // construction.
            new File(logDirPath).mkdir();
            logger = LoggerFactory.create("pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72.log", logDirPath + File.separator + "logfile", 1048576, 32, level);
            logger.log(Level.INFO, "--------------------------------------------------------------------------------");
            logger.log(Level.INFO, "Rozpoczęcie pracy programu <ACME - Program Naprawczy POS>");
            logger.log(Level.INFO, "Wersja JVM: " + System.getProperty("java.version"));
            logger.log(Level.INFO, "System operacyjny: " + System.getProperty("os.name") + " " + System.getProperty("os.arch"));
        } catch (MissingParamException ex) {
            // Each handler replaces the original exception with a new one and keeps no cause, only
            // a fixed message.
            throw new Exception("[Logger] Brak parametru w pliku konfiguracyjnym");
        } catch (SecurityException ex) {
            throw new Exception("[Logger] Nie powiodło się założenie katalogu dla logów");
        } catch (LoggerException ex) {
            throw new Exception("[Logger] Nie powiodło się utworzenie obiektu loggera");
        }
    }

    public Logger getLogger() {
        return logger;
    }
}
