/*
 * Declares a named, typed resource that can be given a task and a handle, copied, pointed at a
 * source, unloaded and disposed.
 */
package unnamed;

public interface Resource {
	public String getName();
	public String getType();
	
	public ResourceTask getTask() throws ResourceException;
	public void setTask(ResourceTask task) throws ResourceException;
	public boolean isLoaded();
	public void setHandle(ResourceHandle handle) throws ResourceException;
	public Resource copy();
	public void setSource(String name) ;
	public void unload() ;
	public void dispose();
}
