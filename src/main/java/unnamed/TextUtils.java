package unnamed;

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
}
