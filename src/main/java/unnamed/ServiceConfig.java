package unnamed;

/** The description of a payment service's settings. */
public interface ServiceConfig {

    String getCfgClassName();

    String getCfgDeviceDescription();

    String getCfgDeviceName();

    String getCfgDeviceUniqueName();
}
