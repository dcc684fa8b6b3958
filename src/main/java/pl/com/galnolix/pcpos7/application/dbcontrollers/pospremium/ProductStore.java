package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.Map;

import pl.com.galnolix.pos72db.WriteMode;
import unnamed.CommitException;
import unnamed.DataExchangeException;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.DbSessionFactory;
import unnamed.IdConverter;
import unnamed.Logger;
import unnamed.ObjectId;
import unnamed.RowMapper;
import unnamed.TaskResult;

/**
 * Writes the products another system sends: a record names its product by ProductExtId and
 * carries the Product columns (DocumentLoader's), IsDeleted and Barcodes ({Code, IsDefault,
 * Multiplier}); a field it lacks is written empty into a new product and kept in an updated one.
 */
final class ProductStore {

    private ProductStore() {
    }

    /**
     * A product known by its external id (productMap) or its default barcode (altProductMap) is
     * updated, when update is set; an unknown one is added and put into productMap, and under its
     * default barcode into altProductMap. startId, endId, extraId, the context and extraMap are
     * taken as the importer passes them; nothing here depends on them. A record without ProductExtId
     * or Name is a failed result; a failed write a DataExchangeException.
     */
    static TaskResult importProduct(DataRecord record, DbConnection connection, IdConverter converter,
            Map<String, ProductImporter.ProductEntry> productMap,
            Map<String, ProductImporter.ProductEntry> altProductMap, ObjectId startId, ObjectId endId,
            ObjectId extraId, PosContext context, boolean update, Logger logger, Map<String, Object> extraMap)
            throws DataExchangeException {
        String ext = record.hasField("ProductExtId") ? record.getString("ProductExtId") : null;
        if (ext == null || ext.isEmpty() || !record.hasValue("Name")) {
            return new TaskResult(false, "Produkt bez ProductExtId lub nazwy: " + record);
        }
        ProductImporter.ProductEntry known = productMap.getOrDefault(ext, altProductMap.get(ext));
        if (known != null && !update) {
            return new TaskResult(true, "Produkt " + ext + " bez zmian");
        }
        DataRecord stored = known == null ? null : DbSessionFactory.findFirst(connection,
                "SELECT * FROM Product WHERE ProductId=?", DbSessionFactory.idParams(known.getProductId(), converter),
                (RowMapper) null, false);
        DataMap product = new DataMap();
        product.put("ProductId", known == null ? new ObjectId() : known.getProductId());
        for (String column : DocumentLoader.COLUMNS) {
            DataRecord source = record.hasField(column) || stored == null ? record : stored;
            product.put(column, source.hasField(column) ? source.getValue(column) : null);
        }
        product.put("IsDeleted", record.hasField("IsDeleted") ? Boolean.TRUE.equals(record.getBoolean("IsDeleted"))
                : stored != null && stored.getInt("IsActive") != 1);
        product.put("Creation", null);
        product.put("LastUpdate", null);
        if (record.hasField("Barcodes")) {
            product.put("Barcodes", record.getList("Barcodes"));
        }
        try {
            DataRecord written = DocumentLoader.writeProduct(product, connection, connection.getIdentityQuery(),
                    WriteMode.NORMAL, false, logger, false);
            if (known == null) {
                ProductImporter.ProductEntry entry = new ProductImporter.ProductEntry(written.getId("ProductId"));
                productMap.put(ext, entry);
                if (product.hasValue("DefaultBarcode")) {
                    altProductMap.put(product.getString("DefaultBarcode"), entry);
                }
            }
            return new TaskResult(true, "Produkt " + ext + " zapisany");
        } catch (CommitException e) {
            throw new DataExchangeException("Nie zapisano produktu " + ext + ": " + e.getMessage(), e);
        }
    }
}
