package pl.com.galnolix.pos72db;

import unnamed.ConfigException;
import unnamed.DateSource;
import unnamed.DbConnection;
import unnamed.DbSessionFactory;
import unnamed.QueryException;

/** The elements of the gastronomic sets (table GastroElement); they change with their set product. */
public final class GastroElementDb {

    private GastroElementDb() {
    }

    /** The number of elements whose set product (Product.LastUpdate) changed at or after the date. */
    public static int countSinceLastUpdate(DbConnection c, DateSource since) throws ConfigException {
        try {
            return DbSessionFactory.findFirst(c, "SELECT COUNT(*) AS Ile FROM GastroElement JOIN Product"
                    + " ON GastroElement.GastroSetProductId = Product.ProductId WHERE Product.LastUpdate >= ?",
                    DbSessionFactory.params(since), null, false).getInt("Ile");
        } catch (QueryException e) {
            throw new ConfigException("[GastroElementDb.countSinceLastUpdate]" + c.getConnectionInfo()
                    + " Wystąpił błąd przy odczycie ilości elementów zestawów", e);
        }
    }
}
