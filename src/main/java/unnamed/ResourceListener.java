/*
 * Callback that ResourcesServerImpl invokes on each registered listener when it stops them.
 */
package unnamed;

public interface ResourceListener {

	void onChange();

}
