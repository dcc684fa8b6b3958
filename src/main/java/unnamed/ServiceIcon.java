package unnamed;

/** The icon of a payment service: the image file's bytes. */
public class ServiceIcon {

    final String name;
    final byte[] data;

    public ServiceIcon(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }
}
