package unnamed;

/**
 * Turns the rows of a query into records: defineColumns gives the record's columns from the
 * query's, mapRow the record's values from the row's (null: the row gives no record, as when a
 * mapper folds several rows into one). Implementors override one of the names of each
 * (defineColumns or mapColumns); without a mapper the row is taken as it is.
 */
public interface RowMapper {

    /** A column: its index in the row and its field type. */
    class ColumnSpec {

        private final int index;
        private final FieldType type;

        public ColumnSpec(int index, FieldType type) {
            this.index = index;
            this.type = type;
        }

        public int getIndex() {
            return index;
        }

        public int index() {
            return index;
        }

        public FieldType getType() {
            return type;
        }
    }

    default ColumnMap defineColumns(ColumnMap fromDb) {
        return mapColumns(fromDb);
    }

    default ColumnMap mapColumns(ColumnMap fromDb) {
        return defineColumns(fromDb);
    }

    default Object[] mapRow(ColumnMap fromDb, Object[] row) {
        return row;
    }
}
