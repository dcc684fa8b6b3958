package unnamed;

/** Volumes computed from the tanks' volume tables. */
public final class TankVolumes {

    private TankVolumes() {
    }

    /**
     * The free volume up to the alarm level: the table's quantity at the alarm level less the fuel
     * in the tank (measured, or from the table at the fuel level); zero when there is no table.
     */
    public static Amount compute(Tank tank, TankState state, TankVolumeTable[] tables) {
        for (TankVolumeTable table : tables) {
            if (table.getTankNumber() == tank.getTankNumber()) {
                Amount fuel = state.isFuelQuantityPresent() ? state.getFuelQuantity() : table.getQuantity(state.getFuelLevelMm());
                Amount free = table.getQuantity(state.getDensityLevel()).subtract(fuel);
                return free.signum() > 0 ? free : AmountFactory.ZERO;
            }
        }
        return AmountFactory.ZERO;
    }
}
