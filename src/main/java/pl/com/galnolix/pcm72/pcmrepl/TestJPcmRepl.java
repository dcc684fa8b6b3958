/*
 * Command-line run that copies data from a central database into a shop database. main loads the
 * configuration named by the first argument and sets up the event log. It then opens a
 * CentralReader and a ShopWriter that share that log. Inside one beginImport/endImport pair it
 * exports master data for a fixed workplace, then goods corrections, then contractor corrections.
 * Each cursor-based step writes every record through the writer, closes the cursor in a finally
 * block and prints a count and the elapsed time. config must be loaded before readLogSize or
 * initEventLog runs.
 */
package pl.com.galnolix.pcm72.pcmrepl;

import java.util.logging.Level;

import unnamed.CentralSettings;
import unnamed.ConfigException;
import unnamed.ConfigLoader;
import unnamed.ContractorFields;
import unnamed.DataRecord;
import unnamed.DateUtils;
import unnamed.DbConnectException;
import unnamed.DbRequest;
import unnamed.ExportException;
import unnamed.GoodsFields;
import unnamed.Logger;
import unnamed.LoggerException;
import unnamed.LoggerFactory;
import unnamed.ResultCursor;
import unnamed.StopWatch;
import unnamed.Workplace;

public class TestJPcmRepl {

    /**
     * Shared logger, set by initEventLog and handed to both database endpoints. It stays null if
     * logger setup fails, because main carries on after that failure.
     */
    static Logger eventLog = null;
    /**
     * Loaded configuration, set at the start of main. readLogSize and initEventLog both read from
     * it.
     */
    static DbRequest config = null;

    /**
     * Reads a size (in MiB) and a count, and returns them swapped as {count, size}. Each value
     * falls back to its default on its own: size must be 32 to 512 and count 1 to 64. So "128","5"
     * gives {5, 128}, and "16","3" gives {3, 64}. A list of any other length returns {2, 64}.
     */
    private static int[] readLogSize(String section, String option) {
        int logSize = 64;
        int logCount = 2;
        String[] text = config.getList(section, option, new String[]{String.valueOf(logSize), String.valueOf(logCount)});
        int[] result = new int[]{logCount, logSize};
        if (text.length == 2) {
            // A parse failure keeps the defaults from that point on. If the size parses but the
            // count does not, only the size is taken.
            try {
                result[1] = Integer.parseInt(text[0]);
                result[0] = Integer.parseInt(text[1]);
            } catch (NumberFormatException ex) {
            }
            if (result[1] < 32) {
                result[1] = logSize;
            }
            if (result[1] > 512) {
                result[1] = logSize;
            }
            if (result[0] < 1) {
                result[0] = logCount;
            }
            if (result[0] > 64) {
                result[0] = logCount;
            }
        }
        return result;
    }

