/*
 * Mutable data holder whose public fields start as empty strings, empty byte arrays or zero, not
 * null.
 */
package unnamed;

public class PayloadRecord {
    public String title = "";
    public int major = 0;
    public int minor = 0;
    public String description; 
    public byte[] payload;
    public String kind = "";
    public byte[] extra;
    public String note = "";

    /**
     * Sets the two arrays and description here, not at their declarations, so both paths give the
     * same empty start.
     */
    public PayloadRecord() {
        this.payload = new byte[0];
        this.extra = new byte[0];
        this.description = "";
    }
}
