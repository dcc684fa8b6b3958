package unnamed;

import java.util.ArrayList;
import java.util.List;

/** A RecordList whose elements are of one field type (STRUCT: records). */
public class DataList implements RecordList {

    private final FieldType elementType;
    private final List<Object> elements = new ArrayList<>();

    public DataList(FieldType elementType) {
        this.elementType = elementType;
    }

    /** Adds an element; a STRUCT list takes only records. */
    public DataList add(Object element) {
        if (elementType == FieldType.STRUCT && !(element instanceof DataRecord)) {
            throw new DataAccessException("Element listy musi być rekordem: " + element);
        }
        elements.add(element);
        return this;
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public Object get(int index) {
        return elements.get(index);
    }

    @Override
    public String toString() {
        return elements.toString();
    }
}
