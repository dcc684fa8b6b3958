package unnamed;

/** The FieldType constants under the name PosRepository uses. */
public final class ValueType {

    public static final FieldType STRUCT = FieldType.STRUCT;

    private ValueType() {
    }
}
