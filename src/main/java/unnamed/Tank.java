/*
 * Holds a station tank's fixed description, read only through getters. TankVolumes.compute pairs a
 * tank with the volume table of equal tank number and gives zero when none matches.
 */
package unnamed;

/** A fuel tank of the station. */
public class Tank {

    private final String code;
    /**
     * Compared with TankVolumeTable.getTankNumber to pick this tank's volume table.
     */
    private final int tankNumber;
    private final String name;
    private final String fuelBarcode;
    private final boolean enabled;
    private final Amount capacity;

    public Tank(String code, int tankNumber, String name, String fuelBarcode, boolean enabled, Amount capacity) {
        this.code = code;
        this.tankNumber = tankNumber;
        this.name = name;
        this.fuelBarcode = fuelBarcode;
        this.enabled = enabled;
        this.capacity = capacity;
    }

    public String getCode() {
        return code;
    }

    public int getTankNumber() {
        return tankNumber;
    }

    public String getName() {
        return name;
    }

    public String getFuelBarcode() {
        return fuelBarcode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Amount getCapacity() {
        return capacity;
    }
}
