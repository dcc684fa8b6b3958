package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * The parts of a document number, put into a counter's format: %P prefix, %N counter, %M
 * warehouse counter, %Y year, %m month, %V '/' and the version (nothing without one).
 */
public class DocumentNumberFormat {

    private String prefix = "";
    private int counter;
    private int magCounter;
    private Date date;
    private Integer version;

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public void setMagCounter(int magCounter) {
        this.magCounter = magCounter;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /** The number the format gives. */
    public String format(String format) {
        Calendar c = Calendar.getInstance();
        c.setTime(date == null ? new Date() : date);
        return format.replace("%P", prefix).replace("%N", String.valueOf(counter))
                .replace("%M", String.valueOf(magCounter)).replace("%Y", String.valueOf(c.get(Calendar.YEAR)))
                .replace("%m", String.format("%02d", c.get(Calendar.MONTH) + 1))
                .replace("%V", version == null ? "" : "/" + version);
    }
}
