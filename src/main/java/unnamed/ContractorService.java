package unnamed;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import pl.com.galnolix.pos72db.CustomerDbFactory;

/**
 * The customers (contractors) of the POS database in a customer buffer: the active customers with
 * their cards and licence plates as CustomerDbFactory reads them. The customers the buffer finds are
 * the ones it loaded.
 */
public class ContractorService implements CustomerProvider, RecordConverter {

    private final DbConnection connection;
    private final IdConverter ids;
    private final Logger logger;
    private final CustomerBuffer buffer;
    private final Map<ObjectId, CustomerRecord> customers = new ConcurrentHashMap<ObjectId, CustomerRecord>();

    public ContractorService(DbConnection connection, IdConverter ids, Logger logger) {
        this.connection = connection;
        this.ids = ids;
        this.logger = logger;
        buffer = new CustomerBuffer(logger, null, this, this);
    }

    /** Reads the customers into the buffer; a failed read is logged and leaves the buffer empty. */
    public void load() {
        ResultCursor cursor;
        try {
            cursor = CustomerDbFactory.selectCustomersForSync(true, false, unclosed(), ids);
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Błąd odczytu kontrahentów: " + e.getMessage(), e);
            cursor = new ResultCursor(new ArrayList<DataRecord>());
        }
        buffer.load(cursor, true);
    }

    /**
     * The shared connection as selectCustomersForSync gets it: that read closes the connection it is
     * given, and the other loads and the login go on using this one.
     */
    private DbConnection unclosed() {
        return new DbConnection(connection.getJdbcConnection(), connection.getDescription()) {
            @Override
            public void close() {
            }
        };
    }

    public void setLoadCallback(LoadCallback callback) {
        buffer.registerLoadCallback(callback);
    }

    public CustomerTable getCustomers() {
        return buffer;
    }

    @Override
    public CustomerRecord getCustomer(DataRecord record) {
        CustomerRecord customer = new CustomerRecord(record, ids);
        customers.put(customer.getId(), customer);
        return customer;
    }

    @Override
    public CustomerRecord convert(ObjectId id) throws CustomerException {
        CustomerRecord customer = customers.get(id);
        if (customer == null) {
            throw new CustomerException("Brak klienta o identyfikatorze " + id);
        }
        return customer;
    }
}
