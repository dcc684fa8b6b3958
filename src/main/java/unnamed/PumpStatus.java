package unnamed;

/** The state of a pump of the station. */
public class PumpStatus {
}
