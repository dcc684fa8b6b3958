/*
 * Parses ini-style settings into one map keyed by lowercased section and key, and serves them as
 * strings, lists, ints and booleans. load reads the base file, then a second file named by one of
 * the base file's own keys. The second read writes into the same map, so its keys overwrite the
 * first file's. The required getters throw when a key is missing; the ones that take a default
 * fall back to it.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Settings read from an ini file: [Section] lines and Key=Value lines; ';' and '#' start a
 * comment line. Sections and keys are matched without regard to case.
 */
public class DbRequest {

    private final Map<String, String> values = new HashMap<>();

    /**
     * Reads the file, then the user's file that [userSection] userKey names, if any, whose values
     * take precedence. A Windows path is taken with '/' for '\'.
     */
    public static DbRequest load(String path, String userSection, String userKey) {
        DbRequest request = new DbRequest();
        request.read(path);
        // An empty default makes a missing key skip the second read; a user file that does not
        // exist is skipped too, while a missing base file fails in read.
        String userPath = request.getString(userSection, userKey, "");
        if (!userPath.isEmpty() && file(userPath).isFile()) {
            request.read(userPath);
        }
        return request;
    }

    private static File file(String path) {
        return new File(path.replace('\\', File.separatorChar));
    }

    private static String key(String section, String key) {
        // Joins with a newline so section and key cannot run together: section "Db" and key "Host"
        // give "db\nhost".
        return (section + "\n" + key).toLowerCase(Locale.ROOT);
    }

    private void read(String path) {
        try (BufferedReader in = Files.newBufferedReader(file(path).toPath(), StandardCharsets.UTF_8)) {
            String section = "";
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1).trim();
                } else if (!line.startsWith(";") && !line.startsWith("#") && line.indexOf('=') > 0) {
                    int eq = line.indexOf('=');
                    // Splits at the first '=', so "Url=a=b" stores "a=b"; a repeated key keeps its
                    // last value.
                    values.put(key(section, line.substring(0, eq).trim()), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            // Any read failure, a missing base file included, becomes a ConfigException carrying
            // the path.
            throw new ConfigException("Nie można odczytać pliku konfiguracji", path);
        }
    }

    /** The value; ConfigException when the file has none. */
    public String get(String section, String key) {
        String value = values.get(key(section, key));
        if (value == null) {
            throw new ConfigParamException("Brak parametru [" + section + "] " + key);
        }
        return value;
    }

    public String getString(String section, String key) {
        return get(section, key);
    }

    public String readString(String section, String key) {
        return get(section, key);
    }

    public String getString(String section, String key, String defaultValue) {
        return values.getOrDefault(key(section, key), defaultValue);
    }

    /** A comma-separated value as its parts. */
    public String[] getList(String section, String key, String[] defaultValue) {
        String value = values.get(key(section, key));
        // The regex also drops spaces around commas: "a , b,c" gives a, b, c. An empty value gives
        // one empty string, not the default.
        return value == null ? defaultValue : value.split("\\s*,\\s*");
    }

    public int getInt(String section, String key) {
        String value = get(section, key);
        try {
            // A value such as "12 " cannot reach here with its space, since read trims values, but
            // "12a" fails and is wrapped with the section, key and value.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ConfigException("Parametr [" + section + "] " + key + " nie jest liczbą: " + value, e);
        }
    }

    public int readInt(String section, String key) {
        return getInt(section, key);
    }

    public boolean getBoolean(String section, String key) {
        String value = get(section, key);
        // "true" and "yes" match in any case; any other value, such as "0" or "on", is false, and
        // a missing key throws in get.
        return value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
    }
}
