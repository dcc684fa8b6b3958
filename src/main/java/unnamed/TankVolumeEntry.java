package unnamed;

/** One point of a tank's volume table: the quantity at a fuel level. */
public class TankVolumeEntry {

    private final int levelMm;
    private final Amount quantity;

    public TankVolumeEntry(int levelMm, Amount quantity) {
        this.levelMm = levelMm;
        this.quantity = quantity;
    }

    public int getLevelMm() {
        return levelMm;
    }

    public Amount getQuantity() {
        return quantity;
    }
}
