package unnamed;

/** A column type; bound as a query value it stands for a NULL of that type. */
public enum SqlType {
    STRING
}
