/*
 * Reads the printers with one Online flag value, ordered by Numer; both public methods run one
 * shared query that takes 1 or 0 and wraps runtime failures in PrinterException.
 */
package unnamed;

/** The PcPos7 printers of the back-office database (table Drukarka): numer and the warehouse magid of each. */
public final class PrinterQueryDao {

    private PrinterQueryDao() {
    }

    public static ResultCursor queryOnline(DbConnection connection, boolean close) throws PrinterException {
        return query(connection, 1, close);
    }

    public static ResultCursor queryOffline(DbConnection connection, boolean close) throws PrinterException {
        return query(connection, 0, close);
    }

    private static ResultCursor query(DbConnection connection, int online, boolean close) throws PrinterException {
        try {
            return DbSessionFactory.query(connection, "SELECT Numer AS numer, MagId AS magid FROM Drukarka"
                    + " WHERE Online = ? ORDER BY Numer", DbSessionFactory.params(online), null, false);
        } catch (RuntimeException e) {
            throw new PrinterException("Nie można odczytać drukarek: " + e.getMessage(), e);
        } finally {
            // This runs whether the query succeeds or fails, so when close is set the connection
            // is closed before the caller gets the cursor.
            if (close) {
                connection.close();
            }
        }
    }
}
