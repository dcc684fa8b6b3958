package unnamed;

/** The kind of data a ResourceHandle holds. */
public enum HandleType {
    UdrStruct, UdrClosableIterator
}