    /**
     * Builds the event logger from LocalResources settings. A level name Level.parse rejects falls
     * back to INFO instead of failing, while logger or config errors are printed and rethrown as
     * ConfigException.
     */
    private static void initEventLog() throws ConfigException {
        try {
            String levelText = config.getString("LocalResources", "EventLoggingLevel", "FINER");
            int[] logSizes = readLogSize("LocalResources", "EventLogSize");

            Level logLevel = null;
            try {
                logLevel = Level.parse(levelText);
            } catch (IllegalArgumentException ex) {
                logLevel = Level.INFO;
            }

            // The size is converted from MiB to bytes: 64 gives 67108864. At the 512 ceiling the
            // result is 536870912, which still fits in an int.
            eventLog = LoggerFactory.create("pl.com.galnolix.pcpos.log",
                    config.getString("LocalResources", "EventLogFile"),
                    logSizes[1] * 1024 * 1024,
                    logSizes[0],
                    logLevel);
        } catch (LoggerException ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getMessage(), ex);
        } catch (ConfigException ex) {
            ex.printStackTrace();
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    /**
     * Streams every goods correction for the company into the shop and prints progress every 1000
     * records. The cursor is closed in finally even when a write throws.
     */
    private static void exportGoodsCorrections(int companyId, ShopWriter dest, CentralReader src) throws ExportException {
        int recCount = 0;

        StopWatch sw = DateUtils.newStopWatch();
        sw.start();
        ResultCursor c = src.readGoodsCorrections(companyId);
        try {
            while (c.hasNext()) {
                dest.writeGoodsCorrection(c.read(), true);
                ++recCount;
                if (recCount % 1000 == 0) {
                    System.out.println(recCount + " korekt towarów");
                }
            }
        } finally {
            c.close();
        }
        sw.stop();

        System.out.println("Zapisano korekt towarów: " + recCount + ", w czasie: " + sw.elapsedMillis() + " ms");
    }

    /**
     * Same loop as the goods corrections, applied to contractor corrections.
     */
    private static void exportContractorCorrections(int companyId, ShopWriter dest, CentralReader src) throws ExportException {
        int recCount = 0;

        StopWatch sw = DateUtils.newStopWatch();
        sw.start();
        ResultCursor c = src.readContractorCorrections(companyId);
        try {
            while (c.hasNext()) {
                dest.writeContractorCorrection(c.read());
                ++recCount;
                if (recCount % 1000 == 0) {
                    System.out.println(recCount + " korekt kontrahentów");
                }
            }
        } finally {
            c.close();
        }
        sw.stop();

        System.out.println("Zapisano korekt kontrahentów: " + recCount + ", w czasie: " + sw.elapsedMillis() + " ms");
    }

    /**
     * Exports the master data sections in a fixed order, restarting one StopWatch for each
     * section. Every cursor section closes its cursor in finally. The VAT rate, discount rule and
     * menu template sections move all their records with a single read and a single write call.
     */
    private static void exportMasterData(Workplace workplace, ShopWriter dest, CentralReader src) throws ExportException, DbConnectException {
        int recCount = 0;
        StopWatch sw = DateUtils.newStopWatch();
        // The workplace id is used as the company id for every company-scoped read below.
        int companyId = workplace.getId();

        // Waluty
        recCount = 0;
        sw.start();
        ResultCursor c = src.readCurrencies();
        try {
            while (c.hasNext()) {
                dest.writeCurrency(c.read());
                ++recCount;
            }
        } finally {
            c.close();
        }
        sw.stop();

        System.out.println("Zapisano walut: " + recCount + ", w czasie: " + sw.elapsedMillis() + " ms");

        // Kontrahenci
        recCount = 0;
        sw.start();
        // The settings record is read once, and each key present replaces the default-constructed
        // object. centralSettings is passed to the assortment and recipe writes below.
        DataRecord settings = src.readSettings();
        ContractorFields contractorFields = new ContractorFields();
        if (settings.has("PolaKontr")) {
            contractorFields = new ContractorFields(settings.getString("PolaKontr"));
        }
        CentralSettings centralSettings = new CentralSettings();
        if (settings.has("Centrala")) {
            centralSettings = new CentralSettings(settings.getString("Centrala"));
        }
        GoodsFields goodsFields = new GoodsFields();
        if (settings.has("PolaTow")) {
            goodsFields = new GoodsFields(settings.getString("PolaTow"));
        }
        
        // Contractors are not copied by a cursor loop here. Instead the reader's exportContractors
        // is called with the writer's import code for the contractor import type.
        src.exportContractors(dest.getImportCode(ImportType.KontrahentImport), recCount, companyId, false, false);
        sw.stop();

        System.out.println("Zapisano kontrahentów: " + recCount + ", w czasie: " + sw.elapsedMillis() + " ms");

        // Artykuły
        recCount = 0;
        sw.start();
        // Articles here, and categories below, are read with a fixed early date built by
        // DateUtils.date.
        c = src.readArticles(DateUtils.date(1900, 1, 1), companyId);
        try {
            while (c.hasNext()) {
                dest.writeArticle(c.read());
                ++recCount;
            }
        } finally {
            c.close();
        }
        sw.stop();

        System.out.println("Zapisano artykułów: " + recCount + ", w czasie: " + sw.elapsedMillis() + " ms");

        // Asortymenty
        recCount = 0;
        sw.start();
        c = src.readAssortments(companyId);
        try {
            while (c.hasNext()) {
                dest.writeAssortment(c.read(), centralSettings);
                ++recCount;
            }
        } finally {
            c.close();
        }
        sw.stop();

        System.out.println("Zapisano asortymentów: " + recCount + ", w czasie: " + sw.elapsedMillis() + " ms");

        // Jednostki miary
        recCount = 0;
        sw.start();
        c = src.readUnits();
        try {
            while (c.hasNext()) {
                dest.writeUnit(c.read());
                ++recCount;
            }
        } finally {
            c.close();
        }
        sw.stop();

        System.out.println("Zapisano jednostek miary: " + recCount + ", w czasie: " + sw.elapsedMillis() + " ms");

        // Stawki vat
        recCount = 0;
        sw.start();
        dest.writeVatRates(src.readVatRates());
        sw.stop();

        System.out.println("Zapisano stawek vat: " + recCount + ", w czasie: " + sw.elapsedMillis() + " ms");

        // Parametry
        recCount = 0;
        sw.start();
        // Parameters are read for the company as of today's date.
        c = src.readParameters(companyId, DateUtils.today());
        try {
            while (c.hasNext()) {
                dest.writeParameter(c.read());
                ++recCount;
            }
        } finally {
            c.close();
        }
        sw.stop();

        System.out.println("Zapisano parametrów: " + recCount + ", w czasie: " + sw.elapsedMillis() + " ms");

        // Kategorie
        recCount = 0;
        sw.start();
        c = src.readCategories(DateUtils.date(1900, 1, 1));
        try {
            while (c.hasNext()) {
                dest.writeCategory(c.read());
                ++recCount;
            }
        } finally {
            c.close();
        }
        sw.stop();

        System.out.println("Zapisano kategorii: " + recCount + ", w czasie: " + sw.elapsedMillis() + " ms");

        // Towary
        recCount = 0;
        sw.start();
        sw.stop();

        System.out.println("Zapisano towarów: " + recCount + ", w czasie: " + sw.elapsedMillis() + " ms");

        // Kody ważone
        recCount = 0;
        sw.start();
        c = src.readImportantCodes();
        try {
            while (c.hasNext()) {
                dest.writeImportantCode(c.read());
                ++recCount;
            }
        } finally {
            c.close();
        }
        sw.stop();

        System.out.println("Zapisano kodów ważonych: " + recCount + ", w czasie: " + sw.elapsedMillis() + " ms");

        // Formy płatności PCM
        recCount = 0;
        sw.start();
        c = src.readPaymentForms();
        try {
            while (c.hasNext()) {
                dest.writePaymentForm(c.read());
                ++recCount;
            }
        } finally {
            c.close();
        }
        sw.stop();

        System.out.println("Zapisano form płatności Pcm: " + recCount + ", w czasie: " + sw.elapsedMillis() + " ms");

        // Formy płatności POS
        recCount = 0;
        sw.start();
        sw.stop();

        System.out.println("Zapisano form płatności Pos7: " + recCount + ", w czasie: " + sw.elapsedMillis() + " ms");

        // Wzorce receptur
        recCount = 0;
        sw.start();
        c = src.readRecipes(companyId, true, true, true);
        try {
            while (c.hasNext()) {
                DataRecord recipe = c.read();
                // A null result means the recipe was skipped. recCount is still incremented, so
                // the printed total includes skipped recipes.
                if (dest.writeRecipe(recipe, centralSettings) == null) {
                    System.out.println("Pominięto wzorzec receptury o sklepowym WzId=" + recipe.getText("WzId"));
                }
                ++recCount;
            }
        } finally {
            c.close();
        }
        sw.stop();

        System.out.println("Zapisano wzorców receptur: " + recCount + ", w czasie: " + sw.elapsedMillis() + " ms");

        // Reguły rabatowe
        recCount = 0;
        sw.start();
        dest.writeDiscountRules(src.readDiscountRules());
        sw.stop();

        System.out.println("Zapisano reguły rabatowe, w czasie: " + sw.elapsedMillis() + " ms");

        // Szablony menu
        recCount = 0;
        sw.start();
        // Menu templates are selected by the workplace's template id, not by the company id.
        dest.writeMenuTemplates(src.readMenuTemplates(workplace.getTemplateId()));
        sw.stop();

        System.out.println("Zapisano szablony menu, w czasie: " + sw.elapsedMillis() + " ms");
    }

    /**
     * args[0] names the configuration file, so running with no arguments throws before anything
     * opens. A failed logger setup is only printed, so later steps run with a null eventLog.
     */
    public static void main(String[] args) {
        config = ConfigLoader.load(args[0]);
        try {
            initEventLog();
        } catch (ConfigException ex) {
            ex.printStackTrace();
        }
        
        CentralReader source = new CentralReader(
                ConfigLoader.section(config, "DatabaseCentral"),
                eventLog,
                "");
        ShopWriter dest = new ShopWriter(
                ConfigLoader.section(config, "DatabaseShop"),
                eventLog);

        try {
            // The workplace id is fixed here rather than read from the configuration.
            int workplaceId = 2;
            source.connect();
            dest.open();
            
            System.out.println("Start");
            // All writes happen between beginImport and endImport. If any step throws, endImport
            // is skipped and the stack trace is printed.
            dest.beginImport();
            Workplace wp = source.getWorkplace(workplaceId);
            exportMasterData(wp, dest, source);
            exportGoodsCorrections(wp.getId(), dest, source);
            exportContractorCorrections(wp.getId(), dest, source);
            dest.endImport();
            System.out.println("Stop");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        // Both connections are closed after the catch, whether the export finished or an exception
        // was caught.
        source.close();
        dest.close();
    }
}
