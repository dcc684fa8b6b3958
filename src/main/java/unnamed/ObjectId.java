package unnamed;

import java.util.Arrays;

/**
 * Record identifier: one or more int parts (a POS-qualified id is {posId, id}, a sub-record id
 * {index, parentId}). An id without parts is the "new record" marker.
 */
public class ObjectId implements Comparable<ObjectId>, RecordId, DbId {

    private final int[] parts;

    public ObjectId(int... parts) {
        this.parts = parts == null ? new int[0] : parts.clone();
    }

    public boolean isEmpty() {
        return parts.length == 0;
    }

    public boolean isNew() {
        return isEmpty();
    }

    public boolean isNull() {
        return isEmpty();
    }

    public int[] getParts() {
        return parts.clone();
    }

    /** The local (database) id: the last part. */
    public int intValue() {
        if (isEmpty()) {
            throw new DataAccessException("Identyfikator nowego rekordu nie ma wartości");
        }
        return parts[parts.length - 1];
    }

    public int compare(ObjectId other) {
        return compareTo(other);
    }

    @Override
    public int compareTo(ObjectId other) {
        return Arrays.compare(parts, other.parts);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectId && Arrays.equals(parts, ((ObjectId) o).parts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parts);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int part : parts) {
            sb.append(sb.length() == 0 ? "" : ".").append(part);
        }
        return sb.toString();
    }
}
