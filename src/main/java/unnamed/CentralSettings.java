package unnamed;

import java.util.Arrays;
import java.util.List;

/**
 * What the central database decides for the shops (the "Centrala" setting, a comma-separated
 * list of kinds: Asortymenty, Receptury): its rows of those kinds replace the shops' own.
 * Without the setting it decides none.
 */
public class CentralSettings {

    private final List<String> kinds;

    public CentralSettings() {
        this("");
    }

    public CentralSettings(String setting) {
        kinds = Arrays.asList(setting.trim().split("\\s*,\\s*"));
    }

    public boolean owns(String kind) {
        return kinds.stream().anyMatch(kind::equalsIgnoreCase);
    }
}
