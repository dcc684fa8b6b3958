package unnamed;

/** A list of records (or of plain values). */
public interface RecordList {

    int size();

    Object get(int index);
}
