/*
 * Holds a dispenser's number, status text and hose array, all set once in the constructor and read
 * back through getters.
 */
package unnamed;

/** A dispenser, its state and hoses. */
public class Dispenser {

    private final int number;
    private final String status;
    private final Hose[] hoses;

    public Dispenser(int number, String status, Hose[] hoses) {
        this.number = number;
        this.status = status;
        this.hoses = hoses;
    }

    public int getNumber() {
        return number;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Returns the constructor's array reference itself, not a copy.
     */
    public Hose[] getHoses() {
        return hoses;
    }
}
