/*
 * Wraps either a DataRecord or a ResultCursor together with the task that produced it, tagged by
 * one of two factory methods with the matching HandleType. A caller passes a path to waitAndClose;
 * when asked to close, that caller blocks, polling every 100 ms, until another thread sets the
 * stop flag. waitAndClose itself is not synchronized, so no lock is held while it sleeps and other
 * threads can reach the synchronized setters. The path, the closed and stop flags and the stored
 * results are read and written under the object's monitor, so the blocked thread and other threads
 * see each other's changes.
 */
package unnamed;

class ResourceHolder implements ResourceHandle {

	private String path = null;
	private boolean closed = false;
	private HandleType type = null;

	private ResourceTask task = null;

	// Struct
	private DataRecord struct = null;
	private DataRecord structResult = null;

	// Iterator
	private ResultCursor iterator = null;
	private ResultCursor iteratorResult = null;

	private boolean stopRequested = false;
	

	public static ResourceHolder createStruct(DataRecord struct, ResourceTask task) {
		return new ResourceHolder(struct, task, HandleType.UdrStruct);
	}
	
	public static ResourceHolder createIterator(ResultCursor iterator, ResourceTask task) {
		return new ResourceHolder(iterator, task, HandleType.UdrClosableIterator);
	}
	
	private ResourceHolder(DataRecord struct, ResourceTask task, HandleType type) {
		this.struct = struct;
		this.task = task;
		this.type = type;
	}

	private ResourceHolder(ResultCursor iterator, ResourceTask task, HandleType type) {
		this.iterator = iterator;
		this.task = task;
		this.type = type;
	}
	
	@Override
	public DataRecord getStruct() {
		return struct;
	}
	
	@Override
	public ResourceTask getTask() {
		return task;
	}
	
	@Override
	public void storeStruct(DataRecord struct) {
		setStructResult(struct);
	}
	
	@Override
	public void waitAndClose(String path, boolean aClose) {
		this.setPath(path);
		this.setClosed(aClose);
		// Without aClose the call returns at once, with the path recorded and closed left false.
		if(aClose) {
			// poll until a stop is requested
			while (true) {
				if (isStopRequested()) {
					// Resetting both flags lets the same holder be waited on again; the path stays
					// set.
					setStopRequested(false);
					setClosed(false);
					break;
				} else {
	
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	
				}
			}
		}
	}

	private synchronized void setStructResult(DataRecord aStructResult) {
		this.structResult = aStructResult;
	}

	synchronized DataRecord getStructResult() {
		return structResult;
	}
	
	/**
	 * True once a result has been stored; storing null makes it false again.
	 */
	synchronized boolean hasStruct() {
		if (structResult != null) {
			return true;
		} else {
			return false;
		}
	}
	
	synchronized boolean hasPath() {
		if (path != null) {
			return true;
		} else {
			return false;
		}
	}

	private synchronized void setPath(String aPath) { 
		path = aPath;
	}

	synchronized void setStopRequested(boolean aValue) {
		this.stopRequested = aValue;
	}
	
	synchronized boolean isStopRequested() {
		return this.stopRequested;
	}
	
	synchronized void clearPath() {
		path = null;
	}

	synchronized String getPath() {
		return path;
	}

	synchronized void setClosed(boolean b) {
		closed = b;
	}
	
	synchronized boolean isClosed() {
		return closed;
	}

	@Override
	public HandleType getType() {
		return type;
	}

	synchronized ResultCursor getIteratorResult() {
		return iteratorResult;
	}
	
	synchronized boolean hasIteratorResult() {
		if (iteratorResult != null) {
			return true;
		} else {
			return false;
		}
	}

}
