package unnamed;

/**
 * A printer command and its frame: STX cmd TAB {name value TAB}... # CRC ETX, where CRC is the
 * CRC-16/XMODEM of cmd...last TAB in 4 hex digits. Parameter values are already in the printer's
 * encoding, one char a byte.
 */
class PrinterCommand {

    private final String body;

    PrinterCommand(SerialFiscalPrinter printer, String command, CommandParam... params) {
        StringBuilder text = new StringBuilder(command).append('\t');
        for (CommandParam param : params) {
            text.append(param.name).append(param.value).append('\t');
        }
        body = text.toString();
    }

    byte[] toBytes() {
        return TextUtils.toBytes("\u0002" + body + "#" + crc(body) + "\u0003");
    }

    @Override
    public String toString() {
        return body.replace('\t', ' ').trim();
    }

    /** CRC-16/XMODEM (polynomial 0x1021, start 0) of the text's bytes, as 4 hex digits. */
    static String crc(String text) {
        int crc = 0;
        for (byte b : TextUtils.toBytes(text)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return String.format("%04x", crc & 0xFFFF);
    }
}
