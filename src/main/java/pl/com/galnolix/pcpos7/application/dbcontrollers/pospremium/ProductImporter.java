package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.HashMap;
import java.util.Map;

import unnamed.DataExchangeException;
import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.DbSessionFactory;
import unnamed.IdConverter;
import unnamed.Logger;
import unnamed.ObjectId;
import unnamed.ResultCursor;
import unnamed.TaskResult;

/**
 * The import of products sent from a remote system into the POS database: each record is written
 * by a ProductImportTask and, with stock import on and a store given, its StockQuantity goes into
 * the store's stock. Products are known by their external id (the external form of ProductId,
 * productMap) and by their default barcode (altProductMap). Its helpers (CardInfo, KeyedEntry,
 * PriceComparator) are built with the importer as their owner.
 */
class ProductImporter {

    /** A product the import knows. */
    static final class ProductEntry {

        private final ObjectId productId;

        ProductEntry(ObjectId productId) {
            this.productId = productId;
        }

        ObjectId getProductId() {
            return productId;
        }
    }

    final Map<String, ProductEntry> productMap = new HashMap<>();
    final Map<String, ProductEntry> altProductMap = new HashMap<>();
    final Map<String, Object> extraMap = new HashMap<>();
    final boolean importStock;
    final ObjectId storeId;
    private final DbConnection connection;
    private final Logger logger;

    ProductImporter(DbConnection connection, boolean importStock, ObjectId storeId, Logger logger) {
        this.connection = connection;
        this.importStock = importStock;
        this.storeId = storeId;
        this.logger = logger;
        IdConverter converter = getSettings();
        ResultCursor products = DbSessionFactory.query(connection, "SELECT ProductId, DefaultBarcode FROM Product",
                null, null, false);
        try {
            while (products.next()) {
                DataRecord product = products.getRecord();
                ProductEntry entry = new ProductEntry(converter.toId(product.getInt("ProductId")));
                productMap.put(String.valueOf(converter.toExternalId(product.getInt("ProductId"))), entry);
                if (product.hasValue("DefaultBarcode")) {
                    altProductMap.put(product.getString("DefaultBarcode"), entry);
                }
            }
        } finally {
            products.close();
        }
    }

    /** Writes the record's product (and its stock); the result says whether it was written. */
    TaskResult importProduct(DataRecord record) throws DataExchangeException {
        return (TaskResult) new ProductImportTask(this, record, null, null, null, false).execute();
    }

    DbConnection getConnection() {
        return connection;
    }

    /** The converter of product ids. */
    IdConverter getSettings() {
        return ApplicationContext.getIdConverter();
    }

    /** The converter of store ids. */
    IdConverter getStockSettings() {
        return ApplicationContext.getIdConverter();
    }

    /** The log the product writes report to. */
    Logger getOptions() {
        return logger;
    }
}
