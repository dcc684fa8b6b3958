package unnamed;

import java.util.Date;

/**
 * A record as the operator library reads it: a DataRecord whose dates are CalendarDates and whose
 * list fields come as ReceiptArrays of DbRecords.
 */
public interface DbRecord extends DataRecord {

    /** The record as a DbRecord: itself, or a copy of its fields. */
    static DbRecord of(DataRecord record) {
        return record == null || record instanceof DbRecord ? (DbRecord) record : new Copy(record);
    }

    @Override
    default CalendarDate getDate(String name) {
        Date d = DataRecord.super.getDate(name);
        return d == null || d instanceof CalendarDate ? (CalendarDate) d : new CalendarDate(d.getTime());
    }

    default ReceiptArray getArray(String name) {
        RecordList list = getList(name);
        ReceiptArray array = new ReceiptArray();
        for (int i = 0; list != null && i < list.size(); i++) {
            array.add(of((DataRecord) list.get(i)));
        }
        return array;
    }

    /** The fields of another record, copied. */
    final class Copy extends DataMap implements DbRecord {

        Copy(DataRecord record) {
            super(record);
        }
    }
}
