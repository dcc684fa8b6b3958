package unnamed;

import java.util.List;

/** Records read by a query, walked with next() (or hasNext(), which also moves on). */
public class ResultCursor {

    private final List<? extends DataRecord> records;
    private int position = -1;
    private boolean closed;

    public ResultCursor(List<? extends DataRecord> records) {
        this.records = records;
    }

    /** Moves to the next record; false past the last one. */
    public boolean next() {
        if (closed || position >= records.size()) {
            return false;
        }
        position++;
        return position < records.size();
    }

    public boolean hasNext() {
        return next();
    }

    public DataRecord getRecord() {
        if (position < 0 || position >= records.size()) {
            throw new DataAccessException("Kursor nie stoi na rekordzie");
        }
        return records.get(position);
    }

    public DataRecord getRow() {
        return getRecord();
    }

    public DataRecord getCurrent() {
        return getRecord();
    }

    public DataRecord current() {
        return getRecord();
    }

    public DataRecord read() {
        return getRecord();
    }

    public int size() {
        return records.size();
    }

    public void close() {
        closed = true;
    }
}
