package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Date and time as text. */
public final class DateTimeUtils {

    private DateTimeUtils() {
    }

    /** Now, as yyyy-MM-dd HH:mm:ss. */
    public static String currentTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
