package unnamed;

/** A settings file as the database controllers read it: IniReadException for a missing or bad setting. */
public class IniReader {

    private final DbRequest settings;

    /** The file, with the user's file that [LocalResources] UserConfigPath names over it. */
    public IniReader(String path) {
        settings = DbRequest.load(path, "LocalResources", "UserConfigPath");
    }

    public String getString(String section, String key) throws IniReadException {
        try {
            return settings.get(section, key);
        } catch (ConfigException e) {
            throw new IniReadException(e.getMessage(), e);
        }
    }

    public int getInt(String section, String key) throws IniReadException {
        try {
            return settings.getInt(section, key);
        } catch (ConfigException e) {
            throw new IniReadException(e.getMessage(), e);
        }
    }

    /** The number, or defaultValue when the file has no such setting. */
    public int getIntOrDefault(String section, String key, int defaultValue) {
        String value = settings.getString(section, key, null);
        return value == null ? defaultValue : getInt(section, key);
    }
}
