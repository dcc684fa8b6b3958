package unnamed;

/** What a resource holds while it is in use: a record or a cursor, with its task. */
public interface ResourceHandle {

    DataRecord getStruct();

    ResourceTask getTask();

    void storeStruct(DataRecord struct);

    void waitAndClose(String path, boolean close);

    HandleType getType();
}
