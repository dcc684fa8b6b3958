package unnamed;

/** A column of a mapper's record: its index in the row and its field type. */
public class ColumnDefinition extends RowMapper.ColumnSpec {

    public ColumnDefinition(int index, FieldType type) {
        super(index, type);
    }
}
