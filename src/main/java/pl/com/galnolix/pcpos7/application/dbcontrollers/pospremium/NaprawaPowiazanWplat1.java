package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.DbRequest;

/**
 * The POS repair program for the links of payments ("Program Naprawczy POS"): started with its
 * settings file, it loads it and opens its log (RepairLogger, in [LocalResources] WorkingDir).
 */
public class NaprawaPowiazanWplat1 {

    /** The program's settings, as its parts read them. */
    static final class Context {

        private final DbRequest config;

        Context(String configFile) {
            config = DbRequest.load(configFile, "LocalResources", "UserConfigPath");
        }

        DbRequest getConfig() {
            return config;
        }
    }

    final Context context;
    final RepairLogger logger;

    NaprawaPowiazanWplat1(String configFile) throws Exception {
        context = new Context(configFile);
        logger = new RepairLogger(this);
    }

    public static void main(String[] args) {
        try {
            if (args.length == 1) {
                new NaprawaPowiazanWplat1(args[0]);
            } else {
                System.out.println("Oczekiwany parametr z nazwą pliku konfiguracyjnego");
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
