package unnamed;

import java.util.ArrayList;
import java.util.List;

/** ResultCursor as PosRepository names it. */
public class RecordCursor extends ResultCursor {

    public RecordCursor(List<? extends DataRecord> records) {
        super(records);
    }

    /** The records of the cursor (from where it stands) in a RecordCursor. */
    static RecordCursor of(ResultCursor cursor) {
        List<DataRecord> records = new ArrayList<>();
        while (cursor.next()) {
            records.add(cursor.getRecord());
        }
        return new RecordCursor(records);
    }
}
