/*
 * Payment service entry point: it reads host, port and API key from PrinterConfig, builds one
 * RekbotHttpClient, and shares it with each session that newTransaction creates.
 */
package unnamed;

import java.io.IOException;

public class RekbotPaymentService implements PaymentService {
    private ServiceIcon cachedIcon = null;
    private ServiceIcon icon = null;

    final Logger logger;
    final RekbotHttpClient client;

    public RekbotPaymentService(PrinterConfig printerConfig, Logger logger)
    {
        // Wraps the given logger under the tag RKO, and the HTTP client logs through this wrapped
        // logger.
        this.logger = LoggerFactory.createLogger("RKO", logger);

        String host = printerConfig.getString("HostAddress", "http://127.0.0.1/");
        int port = printerConfig.getInt("HostPort", 8081);
        String apiKey = printerConfig.getString("ApiKey", "");

        this.client = new RekbotHttpClient(host, port, apiKey, this.logger);
    }

    @Override
    public String getUniqueName() {
        return "RekbotCouponsPmtService";
    }

    @Override
    public String getDeviceName() {
        return "Rekbot";
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void dispose()
    {

    }

    @Override
    public PaymentSession newTransaction(String terminalCode)
    {
        // The terminal code is ignored; each call returns a fresh session with its own coupon
        // list.
        return new RekbotCouponTransactions(this);
    }

    @Override
    public ServiceIcon getIcon()
    {
        // The icon is loaded lazily; after an IOException it stays null, so null is returned and
        // the next call tries again.
        if (this.icon == null) {
            try {
                this.icon = ResourceLoader.load(RekbotPaymentService.class, "/pl/com/galnolix/coupons/rekbot/CpRekbot_200x200.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return this.icon;
    }

    @Override
    public boolean supportsRefund() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
