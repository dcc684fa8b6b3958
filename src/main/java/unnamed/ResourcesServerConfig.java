/*
 * Plain settings passed to the server constructor. Address, username, password and database must
 * all be non-empty to select the connection-based worker; otherwise logger and useCache are used.
 * The strings default to empty rather than null, so the isEmpty checks do not throw.
 */
package unnamed;

public class ResourcesServerConfig {
	public Logger logger = null;
	public int threadCount = 0;
	public ResourceLoader loader = null;
	public boolean useCache = false;
	public int maxSize = 0;
	public boolean verbose = false;
	public int timeout = 0;
	public boolean strictMode = false;
	public ResourceStore store = null;
	public boolean startOnCreate = false;
	public boolean autoRecover = false;
	public String host = "";
	public String address = "";
	public String username = "";
	public String password = "";
	public String database = "";
	public String charset = "";

}
