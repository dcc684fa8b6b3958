package unnamed;

/** A tank change the station server reports. */
public class TankInfo {
}
