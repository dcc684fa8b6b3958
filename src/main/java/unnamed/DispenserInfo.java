package unnamed;

/** A dispenser change the station server reports. */
public class DispenserInfo {
}
