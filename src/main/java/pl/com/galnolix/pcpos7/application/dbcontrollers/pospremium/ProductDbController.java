package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.DbConnection;
import unnamed.IdConverter;
import unnamed.NamedQueryHelper;
import unnamed.ObjectId;

/** Writes of the products of the POS database. */
public final class ProductDbController {

    private ProductDbController() {
    }

    /** Stamps the product as changed (LastUpdate), so that its stock is read again. */
    public static void markStockChanged(IdConverter idConverter, ObjectId productId, DbConnection c, boolean close) {
        try {
            NamedQueryHelper.execute(c, "UPDATE Product SET LastUpdate = getdate() WHERE ProductId = :ProductId",
                    NamedQueryHelper.paramsOf("ProductId", idConverter.toDbId(productId)), "", false);
        } finally {
            if (close) {
                c.close();
            }
        }
    }
}
