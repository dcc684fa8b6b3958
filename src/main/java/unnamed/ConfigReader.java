package unnamed;

/** Reads program parameters of the back-office database (table Parametry). */
public final class ConfigReader {

    private ConfigReader() {
    }

    /**
     * The value of the parameter in force today: of this shop (the highest SklepId) before the
     * one for every shop (0). DataAccessException when the database has none.
     */
    public static String readValue(DbConnection connection, ConfigKey key) {
        java.util.ArrayList<SqlParameter> params = NamedQueryHelper.paramsOf("ParId", key.ordinal());
        params.add(NamedQueryHelper.param("Dzis", DateUtils.now()));
        DataRecord value = NamedQueryHelper.findFirst(connection, "SELECT Wartosc FROM Parametry WHERE ParId = :ParId"
                + " AND (OdDnia IS NULL OR OdDnia <= :Dzis) ORDER BY SklepId DESC, OdDnia DESC", params, null, false);
        if (value == null) {
            throw new DataAccessException("Brak parametru " + key);
        }
        return value.getString("Wartosc");
    }
}
