package unnamed;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.DocumentLoader;

/** The products of the POS database with their barcodes and VAT rates (DocumentLoader records, by ProductId). */
public class ProductService extends RecordCache {

    private final DbConnection connection;
    private final IdConverter ids;

    public ProductService(DbConnection connection, IdConverter ids, Logger logger) {
        super("ProductId", logger);
        this.connection = connection;
        this.ids = ids;
    }

    @Override
    protected ResultCursor read() {
        return DocumentLoader.readProductsFrom(ids, connection, ids.toId(0), false, null, false, false, false);
    }

    /** The ids of the products with this code among their barcodes, or as their default barcode. */
    public ObjectId[] findIdsByCode(String code) {
        List<ObjectId> found = new ArrayList<ObjectId>();
        for (DataRecord product : getRecords()) {
            boolean match = code.equals(product.getString("DefaultBarcode"));
            RecordList barcodes = product.getList("Barcodes");
            for (int i = 0; i < barcodes.size() && !match; i++) {
                match = code.equals(((DataRecord) barcodes.get(i)).getString("Code"));
            }
            if (match) {
                found.add(product.getId("ProductId"));
            }
        }
        return found.toArray(new ObjectId[found.size()]);
    }
}
