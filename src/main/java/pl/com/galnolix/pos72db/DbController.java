package pl.com.galnolix.pos72db;

import java.util.logging.Logger;

import unnamed.Amount;
import unnamed.ObjectId;

/** Base of the POS database controllers: the log of the stock changes they make. */
public class DbController {

    private static final Logger STOCK_LOG = Logger.getLogger("pos72db.stock");

    /** Logs that source changed the stock of the product in the store from before to after. */
    protected static void logStockChange(String source, ObjectId storeId, ObjectId productId, Amount before,
            Amount after) {
        STOCK_LOG.info(source + ": magazyn " + storeId + ", towar " + productId + ": " + before + " -> " + after);
    }
}
