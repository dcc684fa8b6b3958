package unnamed;

/** A hose of a dispenser; its number is the dispenser's. */
public class Hose {

    private final int number;
    private final String hoseCode;
    private final String fuelBarcode;

    public Hose(int number, String hoseCode, String fuelBarcode) {
        this.number = number;
        this.hoseCode = hoseCode;
        this.fuelBarcode = fuelBarcode;
    }

    public int getNumber() {
        return number;
    }

    public String getHoseCode() {
        return hoseCode;
    }

    public String getFuelBarcode() {
        return fuelBarcode;
    }
}
