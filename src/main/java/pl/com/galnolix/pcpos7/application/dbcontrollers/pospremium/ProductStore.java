package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.Map;

import pl.com.galnolix.pos72db.WriteMode;
import unnamed.CommitException;
import unnamed.DataExchangeException;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.FieldType;
import unnamed.IdConverter;
import unnamed.Logger;
import unnamed.ObjectId;
import unnamed.TaskResult;

/**
 * Writes the products another system sends: a record names its product by ProductExtId and
 * carries the Product columns (DocumentLoader's), IsDeleted and Barcodes ({Code, IsDefault,
 * Multiplier}); a field it lacks is written empty.
 */
final class ProductStore {

    private ProductStore() {
    }

    /**
     * A product known by its external id (productMap) is updated, when update is set; an unknown
     * one is added and put into productMap. startId, endId, extraId, the context and extraMap are
     * taken as the importer passes them; nothing here depends on them. A record without
     * ProductExtId or Name is a failed result; a failed write a DataExchangeException.
     */
    static TaskResult importProduct(DataRecord record, DbConnection connection, IdConverter converter,
            Map<String, ProductImporter.ProductEntry> productMap, ObjectId startId, ObjectId endId, ObjectId extraId,
            PosContext context, boolean update, Logger logger, Map<String, Object> extraMap)
            throws DataExchangeException {
        String ext = record.hasField("ProductExtId") ? record.getString("ProductExtId") : null;
        if (ext == null || ext.isEmpty() || !record.hasValue("Name")) {
            return new TaskResult(false, "Produkt bez ProductExtId lub nazwy: " + record);
        }
        ProductImporter.ProductEntry known = productMap.get(ext);
        if (known != null && !update) {
            return new TaskResult(true, "Produkt " + ext + " bez zmian");
        }
        DataMap product = new DataMap();
        product.put("ProductId", known == null ? new ObjectId() : known.getProductId());
        for (String column : DocumentLoader.COLUMNS) {
            product.put(column, record.hasField(column) ? record.getValue(column) : null);
        }
        product.put("IsDeleted", record.hasField("IsDeleted") && Boolean.TRUE.equals(record.getBoolean("IsDeleted")));
        product.put("Creation", null);
        product.put("LastUpdate", null);
        product.put("Barcodes", record.hasField("Barcodes") ? record.getList("Barcodes") : new DataList(FieldType.STRUCT));
        try {
            DataRecord written = DocumentLoader.writeProduct(product, connection, connection.getIdentityQuery(),
                    WriteMode.NORMAL, false, logger, false);
            if (known == null) {
                productMap.put(ext, new ProductImporter.ProductEntry(written.getId("ProductId")));
            }
            return new TaskResult(true, "Produkt " + ext + " zapisany");
        } catch (CommitException e) {
            throw new DataExchangeException("Nie zapisano produktu " + ext + ": " + e.getMessage(), e);
        }
    }
}
