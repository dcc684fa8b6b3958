/*
 * Forwards record merging and integer conversion to DataUtils, so callers get exactly DataUtils'
 * results.
 */
package unnamed;

/** DataUtils under the name PosRepository uses. */
public final class RecordUtils {

    private RecordUtils() {
    }

    public static DataRecord merge(DataRecord record, MutableDataRecord changes) {
        return DataUtils.merge(record, changes);
    }

    public static Integer toInteger(Object value) {
        return DataUtils.toInteger(value);
    }
}
