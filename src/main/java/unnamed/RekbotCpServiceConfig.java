/*
 * Describes the service to the configuration system: its class name, display name, description,
 * unique name and three parameters. The parameter names and defaults match those
 * RekbotPaymentService reads from PrinterConfig, and the unique name matches its getUniqueName.
 */
package unnamed;

/**
 * Konfiguracja serwisu
 */
class RekbotCpServiceConfig extends AbstractServiceConfig implements ServiceConfig {

    RekbotCpServiceConfig(DbRequest dbRequest)
    {
        super(dbRequest);
    }

    @Override
    public String getCfgClassName()
    {
        return "pl.com.galnolix.coupons.rekbot.TRekbotCpService";
    }

    @Override
    public String getCfgDeviceDescription()
    {
        return "Serwis akceptacji płatnosci kuponami przez serwis Rekbot.";
    }

    @Override
    public String getCfgDeviceName()
    {
        return "Rekbot";
    }

    @Override
    public String getCfgDeviceUniqueName()
    {
        return "RekbotCouponsPmtService";
    }

    @Override
    protected void createParams()
    {
        // The host defaults to a local address with a trailing slash, which RekbotHttpClient
        // strips before appending the port.
        ConfigParam hostAddress = ParamFactory.create("HostAddress", ParamType.vt_String, "Adres serwera", "http://127.0.0.1/", 0, 0);
        params.add(hostAddress);

        ConfigParam hostPort = ParamFactory.create("HostPort", ParamType.vt_Integer, "Port serwera", "8081", 1, 9999);
        params.add(hostPort);

        ConfigParam apiKey = ParamFactory.create("ApiKey", ParamType.vt_String, "Klucz API", "", 0, 0);
        params.add(apiKey);
    }
}
