/*
 * Server front end that keeps lists of resources and listeners and runs a ResourceServerWorker on
 * its own thread, started from the constructor. Lookups return copies of stored resources matched
 * case-insensitively on type and name. Shutdown notifies and drops every listener, then waits for
 * the worker thread to end before clearing the resource list. The worker receives this instance,
 * and the public mutators synchronize on it, so the worker and callers share state under one lock.
 */
package unnamed;

import java.util.ArrayList;
import java.util.logging.Level;

class ResourcesServerImpl implements ResourcesServer {

	private boolean closed = false;

	private Thread thread = null;
	private Logger logger;
	private int threadCount;

	ArrayList<ResourceListener> listeners = new ArrayList<ResourceListener>();
	private ArrayList<Resource> resources = new ArrayList<Resource>();


	ResourcesServerImpl(ResourcesServerConfig aConfig) throws Exception {
		this.logger =aConfig.logger;
		this.threadCount = aConfig.threadCount;
		
		ResourceServerWorker worker = null; 
		// All four strings must be non-empty for the connection-based worker. charset is passed
		// only in that case; logger and useCache are passed only in the other case.
		if ((!aConfig.address.isEmpty()) && (!aConfig.username.isEmpty()) && (!aConfig.password.isEmpty()) && (!aConfig.database.isEmpty())) {
			worker = new ResourceServerWorker(aConfig.address, aConfig.username, aConfig.password, aConfig.database, aConfig.charset, this, 
					this.threadCount, aConfig.loader, aConfig.store, aConfig.maxSize, aConfig.verbose, aConfig.timeout,
					aConfig.strictMode, aConfig.autoRecover, aConfig.host);
		} else {
			worker = new ResourceServerWorker(this, aConfig.logger, this.threadCount, aConfig.loader, aConfig.store, aConfig.useCache,
					aConfig.maxSize, aConfig.verbose, aConfig.timeout,aConfig.strictMode, aConfig.autoRecover, aConfig.host);
		}
		
		// The flag is set before thread.start, and Thread.start's happens-before edge makes it
		// visible to the worker thread.
		if (aConfig.startOnCreate)
			worker.enableStartOnCreate();

		thread = new Thread(worker, "Wątek serwera zasobów");

		thread.start();
	}

	@Override
	public void shutdown() {
		// Listeners are told first; join then blocks with no timeout until the worker's run method
		// returns.
		stopListeners();

		try {
			thread.join();
		} catch (InterruptedException ex) {
			logger.log(Level.SEVERE, "[TResourcesServerController:close] Błąd podczas zamykania wątku serwera", ex);
		}
		// Resources are removed here but not disposed; releaseResources is the call that disposes
		// them.
		this.getResources().clear();
	}

	/**
	 * Calls onChange on each listener in registration order, then empties the list and marks the
	 * server closed. A listener added afterwards is not notified unless this runs again.
	 */
	synchronized void stopListeners() {
		for (int i = 0; i < listeners.size(); i++) {
			ResourceListener listener = listeners.get(i);
			listener.onChange();
		}
		listeners.clear();
		closed = true;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public synchronized void addListener(ResourceListener listener) {
		listeners.add(listener);
	}

	@Override
	public synchronized Resource getResource(String aResType, String aResName) throws ResourceLookupException {
		// The scan is linear, and the first match wins. For example, a stored type "Image" with
		// name "logo" matches a request for "IMAGE" and "LOGO". ResourceLookupException with
		// RESOURCE_NOT_FIND is thrown when nothing matches, including when the list is empty.
		for (int i = 0; i < this.getResources().size(); i++) {
			Resource res = this.getResources().get(i);
			if (res.getType().equalsIgnoreCase(aResType) && res.getName().equalsIgnoreCase(aResName)) {
				// Hands out res.copy() rather than the stored entry itself.
				return res.copy();
			}
		}
		throw new ResourceLookupException(ResourceErrorCode.RESOURCE_NOT_FIND, aResType, aResName);
	}

	private synchronized ArrayList<Resource> getResources() {
		return resources;
	}

	@Override
	public synchronized void addResource(Resource aResource) {
		// No duplicate check is made; an entry with the same type and name as an earlier one is
		// shadowed by it in getResource.
		this.getResources().add(aResource);

	}
	
	@Override
	public synchronized void releaseResources() {
		// Each resource is disposed but stays in the list, so getResource can still find it
		// afterwards.
		for (Resource resource : resources) {
			resource.dispose();
		}
		
	}

}
