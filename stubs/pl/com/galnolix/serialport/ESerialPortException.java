package pl.com.galnolix.serialport;

/** Stand-in for the maker's serial port library: reading or writing the port failed. */
public class ESerialPortException extends Exception {

    public ESerialPortException(String message) {
        super(message);
    }
}
