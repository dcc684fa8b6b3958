package unnamed;

/** A hose of a dispenser; its number is the dispenser's. */
public class Hose {

    private final int id;
    private final int number;
    private final String hoseCode;
    private final String fuelBarcode;

    public Hose(int number, String hoseCode, String fuelBarcode) {
        this(0, number, hoseCode, fuelBarcode);
    }

    /** A hose known to the station by its id. */
    public Hose(int id, int number, String hoseCode, String fuelBarcode) {
        this.id = id;
        this.number = number;
        this.hoseCode = hoseCode;
        this.fuelBarcode = fuelBarcode;
    }

    public int getId() {
        return id;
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
