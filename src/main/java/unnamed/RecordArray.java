package unnamed;

/** DataList as PosRepository names it. */
public class RecordArray extends DataList {

    public RecordArray(FieldType elementType) {
        super(elementType);
    }
}
