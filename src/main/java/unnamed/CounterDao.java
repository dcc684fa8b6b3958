package unnamed;

import java.util.ArrayList;

/** Document number counters (table Licznik) per document kind and warehouse. */
public final class CounterDao {

    private CounterDao() {
    }

    /**
     * The counter's format, counter and countermag; with next, both counters are first moved on
     * by one. DataAccessException when the kind and warehouse have no counter.
     */
    public static DataRecord readCounter(DbConnection connection, int docKind, int magId, boolean next, boolean close) {
        try {
            ArrayList<SqlParameter> params = NamedQueryHelper.paramsOf("TypDok", docKind);
            params.add(NamedQueryHelper.param("MagId", magId));
            if (next) {
                NamedQueryHelper.execute(connection, "UPDATE Licznik SET Licznik = Licznik + 1, LicznikMag = LicznikMag + 1"
                        + " WHERE TypDok = :TypDok AND MagId = :MagId", params, "", false);
            }
            DataRecord counter = NamedQueryHelper.findFirst(connection, "SELECT Format AS format, Licznik AS counter,"
                    + " LicznikMag AS countermag FROM Licznik WHERE TypDok = :TypDok AND MagId = :MagId", params, null, false);
            if (counter == null) {
                throw new DataAccessException("Brak licznika dokumentów " + docKind + " magazynu " + magId);
            }
            return counter;
        } finally {
            if (close) {
                connection.close();
            }
        }
    }

    /** readCounter under the name the numbering worker gives it. */
    public static DataRecord findCounter(DbConnection connection, int docKind, int magId, boolean next, boolean close) {
        return readCounter(connection, docKind, magId, next, close);
    }

    /** Sets the counter; DataAccessException when the kind and warehouse have none. */
    public static void writeCounter(DbConnection connection, int docKind, int magId, int counter, boolean close) {
        try {
            ArrayList<SqlParameter> params = NamedQueryHelper.paramsOf("TypDok", docKind);
            params.add(NamedQueryHelper.param("MagId", magId));
            params.add(NamedQueryHelper.param("Licznik", counter));
            if (NamedQueryHelper.execute(connection, "UPDATE Licznik SET Licznik = :Licznik WHERE TypDok = :TypDok"
                    + " AND MagId = :MagId", params, "", false) == 0) {
                throw new DataAccessException("Brak licznika dokumentów " + docKind + " magazynu " + magId);
            }
        } finally {
            if (close) {
                connection.close();
            }
        }
    }

    public static String formatNumber(String format, DocumentNumberFormat parts) {
        return parts.format(format);
    }
}
