package unnamed;

/** The cashiers of the back-office database (table Kasjer). */
public final class CashierRepository {

    private CashierRepository() {
    }

    /** The cashier (KasjerId, NrKasjera, Nazwa) of the POS operator, or null. */
    public static DataRecord findCashier(int operatorId, DbConnection connection, boolean close) {
        try {
            return NamedQueryHelper.findFirst(connection, "SELECT * FROM Kasjer WHERE KasjerId = :KasjerId",
                    NamedQueryHelper.paramsOf("KasjerId", operatorId), null, false);
        } finally {
            if (close) {
                connection.close();
            }
        }
    }
}
