package unnamed;

/** One setting of a service: key, type, label, default and the allowed range of a number. */
public class ConfigParam {

    final String name;
    final ParamType type;
    final String label;
    final String defaultValue;
    final int min;
    final int max;

    ConfigParam(String name, ParamType type, String label, String defaultValue, int min, int max) {
        this.name = name;
        this.type = type;
        this.label = label;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }
}
