package unnamed;

/** The records of a DbRecord's list field (DbRecord.getArray), each itself a DbRecord. */
public class ReceiptArray extends DataList {

    public ReceiptArray() {
        super(FieldType.STRUCT);
    }
}
