package unnamed;

/** A fuel delivery into a tank, as the tank's probe measured it. */
public class Delivery {

    private final String tankCode;
    private final String fuelBarcode;
    private final DateSource timeBegin;
    private final DateSource timeEnd;
    private final Amount[] values;

    /**
     * values: fuel quantity, fuel quantity at 15 °C, water quantity, temperature and density, each
     * at the beginning and the end, then the fuel sold during the delivery.
     */
    public Delivery(String tankCode, String fuelBarcode, DateSource timeBegin, DateSource timeEnd, Amount... values) {
        this.tankCode = tankCode;
        this.fuelBarcode = fuelBarcode;
        this.timeBegin = timeBegin;
        this.timeEnd = timeEnd;
        this.values = values;
    }

    public String getTankCode() {
        return tankCode;
    }

    public String getFuelBarcode() {
        return fuelBarcode;
    }

    public DateSource getTimeBegin() {
        return timeBegin;
    }

    public DateSource getTimeEnd() {
        return timeEnd;
    }

    public Amount getFuelQuantityBegin() {
        return values[0];
    }

    public Amount getFuelQuantityEnd() {
        return values[1];
    }

    public Amount getFuelQuantity15Begin() {
        return values[2];
    }

    public Amount getFuelQuantity15End() {
        return values[3];
    }

    public Amount getWaterQuantityBegin() {
        return values[4];
    }

    public Amount getWaterQuantityEnd() {
        return values[5];
    }

    public Amount getTemperatureBegin() {
        return values[6];
    }

    public Amount getTemperatureEnd() {
        return values[7];
    }

    public Amount getDensityBegin() {
        return values[8];
    }

    public Amount getDensityEnd() {
        return values[9];
    }

    public Amount getFuelSaleDuringDelivery() {
        return values[10];
    }
}
