package unnamed;

/**
 * Stand-in for the link to the petrol station server, whose protocol this code base doesn't show:
 * the session it creates serves the station from the station file that [PetrolService]
 * StationFile names (see StationFileSession).
 */
public final class PetrolSessionFactory {

    private PetrolSessionFactory() {
    }

    public static PetrolSession create(ClientMode mode, PrinterConfig config, Logger logger) {
        return new StationFileSession(config, logger);
    }
}
