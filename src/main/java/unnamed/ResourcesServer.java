/*
 * Server contract: listener registration, resource lookup and registration by type and name,
 * releasing resources and shutdown.
 */
package unnamed;

public interface ResourcesServer {
	public void shutdown();
	public Logger getLogger();
	public void addListener(ResourceListener listener);
	public Resource getResource(String type, String name) throws ResourceLookupException;
	public void addResource(Resource resource);
	public void releaseResources();
}
