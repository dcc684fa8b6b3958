package pl.com.galnolix.petrol.pcmclient;

/** What the client is asked to do (-cmd). */
enum Command {
    /** Read the station's data into the output file. */
    TOT,
    /** Set a tank's density. */
    PRGDENSITY
}
