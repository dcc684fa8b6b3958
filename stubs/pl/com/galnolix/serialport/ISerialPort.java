package pl.com.galnolix.serialport;

/**
 * Stand-in for the maker's serial port library (served by no registry): a serial port as the
 * printer drivers use it, only the members they call. The device stand-ins implement it.
 */
public interface ISerialPort {

    int getTimeout();

    /** How long readByte waits for a byte, in milliseconds. */
    void setTimeout(int millis);

    void write(byte[] data, boolean flush) throws ESerialPortException;

    /** The next byte; 0 with getLastReadCount() == 0 when none came within the timeout. */
    byte readByte() throws ESerialPortException;

    /** How many bytes the last readByte read: 1, or 0 on a timeout. */
    int getLastReadCount();
}
