/*
 * Static entry points that create the payment service from printer configuration, and its
 * configuration description from a database request.
 */
package unnamed;

public class RekbotServiceFactory {
    public static PaymentService createPaymentService(PrinterConfig printerConfig, Logger logger)
    {
        return new RekbotPaymentService(printerConfig, logger);
    }

    public static ServiceConfig createServiceConfig(DbRequest dbRequest)
    {
        return new RekbotCpServiceConfig(dbRequest);
    }
}
