package pl.com.galnolix.pcpos7.application.main;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.com.galnolix.pos72db.CustomerDbFactory;
import standin.PosServer;
import unnamed.AppContext;
import unnamed.ContractorService;
import unnamed.CurrencyService;
import unnamed.DataCacheLoader;
import unnamed.DbConnection;
import unnamed.IdConverter;
import unnamed.IdSequenceFactory;
import unnamed.Logger;
import unnamed.LoggerFactory;
import unnamed.PosToServerClient;
import unnamed.ProductService;
import unnamed.ProgressTask;

/**
 * The POS program: opens the POS database that conf/pcpos7.conf names, starts loading the
 * currencies, products and customers in the background, logs the operator in on the POS server
 * and waits for the three caches.
 */
public class PosApplication implements AppContext {

    private static PosApplication instance;

    private final CurrencyService currencyService;
    private final ProductService productService;
    private final ContractorService contractorService;

    /** The application over this database, from now on the one getInstance gives. */
    public PosApplication(DbConnection database, IdConverter ids, Logger logger) {
        currencyService = new CurrencyService(database, ids, logger);
        productService = new ProductService(database, ids, logger);
        contractorService = new ContractorService(database, ids, logger);
        instance = this;
    }

    public static PosApplication getInstance() {
        return instance;
    }

    public CurrencyService getCurrencyService() {
        return currencyService;
    }

    public ProductService getProductService() {
        return productService;
    }

    public ContractorService getContractorService() {
        return contractorService;
    }

    /** Without a screen the wait is shown by its title alone. */
    @Override
    public ProgressTask createProgressTask(String title, int max, boolean indeterminate, boolean modal,
            boolean cancelable, boolean closable) {
        return new ProgressTask(title);
    }

    /**
     * Starts the program on the POS database for the operator: the caches load one after another
     * in the background while the operator logs in; after the login they are waited for. A refused
     * login is the exception checkLoginResult throws.
     */
    public static PosApplication start(DbConnection database, String login, String password) throws Exception {
        IdConverter ids = IdSequenceFactory.getConverter();
        CustomerDbFactory.setIdMapper(ids);
        PosApplication application = new PosApplication(database, ids, LoggerFactory.getRootLogger());

        ExecutorService loader = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "cache");
            thread.setDaemon(true);
            return thread;
        });
        loader.execute(application.currencyService::load);
        loader.execute(application.productService::load);
        loader.execute(application.contractorService::load);
        loader.shutdown();

        DataCacheLoader cacheLoader = DataCacheLoader.getInstance(application);
        cacheLoader.setCredentials(login, password);
        new PosToServerClient(new PosServer(database)).login(cacheLoader);
        cacheLoader.checkLoginResult();
        return application;
    }

    /** Arguments: the operator's login and password. */
    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("Użycie: PosApplication <login> <hasło>");
            return;
        }
        try {
            PosApplication application = start(DatabaseSettings.getConnection(), args[0], args[1]);
            System.out.println("Zalogowano: " + DataCacheLoader.getInstance(application).getSession().getLogin());
            System.out.println("Waluty: " + application.currencyService.getRecords().size());
            System.out.println("Towary: " + application.productService.getRecords().size());
            System.out.println("Kontrahenci: " + application.contractorService.getCustomers().getRowCount());
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }
}
