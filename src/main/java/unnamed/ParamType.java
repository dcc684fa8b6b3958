package unnamed;

/** The value type of a ConfigParam. */
public enum ParamType {
    vt_String, vt_Integer
}
