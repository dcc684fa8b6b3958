package pl.com.galnolix.pcpos7.application.main;

import java.util.ArrayList;
import java.util.List;

import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.IdConverter;
import unnamed.IdSequenceFactory;
import unnamed.NamedQueryHelper;
import unnamed.ObjectId;
import unnamed.ResultCursor;

/** The products of the POS database (Product, its barcodes and VAT rate) as the program reads them. */
public class ProductService {

    private final DbConnection connection;
    private final IdConverter idConverter = IdSequenceFactory.getConverter();

    public ProductService(DbConnection connection) {
        this.connection = connection;
    }

    /** The products with that code: one of their barcodes or their default barcode, by id. */
    public ObjectId[] findIdsByCode(String code) {
        ResultCursor rows = NamedQueryHelper.query(connection, "SELECT ProductId FROM Barcode WHERE Code = :Code "
                + "UNION SELECT ProductId FROM Product WHERE DefaultBarcode = :Code ORDER BY ProductId",
                NamedQueryHelper.paramsOf("Code", code), null, false);
        List<ObjectId> ids = new ArrayList<>();
        while (rows.next()) {
            ids.add(idConverter.toId(rows.getRecord().getInt("ProductId")));
        }
        return ids.toArray(new ObjectId[0]);
    }

    /** The product's row with its VAT rate (VatRate: a percentage, -1 tax-free), or null. */
    public DataRecord getRecord(ObjectId productId) {
        return NamedQueryHelper.findFirst(connection, "SELECT p.*, v.Value AS VatRate FROM Product p "
                + "LEFT JOIN VatRate v ON v.VatRateId = p.VatRateId WHERE p.ProductId = :ProductId",
                NamedQueryHelper.paramsOf("ProductId", idConverter.toDbId(productId)), null, false);
    }
}
