package unnamed;

/** A tank's volume table: quantities at fuel levels, in rising level order. */
public class TankVolumeTable {

    private final int tankNumber;
    private final TankVolumeEntry[] entries;

    public TankVolumeTable(int tankNumber, TankVolumeEntry[] entries) {
        this.tankNumber = tankNumber;
        this.entries = entries;
    }

    public int getTankNumber() {
        return tankNumber;
    }

    public TankVolumeEntry[] getEntries() {
        return entries;
    }

    /** The quantity at the level: between two points on the straight line, past the ends the end's. */
    public Amount getQuantity(int levelMm) {
        if (entries.length == 0) {
            return AmountFactory.ZERO;
        }
        TankVolumeEntry below = entries[0];
        for (TankVolumeEntry entry : entries) {
            if (entry.getLevelMm() >= levelMm) {
                if (entry.getLevelMm() == levelMm || levelMm < below.getLevelMm() || entry == below) {
                    return entry.getQuantity();
                }
                Amount rise = entry.getQuantity().subtract(below.getQuantity());
                return below.getQuantity().add(rise.multiply(AmountFactory.of(levelMm - below.getLevelMm()))
                        .divide(AmountFactory.of(entry.getLevelMm() - below.getLevelMm()), 3));
            }
            below = entry;
        }
        return below.getQuantity();
    }
}
