package unnamed;

/** What a tank's probe measures; the is... flags say whether each value was measured. */
public interface TankState {

    String getFuelBarcode();

    String getTankCode();

    int getTankNumber();

    int getFuelLevelMm();

    Amount getFuelQuantity();

    Amount getFuelQuantity15();

    Amount getTemperature();

    int getWaterLevelMm();

    Amount getWaterQuantity();

    /** The free volume up to the alarm level, when the station keeps it. */
    Amount getStoredVolume();

    /** The alarm level in mm. */
    int getDensityLevel();

    boolean isFuelLevelMmPresent();

    boolean isFuelQuantityPresent();

    boolean isFuelQuantity15Present();

    boolean isWaterLevelPresent();

    boolean isWaterQuantityPresent();

    boolean isTemperaturePresent();

    boolean isStoredVolume();
}
