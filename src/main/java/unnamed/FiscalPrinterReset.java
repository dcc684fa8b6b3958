/*
 * A printer variant whose resetPrinter clears pending input and sends one framed escape sequence
 * with a 2000 wait; formatOptions ignores every option and returns an empty string.
 */
package unnamed;

import pl.com.galnolix.serialport.ISerialPort;

class FiscalPrinterReset extends SerialFiscalPrinter implements ResettablePrinter {

    FiscalPrinterReset(final PrinterConfig config, final PrinterConfig storedConfig, final Logger log, final ISerialPort printerPort) {
        super(config, storedConfig, log, printerPort);
    }

    @Override
    public void resetPrinter() {
        clearInput();

        String cmd = frame("\u001BP0$e");
        sendFrame(cmd, 2000);
    }

    @Override
    protected String formatOptions(final ReceiptOption[] opts) {
        return "";
    }

}
