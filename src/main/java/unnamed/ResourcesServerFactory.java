/*
 * Builds a ResourcesServerImpl from the config; construction also starts its worker thread.
 */
package unnamed;

public class ResourcesServerFactory {
	public static ResourcesServer create(ResourcesServerConfig aConfig) throws Exception {
		return new ResourcesServerImpl(aConfig);
	}

}
