package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Column names (looked up without regard to case) with their index and type in a row. */
public class ColumnMap {

    private final Map<String, RowMapper.ColumnSpec> columns = new LinkedHashMap<>();
    private final List<String> names = new ArrayList<>();

    public ColumnMap put(String name, RowMapper.ColumnSpec spec) {
        if (columns.put(name.toLowerCase(Locale.ROOT), spec) == null) {
            names.add(name);
        }
        return this;
    }

    public ColumnMap add(String name, RowMapper.ColumnSpec spec) {
        return put(name, spec);
    }

    public ColumnMap add(String name, int index, FieldType type) {
        return put(name, new RowMapper.ColumnSpec(index, type));
    }

    /** The column, or null when there is none of that name. */
    public RowMapper.ColumnSpec get(String name) {
        return columns.get(name.toLowerCase(Locale.ROOT));
    }

    /** Names in the order they were added, as written. */
    public List<String> names() {
        return names;
    }

    public int size() {
        return names.size();
    }
}
