package unnamed;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One section of the settings (a device's or a service's), with the values the program sets over
 * it. Keys are matched without regard to case.
 */
public class PrinterConfig {

    private final DbRequest request;
    private final String section;
    private final Map<String, String> values = new HashMap<>();

    /** The section of the settings; a null request gives an empty section. */
    public PrinterConfig(DbRequest request, String section) {
        this.request = request;
        this.section = section;
    }

    public String getName() {
        return section;
    }

    /** The value; ConfigParamException when the section has none. */
    public String get(String key) {
        String value = getString(key, null);
        if (value == null) {
            throw new ConfigParamException("Brak parametru [" + section + "] " + key);
        }
        return value;
    }

    public String getString(String key, String defaultValue) {
        String value = values.get(key.toLowerCase(Locale.ROOT));
        if (value != null) {
            return value;
        }
        return request == null ? defaultValue : request.getString(section, key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        String value = getString(key, null);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ConfigException("Parametr [" + section + "] " + key + " nie jest liczbą: " + value, e);
        }
    }

    public void set(String key, String value) {
        values.put(key.toLowerCase(Locale.ROOT), value);
    }

    public void set(String key, int value) {
        set(key, String.valueOf(value));
    }
}
