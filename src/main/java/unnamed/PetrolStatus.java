package unnamed;

/** The state of the station server the session reports. */
public class PetrolStatus {
}
