package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Text helpers. */
public final class TextUtils {

    private TextUtils() {
    }

    /** The text cut to at most `length` characters; null stays null. */
    public static String truncate(String text, int length) {
        return text == null || text.length() <= length ? text : text.substring(0, length);
    }

    /** The text in pieces of at most `length` characters; an empty text gives no pieces. */
    public static String[] splitByLength(String text, int length) {
        if (text == null || text.isEmpty()) {
            return new String[0];
        }
        String[] parts = new String[(text.length() + length - 1) / length];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = text.substring(i * length, Math.min(text.length(), (i + 1) * length));
        }
        return parts;
    }

    /** Waits the given milliseconds; an interrupt ends the wait early. */
    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The text's lines, each cut into pieces of at most `width` characters; none for null. */
    public static String[] splitLines(String text, int width) {
        List<String> lines = new ArrayList<>();
        if (text != null) {
            for (String line : text.split("\n", -1)) {
                String[] parts = splitByLength(line, width);
                lines.addAll(parts.length == 0 ? List.of("") : List.of(parts));
            }
        }
        return lines.toArray(new String[0]);
    }

    /** The text wrapped at spaces into lines of at most `width` characters; none for a blank text. */
    public static String[] wrapText(String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text == null ? new String[0] : text.trim().split("\\s+")) {
            for (String part : splitByLength(word, width)) {
                if (line.length() > 0 && line.length() + 1 + part.length() > width) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                line.append(line.length() > 0 ? " " : "").append(part);
            }
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines.toArray(new String[0]);
    }

    /** Each line of the text cut to at most `width` characters. */
    public static String truncateLines(String text, int width) {
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n", -1)) {
            lines.add(truncate(line, width));
        }
        return String.join("\n", lines);
    }

    /** The amount in units of 10^-decimals without a decimal point: 12.30 with 2 gives "1230". */
    public static String formatAmount(Amount amount, int decimals) {
        return amount.convert(decimals).format("0");
    }

    /**
     * The body of a printer reply frame STX body # CRC ETX (the last frame in the text), or null
     * when the frame is incomplete or its CRC doesn't match.
     */
    public static String decodeResponse(String frame) {
        StringBuilder bytes = new StringBuilder();
        for (char c : frame.toCharArray()) {
            bytes.append((char) (c & 0xFF));
        }
        String text = bytes.toString();
        int stx = text.lastIndexOf('\u0002');
        int hash = text.lastIndexOf('#');
        if (stx < 0 || hash < stx || !text.endsWith("\u0003")) {
            return null;
        }
        String body = text.substring(stx + 1, hash);
        return text.substring(hash + 1, text.length() - 1).equalsIgnoreCase(PrinterCommand.crc(body)) ? body : null;
    }

    /** The text held in one encoding, held in the other. */
    public static String convert(String text, TextEncoding from, TextEncoding to) {
        return text == null || from == to ? text : to.encode(from.decode(text));
    }

    /** One byte for each char (its low byte): text in a one-byte encoding as the bytes to send. */
    public static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }
}
