package unnamed;

/** A value bound to a query: by index for '?' SQL, by name for ':name' SQL. */
public class SqlParameter {

    private final int index;
    private final String name;
    private final Object value;

    public SqlParameter(int index, Object value) {
        this(index, null, value);
    }

    protected SqlParameter(int index, String name, Object value) {
        this.index = index;
        this.name = name;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return (name != null ? ":" + name : String.valueOf(index)) + "=" + value;
    }
}
