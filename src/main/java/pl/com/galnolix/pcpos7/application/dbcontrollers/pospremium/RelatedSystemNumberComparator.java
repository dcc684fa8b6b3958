/*
 * Orders DataRecords ascending by their integer RelatedSystemNumber field, for sorting through the
 * raw Comparator interface.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.Comparator;

import unnamed.DataAccessException;
import unnamed.DataRecord;

class RelatedSystemNumberComparator implements Comparator
{

    public int compareRecords(DataRecord o1, DataRecord o2)
    {
        try {
            return o1.getInteger("RelatedSystemNumber").compareTo(o2.getInteger("RelatedSystemNumber"));
        } catch (DataAccessException ex) {
            // A read failure is printed and the pair is then treated as equal.
            ex.printStackTrace();
        }
        return 0;
    }

    @Override
    public int compare(Object o1, Object o2)
    {
        return compareRecords((DataRecord) o1, (DataRecord) o2);
    }

}
