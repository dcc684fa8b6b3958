package unnamed;

import java.util.logging.Level;

import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;

/** A fiscal printer on a serial port: its settings, log and port. */
abstract class SerialFiscalPrinter {

    protected final PrinterConfig config;
    protected final PrinterConfig storedConfig;
    protected final Logger logger;
    protected final ISerialPort connection;

    SerialFiscalPrinter(final PrinterConfig config, final PrinterConfig storedConfig, final Logger log, final ISerialPort port) {
        this.config = config;
        this.storedConfig = storedConfig;
        this.logger = log;
        this.connection = port;
    }

    /** Reads and drops what the printer has sent and nobody read. */
    protected void clearInput() {
        final int timeout = connection.getTimeout();
        connection.setTimeout(50);
        try {
            do {
                connection.readByte();
            } while (connection.getLastReadCount() > 0);
        } catch (ESerialPortException e) {
            logger.log(Level.WARNING, "Błąd odczytu z portu drukarki", e);
        } finally {
            connection.setTimeout(timeout);
        }
    }

    /**
     * A frame of the ESC P protocol: the command (beginning with ESC P), its check code (255 xor
     * the command's bytes after ESC P, 2 hex digits) and ESC \.
     */
    protected String frame(final String command) {
        int check = 0xFF;
        for (final byte b : TextUtils.toBytes(command.substring(2))) {
            check ^= b & 0xFF;
        }
        return command + String.format("%02X", check) + "\u001B\\";
    }

    /** Sends a frame that gets no answer, then gives the printer `millis` to carry it out. */
    protected void sendFrame(final String frame, final int millis) {
        try {
            connection.write(TextUtils.toBytes(frame), true);
        } catch (ESerialPortException e) {
            throw new IllegalStateException("Błąd zapisu do portu drukarki: " + e.getMessage(), e);
        }
        TextUtils.sleep(millis);
    }

    /** The receipt options as the lines printed for them, one a line. */
    protected String formatOptions(final ReceiptOption[] opts) {
        final StringBuilder text = new StringBuilder();
        for (final ReceiptOption opt : opts == null ? new ReceiptOption[0] : opts) {
            switch (opt.getType()) {
                case CAR_LICENSE_PLATE:
                    text.append(Messages.getBundle().getString("TFiscalPrinterCombo102.Nr_rejestracyjny_pojazdu_"));
                    break;
                case CAR_MILEAGE:
                    text.append(Messages.getBundle().getString("TFiscalPrinterCombo102.Stan_licznika_pojazdu_"));
                    break;
                case BDO_NUMBER:
                    text.append("BDO ");
                    break;
                case GTU_GROUPS:
                    text.append("GTU ");
                    break;
                default:
                    text.append("Numer zamówienia ");
                    break;
            }
            text.append(opt.getValue()).append('\n');
        }
        return text.toString();
    }
}
