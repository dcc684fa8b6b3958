/*
 * Finds the highest DokId in the ten-million block that the date's year owns and returns the next
 * id, reading the year through the default Calendar.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/** Numbers new documents: the year's last two digits, then the year's next number (230000001...). */
public final class DocumentIdGenerator {

    private static final int YEAR = 10_000_000;

    private DocumentIdGenerator() {
    }

    public static Integer nextId(Date date, DbConnection connection, boolean close) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // % and * bind left to right, so 2023 gives 23 * 10,000,000 = 230000000, and the block
        // runs to 239999999.
        int first = c.get(Calendar.YEAR) % 100 * YEAR;
        ArrayList<SqlParameter> params = NamedQueryHelper.paramsOf("Od", first);
        params.add(NamedQueryHelper.param("Do", first + YEAR - 1));
        DataRecord max = NamedQueryHelper.findFirst(connection,
                "SELECT MAX(DokId) AS DokId FROM Dok WHERE DokId BETWEEN :Od AND :Do", params, null, false);
        if (close) {
            connection.close();
        }
        // MAX over an empty block comes back as NULL, hence the fallback to the block's base plus
        // one.
        return max.hasValue("DokId") ? max.getInt("DokId") + 1 : first + 1;
    }
}
